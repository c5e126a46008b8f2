/*
 * Receives the outcome of the PayUmoney payment screen in onActivityResult. Only a result for the
 * payment request code, with RESULT_OK and non-null data, is examined. The transaction response
 * extra is tried first; when it carries PayU's response text, that text and the merchant's
 * transaction details are shown in a dialog. Otherwise an error from the "result" model is logged,
 * or a note that neither object arrived.
 */
package com.dalrotra.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;
import com.payumoney.sdkui.ui.utils.ResultModel;

public class PayUMoney extends Activity
{

    private String merchantKey ="YOUR_MERCHANT_KEY";
    private String merchantId = "YOUR_MERCHANT_ID";
    /**
     * Milliseconds since the epoch at construction, as decimal text, so objects created in
     * different milliseconds get different ids.
     */
    String transactionId = System.currentTimeMillis() + "";
    Context context;
    String mobile = UserPrefs.getInstance(context).getMobile();
    String userName = UserPrefs.getInstance(context).getName();
    String email = UserPrefs.getInstance(context).getEmail();
    Activity activity;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("PayUMoney", "request code " + requestCode + " resultcode " + resultCode);
        // Cancelled payments, other request codes and empty intents are ignored apart from the log
        // line above.
        if (requestCode == PayUmoneyFlowManager.REQUEST_CODE_PAYMENT && resultCode == RESULT_OK && data != null) {
            TransactionResponse transactionResponse = data.getParcelableExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE);

            ResultModel resultModel = data.getParcelableExtra("result");


            // Check which object is non-null
            if (transactionResponse != null && transactionResponse.getPayuResponse() != null) {
                transactionResponse.getTransactionStatus().equals(TransactionResponse.TransactionStatus.SUCCESSFUL);

                // Response from Payumoney
                String payuResponse = transactionResponse.getPayuResponse();

                String merchantResponse = transactionResponse.getTransactionDetails();

                Log.d("PayUMoney", "onActivityResult: "+payuResponse);

                // Not cancellable, so the dialog closes only through the OK button, which
                // dismisses it.
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage("Payu's Data : " + payuResponse + "\n\n\n Merchant's Data: " + merchantResponse)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

            } else if (resultModel != null && resultModel.getError() != null) {
                Log.d("PayUMoney", "Error response : " + resultModel.getError().getTransactionResponse());
            } else {
                Log.d("PayUMoney", "Both objects are null!");
            }
        }
    }
}
