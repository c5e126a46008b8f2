// Stand-in for com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager (PayUmoney SDK). No money moves: the flow opens the
// stand-in payment screen (PayUmoneyActivity), which answers at once through the caller's onActivityResult.
package com.payumoney.sdkui.ui.utils;

import android.app.Activity;
import android.content.Intent;

import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.sdkui.ui.activities.PayUmoneyActivity;

public class PayUmoneyFlowManager {

    public static final int REQUEST_CODE_PAYMENT = 10000;
    public static final String INTENT_EXTRA_TRANSACTION_RESPONSE = "INTENT_EXTRA_TRANSACTION_RESPONSE";

    private static volatile boolean testPaymentSucceeds;

    /**
     * Only tests call this. With true, the payment screen answers paid (RESULT_OK with a SUCCESSFUL response);
     * by default, and after false, it answers unpaid (RESULT_CANCELED).
     */
    public static void setTestPaymentSucceeds(boolean succeeds) {
        testPaymentSucceeds = succeeds;
    }

    public static boolean isTestPaymentSucceeds() {
        return testPaymentSucceeds;
    }

    public static void startPayUMoneyFlow(PayUmoneySdkInitializer.PaymentParam paymentParam, Activity activity,
                                          int style, boolean overrideResultScreen) {
        Intent intent = new Intent(activity, PayUmoneyActivity.class);
        intent.putExtra(PayUmoneyActivity.EXTRA_PAYMENT_PARAMS, paymentParam.getParams());
        intent.putExtra(PayUmoneyActivity.EXTRA_STYLE, style);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
