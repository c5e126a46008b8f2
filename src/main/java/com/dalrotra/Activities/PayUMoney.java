/*
 * Runs one credit purchase through the PayUmoney checkout. onCreate reads the amount and credit id
 * from the launching intent and the buyer's details from UserPrefs, and startPayment builds the
 * payment parameters from them. requestHash then has HashFetchTask post those parameters as a form
 * to the app server, whose payment_hash completes them and opens the gateway flow. The gateway's
 * answer comes back in onActivityResult, where a successful transaction goes to verifyPayment and
 * is reported to the server through ChatApi before the activity closes. The firstResume flag,
 * shared by onCreate, verifyPayment and onResume, decides which returns to the screen close the
 * activity.
 */
package com.dalrotra.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;
import com.payumoney.sdkui.ui.utils.ResultModel;
import com.dalrotra.R;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;
import com.dalrotra.api.ChatApi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class PayUMoney extends AppCompatActivity {

  String name, mobile, email;
  LinearLayout frameLayout;
  /**
   * Fixed when the activity object is created, as the current time in milliseconds in text form;
   * the same id goes to the gateway and into the hash request.
   */
  String txnId = "" + System.currentTimeMillis();
  double amount;
  int creditId;
  /**
   * True lets the next onResume through instead of closing the activity; that resume clears it
   * again.
   */
  boolean firstResume;
  private PayUmoneySdkInitializer.PaymentParam paymentParams;

  /**
   * Adds the buyer's id and the credit id to the gateway's response JSON and submits it. The
   * dialog cannot be cancelled and stays up until ChatApi calls back, and the callback closes the
   * activity whether the result is true or false.
   */
  private void verifyPayment(JsonObject jsonObject) {
    final ProgressDialog progress = new ProgressDialog(this);
    progress.setMessage("Verifying Payment from Merchant");
    progress.setCancelable(false);
    progress.show();
    // The resume that follows this result is skipped too: the callback below finishes.
    firstResume = true;
    Log.d("PayUMoney", "JSONResponse-" + jsonObject.toString());
    // The object is changed in place, so the later log line and the submitted body both carry
    // user_id and credit_id.
    jsonObject.addProperty("user_id", UserPrefs.getInstance(getApplicationContext()).getId());
    jsonObject.addProperty("credit_id", creditId);
    Log.d("PayUMoney", "JSON-" + jsonObject.toString());
    ChatApi chatApi = new ChatApi();
    chatApi.setTransactionListener(new ChatApi.TransactionCallback() {
      @Override public void onTransactionResult(boolean result) {
        if (result) {
          Toast.makeText(PayUMoney.this, "Paid successfully!", Toast.LENGTH_SHORT).show();
        } else {
          Log.d("PayUMoney", "payment response failed");
        }
        progress.dismiss();
        finish();
      }
    });
    ChatApi.submitTransaction(getApplicationContext(), this, jsonObject);
  }

  /**
   * Always appends a trailing '&'. The value is encoded for the form, and a null value becomes the
   * text "null" (e.g. "udf1=null&").
   */
  protected String buildParam(String key, String value) {
    return key + "=" + Uri.encode(String.valueOf(value)) + "&";
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pay_umoney);
    firstResume = true;
    frameLayout =
        (LinearLayout) getLayoutInflater().inflate(R.layout.fragment_packages, null).findViewById(R.id.frame);
    // The amount arrives as an int extra and is widened, so an extra of 499 becomes 499.0; a
    // missing extra gives 0 for both amount and credit id.
    double amt = getIntent().getIntExtra("amt", 0);
    int credit = getIntent().getIntExtra("creditId", 0);
    mobile = UserPrefs.getInstance(getApplicationContext()).getMobile();
    name = UserPrefs.getInstance(getApplicationContext()).getName();
    // Every whitespace character is removed, so a name such as "First Last" goes to the gateway as
    // "FirstLast".
    name = name.replaceAll("\\s", "");
    email = UserPrefs.getInstance(getApplicationContext()).getEmail();
    startPayment(amt, credit);
  }

  public void startPayment(double amt, int credit) {
    String merchantId;
    String merchantKey;

    // Kept in fields so verifyPayment can later add the credit id to the submitted transaction.
    amount = amt;
    creditId = credit;
    com.payumoney.core.PayUmoneyConfig.getInstance().setPayUmoneyActivityTitle("Buy Credit");
    PayUmoneySdkInitializer.PaymentParam.Builder builder = new PayUmoneySdkInitializer.PaymentParam.Builder();
    builder.setAmount(amt).setTxnId("" + txnId).setPhone(mobile).setProductName("Credit_" + creditId).setFirstName(name).setEmail(email)
        .setfUrl("https://www.payumoney.com/mobileapp/payumoney/failure.php")
        .setsUrl("https://www.payumoney.com/mobileapp/payumoney/success.php");
    merchantKey = getString(R.string.merchant_key);
    merchantId = getString(R.string.merchant_id);
    builder.setKey(merchantKey);
    builder.setMerchantId(merchantId);
    // The parameters are built without a merchant hash; HashFetchTask fills it in once the server
    // replies, and only then is the gateway flow opened.
    paymentParams = builder.build();
    requestHash(paymentParams);
  }

  /**
   * The first resume follows onCreate and is skipped, and so is the one after a paid result, whose
   * verification closes the activity. Any other later resume, such as the return from a cancelled
   * payment flow, closes the activity.
   */
  @Override protected void onResume() {
    super.onResume();
    if (firstResume) {
      firstResume = false;
      return;
    }
    finish();
  }

  /**
   * Runs the hash request off the main thread, with a non-cancellable dialog shown from
   * onPreExecute until onHashReceived dismisses it.
   */
  private class HashFetchTask extends AsyncTask<String, Integer, String> {

    private ProgressDialog progressDialog;

    protected String fetchHash(String... params) {
      // Stays empty on any failure, whether network, JSON or a missing payment_hash key, so the
      // caller never gets null.
      String result = "";
      try {
        String query = params[0];
        // The same query text is both appended to the URL and written as the POST body.
        URL url = new URL(ApiClient.server("https://payments.example/payment/get_hash.php?") + query);
        Log.d("PayUMoney", "URL - " + url.toString());
        byte[] postData = query.getBytes("UTF-8");
        //call webservice
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
        conn.setDoOutput(true);
        conn.getOutputStream().write(postData);
        InputStream is = null;
        int responseCode = conn.getResponseCode();
        // Any status other than 200 reads the error stream instead, so an error reply that isn't
        // JSON ends in the catch with an empty result.
        if (responseCode != 200) {
          is = conn.getErrorStream();
        } else is = conn.getInputStream();
        StringBuffer msg = new StringBuffer();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = is.read(buffer)) != -1) {
          msg.append(new String(buffer, 0, read));
        }
        JSONObject json = new JSONObject(msg.toString());
        // Only the payment_hash key is read; every other key in the reply is passed over.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          switch (key) {
            case "payment_hash":
              result = json.getString(key);
              Log.d("PayUMoney", "doInBackground: Merchant Hash " + result);
              break;
          }
        }
      } catch (Exception e) {
        // something went wrong
        e.printStackTrace();
      }
      return result;
    }

    protected void onHashReceived(String result) {
      super.onPostExecute(result);
      progressDialog.dismiss();
      // Because fetchHash returns an empty string rather than null on failure, this check covers
      // every failed request: the user sees a toast and the gateway is not opened.
      if (result.isEmpty() || result.equals("")) {
        Toast.makeText(getApplicationContext(), "Could not generate hash", Toast.LENGTH_SHORT).show();
      } else {
        paymentParams.setMerchantHash(result);
        // Opens the gateway screen; its outcome comes back through onActivityResult under
        // PayUmoneyFlowManager's payment request code.
        PayUmoneyFlowManager.startPayUMoneyFlow(paymentParams, PayUMoney.this, R.style.AppTheme_default, true);
      }
    }

    @Override protected String doInBackground(String... params) {
      return fetchHash(params);
    }

    @Override
    protected void onPostExecute(String s) {
      onHashReceived(s);
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(PayUMoney.this);
      progressDialog.setMessage("Please wait processing request...");
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }

  public void requestHash(PayUmoneySdkInitializer.PaymentParam paymentParams) {
    // The form keys are written in lower case while the values are looked up under the map's own
    // keys, such as productInfo and firstName.
    HashMap<String, String> params = paymentParams.getParams();
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(buildParam("txnid", params.get("txnid")))
        .append(buildParam("amount", params.get("amount")))
        .append(buildParam("productinfo", params.get("productInfo")))
        .append(buildParam("firstname", params.get("firstName")))
        .append(buildParam("email", params.get("email")))
        .append(buildParam("user_credentials", ""))
        .append(buildParam("udf1", params.get("udf1")))
        .append(buildParam("udf2", params.get("udf2")))
        .append(buildParam("udf3", params.get("udf3")))
        .append(buildParam("udf4", params.get("udf4")))
        .append(buildParam("udf5", params.get("udf5")));
    String working = stringBuffer.toString();
    // buildParam always ends with '&', so this strips exactly the final one, e.g.
    // "...udf4=a&udf5=b&" becomes "...udf4=a&udf5=b".
    if (working.charAt(working.length() - 1) == '&') {
      working = working.substring(0, working.length() - 1).toString();
    }
    new HashFetchTask().execute(working);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("PayUMoney", "request code " + requestCode + " resultcode " + resultCode);
    // Other request codes, cancelled results and missing data do nothing here, and the onResume
    // that follows then closes the activity.
    if (requestCode == PayUmoneyFlowManager.REQUEST_CODE_PAYMENT && resultCode == RESULT_OK && data != null) {
      TransactionResponse transactionResponse =
          data.getParcelableExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE);

      ResultModel resultModel = data.getParcelableExtra("result");

      if (transactionResponse != null && transactionResponse.getPayuResponse() != null) {
        // A transaction that returns with any other status just falls through, and the next resume
        // closes the activity.
        if (transactionResponse.getTransactionStatus().equals(TransactionResponse.TransactionStatus.SUCCESSFUL)) {
          //Success Transaction
          Log.d("PayUMoney", "Respoonse" + transactionResponse.getPayuResponse());
          String response = transactionResponse.getPayuResponse();
          transactionResponse.getTransactionDetails();
          JsonParser parser = new JsonParser();
          // The gateway's raw response string must be a JSON object, since getAsJsonObject is
          // applied to it directly.
          final JsonObject jsonObject = parser.parse(response).getAsJsonObject();
          verifyPayment(jsonObject);
        }
      } else if (resultModel != null && resultModel.getError() != null) {
        Log.d("PayUMoney", "Error response : " + resultModel.getError().getTransactionResponse());
      } else {
        Log.d("PayUMoney", "Both objects are null!");
      }
    }
  }
}
