// Stand-in for PayumoneyError (PayUmoney SDK): the error a failed payment flow reports in its ResultModel.
package com.payumoney.core.response;

public class PayumoneyError {

    private final String transactionResponse;

    public PayumoneyError(String transactionResponse) {
        this.transactionResponse = transactionResponse;
    }

    public String getTransactionResponse() {
        return transactionResponse;
    }
}
