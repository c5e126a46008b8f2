// Stand-in for the PayUmoney SDK's payment screen: it sets its answer and finishes at once. Unpaid (RESULT_CANCELED)
// unless a test has called PayUmoneyFlowManager.setTestPaymentSucceeds(true); then RESULT_OK with a SUCCESSFUL
// TransactionResponse whose payuResponse is the gateway's JSON for the given payment parameters.
package com.payumoney.sdkui.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;
import com.payumoney.sdkui.ui.utils.ResultModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class PayUmoneyActivity extends Activity {

    public static final String EXTRA_PAYMENT_PARAMS = "payumoney_payment_params";
    public static final String EXTRA_STYLE = "payumoney_style";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        @SuppressWarnings("unchecked")
        HashMap<String, String> params = (HashMap<String, String>) getIntent().getSerializableExtra(EXTRA_PAYMENT_PARAMS);
        if (PayUmoneyFlowManager.isTestPaymentSucceeds() && params != null) {
            TransactionResponse response = new TransactionResponse(TransactionResponse.TransactionStatus.SUCCESSFUL,
                    gatewayResponse(params), "");
            Intent data = new Intent();
            data.putExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE, response);
            data.putExtra("result", new ResultModel(null, response));
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Built here from the request itself rather than received from the gateway: status is always
     * success, and every other field repeats a request parameter.
     */
    private static String gatewayResponse(HashMap<String, String> params) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", "success");
            json.put("txnid", params.get("txnid"));
            json.put("amount", params.get("amount"));
            json.put("productinfo", params.get("productInfo"));
            json.put("firstname", params.get("firstName"));
            json.put("email", params.get("email"));
            json.put("phone", params.get("phone"));
            json.put("hash", params.get("hash"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
