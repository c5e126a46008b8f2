// Stand-in for com.payumoney.sdkui.ui.utils.ResultModel (PayUmoney SDK): the payment flow's result, an error or a response.
package com.payumoney.sdkui.ui.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.core.response.PayumoneyError;

/**
 * writeToParcel writes the error text, a flag (1 if an error exists), then the response; the
 * Parcel constructor reads that order, building an error only on flag 1.
 */
public class ResultModel implements Parcelable {

    private final PayumoneyError error;
    private final TransactionResponse transactionResponse;

    public ResultModel(PayumoneyError error, TransactionResponse transactionResponse) {
        this.error = error;
        this.transactionResponse = transactionResponse;
    }

    protected ResultModel(Parcel in) {
        String errorText = in.readString();
        error = in.readInt() == 1 ? new PayumoneyError(errorText) : null;
        transactionResponse = in.readParcelable(TransactionResponse.class.getClassLoader());
    }

    public PayumoneyError getError() {
        return error;
    }

    public TransactionResponse getTransactionResponse() {
        return transactionResponse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(error == null ? null : error.getTransactionResponse());
        dest.writeInt(error == null ? 0 : 1);
        dest.writeParcelable(transactionResponse, flags);
    }

    public static final Creator<ResultModel> CREATOR = new Creator<ResultModel>() {
        @Override
        public ResultModel createFromParcel(Parcel in) {
            return new ResultModel(in);
        }

        @Override
        public ResultModel[] newArray(int size) {
            return new ResultModel[size];
        }
    };
}
