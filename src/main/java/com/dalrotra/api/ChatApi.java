/*
 * Wraps the app's HTTP endpoints in static methods that enqueue Retrofit calls and handle each
 * reply in its callback. Replies that carry lists (credit packages, consultant feedback,
 * purchases, expenses, chats and consultant profiles) are written into the default Realm, most of
 * them after the stored rows of that type are deleted, and then a screen is told through one of
 * the static listener fields. The listeners are set through instance setters but kept in static
 * fields, so whichever object set a listener last receives every result of that kind. Error paths
 * usually show a generic response error on the given view, and some also report false to their
 * listener. fetchChatList goes on to call fetchCredits and syncUserProfiles, and submitTransaction
 * goes on to call fetchPurchases and fetchCredits.
 */
package com.dalrotra.api;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalrotra.Model.ChatCreditUsage;
import com.dalrotra.Model.ChatListModel;
import com.dalrotra.Model.ConsultantFeedback;
import com.dalrotra.Model.CreditPackage;
import com.dalrotra.Model.CreditTransaction;
import com.dalrotra.Model.UserProfile;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.UserPrefs;

import id.zelory.compressor.Compressor;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no instance state of its own; an instance is needed only to call the listener setters and
 * resendVerification.
 */
public class ChatApi {
    /**
     * Shared by fetchPackages, fetchConsultantFeedback, verifyEmail, createChat and fetchChatList.
     * The second argument names the call that reported ("packageList", "consultant_feedback",
     * "verify_email", "createChat" or "getChat"). It is invoked without a null check, so it must
     * be set before any of those replies arrives.
     */
    static StatusCallback statusListener;
    /**
     * Told by sendChatFeedback, which echoes the chat id back so the receiver can match the result
     * to its chat.
     */
    static FeedbackCallback feedbackListener;
    /**
     * Told by fetchPurchases after the purchase rows are stored, always with type "purchase".
     */
    static PurchaseCallback purchaseListener;
    /**
     * Told by fetchExpenses after the credit-usage rows are stored, always with type "expenses".
     */
    static ExpenseCallback expenseListener;
    /**
     * Told by uploadProfileImage on every outcome, with the id the caller passed in.
     */
    static ProfileImageCallback profileImageListener;
    /**
     * Told by uploadImage on every outcome, with the caller's tag so that several uploads in
     * flight can be told apart.
     */
    static ImageUploadCallback imageListener;
    /**
     * Told by uploadAudio on every outcome, with the caller's tag.
     */
    static AudioUploadCallback audioListener;
    /**
     * This is the only listener the code clears. fetchCredits calls it once after a successful
     * credit read and then sets it to null, so later reads update the stored credits silently
     * until it is set again.
     */
    static CreditsCallback creditsListener;

    /**
     * Receives the server's code and message from logout, and leaves the decision on what they
     * mean to the receiver.
     */
    static LogoutCallback logoutListener;
    /**
     * Told by changePassword only when the reply carries a "status" key.
     */
    static PasswordCallback passwordListener;
    /**
     * Told by submitTransaction on the success path, on a rejected user, on a reply without a
     * code, on a non-2xx reply and on a failed request.
     */
    static TransactionCallback transactionListener;

    //LAYER
    public static void fetchPackages(final View view, final Context context){
        // The package list is the same for all users, so no user id is sent.
        retrofit2.Call<JsonArray> call = ApiClient.getApiService().displayCredits();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(retrofit2.Call<JsonArray> call, Response<JsonArray> response) {
                if(response.isSuccessful()){
                    JsonArray jsonArray = response.body();
                    if(jsonArray != null){
                        // Realm.init must come before getDefaultInstance. Each callback here
                        // repeats it with the given context before it opens the default Realm.
                        Realm.init(context);
                        Realm realm = Realm.getDefaultInstance();
                        // Every stored CreditPackage is removed in its own transaction first, so
                        // afterwards the table holds only the packages in this reply. A reply of
                        // [] leaves the table empty.
                        clearPackages();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                            CreditPackage creditPackage = new CreditPackage();
                            creditPackage.setId(jsonObject.get("id").getAsInt());
                            creditPackage.setAmount(jsonObject.get("amount").getAsInt());
                            creditPackage.setCredit(jsonObject.get("credits_amount").getAsInt());
                            // Each package is committed in its own transaction. A missing key
                            // makes get return null and the getter throw, which ends the loop with
                            // the packages copied so far still stored.
                            realm.beginTransaction();
                            realm.copyToRealm(creditPackage);
                            realm.commitTransaction();
                        }
                        // The listener is told only when at least one package came back. An empty
                        // array returns without any status and without an error message.
                        if(jsonArray.size() > 0){
                            statusListener.onApiStatus(true, "packageList");
                        }
                        return;
                    }

                }
                // Reached for a non-2xx reply or for a 2xx reply with no body.
                AppUtilities.showResponseError(view, context);
            }

            @Override
            public void onFailure(retrofit2.Call<JsonArray> call, Throwable t) {
                AppUtilities.showResponseError(view, context);
            }

            // Opens its own default Realm instance instead of reusing the one opened in
            // onResponse, and deletes inside a transaction as Realm requires for writes.
            private void clearPackages() {
                Realm.init(context);
                Realm realm = Realm.getDefaultInstance();
                RealmResults<CreditPackage> packages = realm.where(CreditPackage.class).findAll();
                realm.beginTransaction();
                packages.deleteAllFromRealm();
                realm.commitTransaction();
            }
        });
    }

    //LAYER
    public static void fetchConsultantFeedback(final View view, final Context context, final int consultantId){
        // The consultant id goes into the request and is also stamped on every stored row.
        retrofit2.Call<JsonArray> call = ApiClient.getApiService().getConsultantFeedback(consultantId);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(retrofit2.Call<JsonArray> call, Response<JsonArray> response) {
                if(response.isSuccessful()){
                    JsonArray jsonArray = response.body();
                    if(jsonArray != null){
                        Realm.init(context);
                        Realm realm = Realm.getDefaultInstance();
                        // Deletes every stored ConsultantFeedback row, not only those of
                        // consultantId, so afterwards the table holds just the consultant asked
                        // for last.
                        RealmResults<ConsultantFeedback> oldFeedback = realm.where(ConsultantFeedback.class).findAll();
                        realm.beginTransaction();
                        oldFeedback.deleteAllFromRealm();
                        realm.commitTransaction();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                            ConsultantFeedback consultantFeedback = new ConsultantFeedback();
                            consultantFeedback.setId(jsonObject.get("id").getAsInt());
                            consultantFeedback.setFeedback(jsonObject.get("feedback").getAsString());
                            consultantFeedback.setRating(jsonObject.get("rating").getAsFloat());
                            consultantFeedback.setDate(jsonObject.get("updated_date").getAsString());
                            // The consultant id comes from the request argument, not from the
                            // reply.
                            consultantFeedback.setConsultantId(consultantId);
                            realm.beginTransaction();
                            realm.copyToRealm(consultantFeedback);
                            realm.commitTransaction();
                        }
                       // Unlike fetchPackages, the status is reported even when the array is
                       // empty, so the screen can show an empty list.
                       statusListener.onApiStatus(true, "consultant_feedback");
                       return;

                    }

                }
                AppUtilities.showResponseError(view, context);
            }

            @Override
            public void onFailure(retrofit2.Call<JsonArray> call, Throwable t) {
                AppUtilities.showResponseError(view, context);
                t.printStackTrace();
            }


        });
    }

    //LAYER
    public static void verifyEmail(final View view, final Context context, final int userId, String code){
        retrofit2.Call<JsonObject> call = ApiClient.getApiService().verifyUser(userId, code);
        // The progress message is shown before the request is enqueued, so it appears at once and
        // is later replaced by the server's message or by the error.
        AppUtilities.showMessage(view, context, context.getString(R.string.verifying_email));

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseJson;
                // The body is assigned inside the condition, so a 2xx reply with an empty body
                // takes the error branch.
                if(response.isSuccessful() && (responseJson = response.body()) != null){
                    String message = responseJson.get("message").getAsString();
                    AppUtilities.showMessage(view, context, message);

                    // Only the code "0" means the email was verified. With any other code, such as
                    // "1", the server's message has already been shown and control falls through
                    // to report false.
                    if(responseJson.get("code").getAsString().equals("0")){
                        statusListener.onApiStatus(true, "verify_email");
                        return;
                    }

                } else{
                   AppUtilities.showResponseError(view, context);
                }

                // Reached for a non-zero code and for an unsuccessful reply, so the listener hears
                // back on every path that does not throw.
                statusListener.onApiStatus(false, "verify_email");
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                AppUtilities.showResponseError(view, context);
                statusListener.onApiStatus(false, "verify_email");
            }
        });
    }

    //LAYER
    public static void createChat(final View view, final Context context, final Activity activity, String title, String desc, String imageData){
        // The request carries the logged-in user's id from UserPrefs, together with the title,
        // description and image data as given.
        retrofit2.Call<JsonObject> call = ApiClient.getApiService().createNewQuery(UserPrefs.getInstance(context).getId(), title, desc, imageData);
        AppUtilities.showMessage(view, context, "Creating Chat ");
        AppUtilities.logDebug("Create Chat - ", call.request().url().toString());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    // A body with "code" but no "message" returns with no feedback to the user or
                    // the listener. A body without "code" falls through to the generic error.
                    if(jsonObject != null && jsonObject.has("code")) {


                        if(jsonObject.has("message")){
                           AppUtilities.showMessage(view, context, jsonObject.get("message").getAsString());

                            // The chat list refresh is only enqueued here, so "createChat" is
                            // reported before the "getChat" status, which comes from the refresh's
                            // own later callback.
                            fetchChatList(view, context, activity);
                            statusListener.onApiStatus(true, "createChat");
                            return;
                        }
                        return;

                    }
                }

                AppUtilities.showResponseError(view, context);

            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                AppUtilities.showResponseError(view, context);
            }
        });

    }

    //LAYER
    public static void fetchPurchases(final View view, final Context context){
        // Called with a null view from submitTransaction, so that its error messages are
        // suppressed there.
        retrofit2.Call<JsonArray> call = ApiClient.getApiService().listPurchases(UserPrefs.getInstance(context).getId());
        AppUtilities.logDebug("Purchase Request ", call.request().url().toString());
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(retrofit2.Call<JsonArray> call, Response<JsonArray> response) {
                if(response.isSuccessful()){
                    JsonArray jsonArray = response.body();
                    if(jsonArray != null){
                        Realm.init(context);
                        Realm realm = Realm.getDefaultInstance();
                        // All stored CreditTransaction rows are deleted before the loop, so
                        // purchases missing from the reply disappear locally.
                        realm.beginTransaction();
                        realm.where(CreditTransaction.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                            // Array entries that carry a "code" key are skipped and not stored. A
                            // reply made only of such entries leaves the table empty but still
                            // reports success.
                            if(!jsonObject.has("code")) {
                                CreditTransaction creditTransaction = new CreditTransaction();
                                creditTransaction.setTransaction_id(jsonObject.get("transaction_id").getAsString());
                                creditTransaction.setDate(jsonObject.get("updated_date").getAsString());
                                creditTransaction.setMessage(jsonObject.get("message").getAsString());
                                // A null, missing or non-integer credits_amount is stored as 0.
                                // For example, "credits_amount": null makes getAsInt throw, and
                                // the catch sets 0.
                                try {
                                    creditTransaction.setCredits_amount(jsonObject.get("credits_amount").getAsInt());
                                } catch (Exception e) {
                                    creditTransaction.setCredits_amount(0);
                                }

                                realm.beginTransaction();
                                realm.copyToRealm(creditTransaction);
                                realm.commitTransaction();

                            }
                        }

                        // Reported as true even when no rows were stored, because any 2xx reply
                        // with an array counts as a completed sync.
                        purchaseListener.onPurchaseStatus(true, "purchase");
                        return;

                    }

                }

                // A null view means the caller wants no error message, so failures are then silent
                // apart from the stack trace.
                if(view != null){
                   AppUtilities.showResponseError(view, context);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonArray> call, Throwable t) {
                if(view != null){
                    AppUtilities.showResponseError(view, context);
                }
                t.printStackTrace();
            }
        });
    }

    //LAYER
    public static void syncUserProfiles(final Context context){

        // Consultant profiles become UserProfile rows. Stored rows are not deleted first, and
        // nothing is reported to any listener on success or on failure.
        retrofit2.Call<JsonArray> call = ApiClient.getApiService().getConsultantList();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(retrofit2.Call<JsonArray> call, Response<JsonArray> response) {
                if(response.isSuccessful()){
                    JsonArray jsonArray = response.body();
                    if(jsonArray != null) {

                        Realm.init(context);
                        Realm realm = Realm.getDefaultInstance();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                            // Each string getter throws on a JSON null or a missing key, which
                            // ends the loop for the rest of the array.
                            UserProfile user = new UserProfile();
                            user.setId(jsonObject.get("id").getAsInt());
                            user.setName(jsonObject.get("name").getAsString());
                            user.setEmail(jsonObject.get("email").getAsString());
                            user.setProfileImage(jsonObject.get("profile_img").getAsString());
                            user.setAbout(jsonObject.get("about").getAsString());
                            realm.beginTransaction();
                            realm.copyToRealm(user);
                            realm.commitTransaction();
                        }//endforloop
                    }

            }

            }

            @Override
            public void onFailure(retrofit2.Call<JsonArray> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    //LAYER
    public static void fetchChatList(final View view, final Context context, final Activity activity){
       // Fetches the chats of the logged-in user, whose id comes from UserPrefs.
       retrofit2.Call<JsonArray> call = ApiClient.getApiService().getChatList(UserPrefs.getInstance(context).getId());
       AppUtilities.logDebug("GetChat List Request", "getChat URL - " + call.request().url().toString());
       call.enqueue(new Callback<JsonArray>() {
           @Override
           public void onResponse(retrofit2.Call<JsonArray> call, Response<JsonArray> response) {
               if(response.isSuccessful()){
                   JsonArray jsonArray = response.body();
                   if(jsonArray != null) {

                       Realm.init(context);
                       Realm realm = Realm.getDefaultInstance();
                       // Rows are upserted and never deleted, so chats missing from this reply
                       // stay stored locally.
                       for (int i = 0; i < jsonArray.size(); i++) {
                           JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                           // Entries that carry a "code" key are not stored, but they still
                           // trigger the credit fetch below.
                           if(!jsonObject.has("code")) {
                               ChatListModel chatListModel = new ChatListModel();
                               chatListModel.setId(jsonObject.get("id").getAsInt());
                               chatListModel.setUserId(jsonObject.get("user_id").getAsInt());
                               chatListModel.setConsId(jsonObject.get("cons_id").getAsInt());

                               // keep the locally stored notification count of an already known chat
                               ChatListModel chatItemObject = realm.where(ChatListModel.class).equalTo("id",
                                       Integer.valueOf(jsonObject.get("id").getAsInt())).findFirst();
                               if(chatItemObject != null)
                               {
                                   chatListModel.setNotificationCount(chatItemObject.getNotificationCount());
                               }
                               chatListModel.setCost(jsonObject.get("cost").getAsInt());
                               chatListModel.setImage(jsonObject.get("image").getAsString());
                               chatListModel.setTitle(jsonObject.get("chat_title").getAsString());
                               chatListModel.setDesc(jsonObject.get("chat_desc").getAsString());
                               chatListModel.setStatus(jsonObject.get("status").getAsInt());
                               chatListModel.setCreatedDate(jsonObject.get("created_date").getAsString());
                               chatListModel.setChatFeedback(jsonObject.get("chat_feedback").getAsInt());
                               chatListModel.setUpdatedTimestamp(jsonObject.get("updated_timestamp").getAsString());
                               // A JSON null feedback becomes "" and a JSON null rating becomes
                               // 0.0f. For example, {"feedback": null, "rating": null} stores ""
                               // and 0.0. A key that is missing altogether still throws, because
                               // get returns null.
                               String feedback = ( !jsonObject.get("feedback").isJsonNull() ) ? jsonObject.get("feedback").getAsString() : "";
                               float rating = ( !jsonObject.get("rating").isJsonNull() ) ?  jsonObject.get("rating").getAsFloat() : 0.0f;
                               chatListModel.setFeedback(feedback);
                               chatListModel.setRating(rating);
                               realm.beginTransaction();
                               realm.copyToRealmOrUpdate(chatListModel);
                               realm.commitTransaction();
                           }

                           // Runs inside the loop, so a reply with three entries enqueues three
                           // credit requests and an empty array enqueues none. Only the first
                           // successful reply notifies creditsListener, because that reply clears
                           // it.
                           fetchCredits(view, context, activity);
                       }//end for loop

                       // The status is reported before the profile sync is even enqueued, so the
                       // screen may draw chats whose consultant profiles are not stored yet.
                       statusListener.onApiStatus(true, "getChat");
                       syncUserProfiles(context);
                       return;
                   }

               }

               AppUtilities.showResponseError(view, context);

           }

           @Override
           public void onFailure(retrofit2.Call<JsonArray> call, Throwable t) {
               t.printStackTrace();
               AppUtilities.showResponseError(view, context);

           }
       });
    }

    //LAYER
    public static  void fetchCredits(final View view, final Context context, final Activity activity){
        // Reads the logged-in user's credit balance, stores it in UserPrefs and may notify
        // creditsListener.
        retrofit2.Call<JsonObject> call = ApiClient.getApiService().getUserCredits(UserPrefs.getInstance(context).getId());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    if(jsonObject != null && jsonObject.has("code")){
                        // The code 0 means a valid user. The balance is saved to UserPrefs first,
                        // so a listener reading it inside onCreditsUpdated sees the new value.
                        if(jsonObject.get("code").getAsInt() == 0){
                            UserPrefs.getInstance(context).setCredits(jsonObject.get("credits").getAsInt());
                            if(creditsListener != null){
                                creditsListener.onCreditsUpdated(true);
                                creditsListener = null;
                            }
                            return;
                        } else if(jsonObject.get("code").getAsInt() == 1){
                            if(jsonObject.has("message")) {
                                Toast.makeText(context, jsonObject.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                                AppUtilities.confirmLogout(view, context, activity);
                            }
                        }

                    }

                }
            }

            // Failures are ignored, and creditsListener stays set for the next successful read.
            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
            }
        });

    }

    //LAYER
    public static void submitTransaction(final Context context, final Activity activity, JsonObject jsonObject){
        // The transaction JSON is sent as the request body just as the caller built it.
        retrofit2.Call<JsonObject> call = ApiClient.getApiService().createTransaction(jsonObject);
        AppUtilities.logDebug("Transcation API - ", call.request().url().toString());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    AppUtilities.logDebug("Transaction API", "Transaction Response - "+  jsonObject);
                    if(jsonObject != null && jsonObject.has("code")) {
                        // Any code other than "1" counts as success, for example "0" or "2".
                        // Purchases and credits are then refreshed with a null view, so errors in
                        // those refreshes show nothing.
                        if(!jsonObject.get("code").getAsString().equals("1")){
                            fetchPurchases(null, context);
                            fetchCredits(null, context, activity);
                            transactionListener.onTransactionResult(true);
                            return;
                        } else{
                            // The code "1" marks an invalid user. After the toast and the logout
                            // prompt, control falls through and reports false.
                            Toast.makeText(context, context.getString(R.string.invalid_user), Toast.LENGTH_SHORT).show();
                            AppUtilities.confirmLogout(null, context, activity);
                        }


                    }



                }

                // Also reached for a 2xx reply whose body is empty or has no "code".
                transactionListener.onTransactionResult(false);


            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
               t.printStackTrace();
               // The payment screen waits for an answer: a request that failed is one.
               transactionListener.onTransactionResult(false);
            }
        });



    }

    //LAYER
    public static void fetchExpenses(final View view, final Context context){
        // Fetches the logged-in user's credit usage per chat, whose id comes from UserPrefs.
        retrofit2.Call<JsonArray> call = ApiClient.getApiService().listExpenses(UserPrefs.getInstance(context).getId());
        AppUtilities.logDebug("Expense Request ", call.request().url().toString());
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(retrofit2.Call<JsonArray> call, Response<JsonArray> response) {
                if(response.isSuccessful()){
                    JsonArray jsonArray = response.body();
                    if(jsonArray != null){
                        Realm.init(context);
                        Realm realm = Realm.getDefaultInstance();
                        // All stored ChatCreditUsage rows are deleted first, so afterwards the
                        // table mirrors this reply.
                        realm.beginTransaction();
                        realm.where(ChatCreditUsage.class).findAll().deleteAllFromRealm();
                        realm.commitTransaction();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                            ChatCreditUsage usage = new ChatCreditUsage();
                            usage.setId(jsonObject.get("id").getAsInt());
                            usage.setCredits_used(jsonObject.get("credits_used").getAsInt());
                            usage.setChat_title(jsonObject.get("chat_title").getAsString());
                            usage.setCreated_date(jsonObject.get("created_date").getAsString());

                            realm.beginTransaction();
                            realm.copyToRealm(usage);
                            realm.commitTransaction();


                        }

                         // Reported as true for an empty array as well, so the screen can show no
                         // expenses.
                         expenseListener.onExpenseStatus(true, "expenses");
                        return;
                    }

                }

                AppUtilities.showResponseError(view, context);
            }

            @Override
            public void onFailure(retrofit2.Call<JsonArray> call, Throwable t) {
                AppUtilities.showResponseError(view, context);
                t.printStackTrace();
            }
        });


    }

    //LAYER
    public static void changePassword(final View view, final Context context, String userName, String newPassword, String appKey){
        // The user name and app key come from the reset link; the server checks them.
        retrofit2.Call<JsonObject> call = ApiClient.getApiService().resetPassword(userName, newPassword, appKey);
        // Only the request URL is logged; the reply is not.
        AppUtilities.logDebug("Change Password ", call.request().url().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    // A "status" of exactly "success" gives true and any other value gives false.
                    // A body without "status" shows the generic error and never calls the
                    // listener.
                    if(jsonObject != null && jsonObject.has("status")){
                        passwordListener.onPasswordResult(jsonObject.get("status").getAsString().equals("success"));
                        return;
                    }

                }
                AppUtilities.showResponseError(view, context);
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                AppUtilities.showResponseError(view, context);
                t.printStackTrace();
            }
        });

    }

    //LAYER
    public void resendVerification(final LinearLayout layout, final Context context, String email){
        // An instance method, unlike the rest, so it needs a ChatApi object, and it shows its
        // messages on a LinearLayout.
        retrofit2.Call<JsonObject> call = ApiClient.getApiService().sendVerificationMail(email);
        AppUtilities.showMessage(layout, context, "Validating Email.");

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                     // Expects any 2xx reply to have a body with a "message" string, which is then
                     // shown to the user.
                     AppUtilities.logDebug("Resend Verification", "Mail Response - "+ jsonObject.toString());
                    AppUtilities.showMessage(layout, context, jsonObject.get("message").getAsString());
                    return;
                }

                AppUtilities.showResponseError(layout, context);

            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                AppUtilities.showResponseError(layout, context);
                t.printStackTrace();
            }
        });
    }

    //LAYER
    public static void sendMessage(final int chat_id, final String messageId, final String message, String from, boolean seen, String type, boolean status){
        // The sender sent to the server is the literal "user", along with the chat id, message id,
        // text, seen flag, type and status.
        retrofit2.Call<JsonObject> call = ApiClient.getApiService().insertChat(chat_id, messageId, "user", message, seen, type, status);
        AppUtilities.logDebug("Send Message ", call.request().url().toString());

       // The reply is not read and a failure only prints a stack trace, so callers get no
       // confirmation that the message was stored.
       call.enqueue(new Callback<JsonObject>() {
           @Override
           public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
           }

           @Override
           public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
               t.printStackTrace();
           }
       });
    }

    //LAYER
    public static void sendChatFeedback(final int chatId, float rating, String feedback){
        // Sends the rating and text for one chat; the outcome goes to feedbackListener with the
        // same chat id.
        retrofit2.Call<JsonObject> call = ApiClient.getApiService().insertFeedback(chatId, rating, feedback);
        AppUtilities.logDebug("sendChatFeedback", call.request().url().toString());

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    if(jsonObject != null && jsonObject.has("code")){
                        // Only the code "0" counts as sent. Every other code, an empty body, a
                        // non-2xx reply and a failure all report false.
                        if(jsonObject.get("code").getAsString().equals("0")){
                            feedbackListener.onFeedbackSent(chatId, true);
                            return;
                        }
                    }
                }

                feedbackListener.onFeedbackSent(chatId, false);
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                feedbackListener.onFeedbackSent(chatId, false);
            }
        });
    }

    //LAYER
    public static void sendVerificationMail(int userId){
        // Fire-and-forget: verifymail.php with user_id sends this user's verification mail.
        ApiClient.getApiService().verifyMailByUserId(userId).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
            }
        });
    }

    //LAYER
    public static void logout(View view, final Context context){
        // The view may be null; then failures show nothing and only the stack trace is printed.
        retrofit2.Call<JsonObject> call =  ApiClient.getApiService().logout(UserPrefs.getInstance(context).getId());
        AppUtilities.logDebug("Logout API - ", call.request().url().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    if(jsonObject != null){
                        if(jsonObject.has("code")){
                            // Both "code" and "message" must be present; a body with a code and no
                            // message throws when it is read.
                            logoutListener.onLogout(jsonObject.get("code").getAsString(), jsonObject.get("message").getAsString());
                            return;
                        }
                    }
                }

                if(view != null){
                   AppUtilities.showResponseError(view, context);
                }

            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                if(view != null){
                    AppUtilities.showResponseError(view, context);
                }
                t.printStackTrace();

            }
        });
    }

    //LAYER
    public static void sendAppFeedback(final View view, final Context context, String message){
        ApiService apiService = ApiClient.getApiService();
        // The sending message is shown before the request is built, so the user sees it even if
        // building the call is slow.
        AppUtilities.showMessage(view, context, context.getString(R.string.sending_feedback));
        retrofit2.Call<JsonObject> call = apiService.insertAppFeedback(UserPrefs.getInstance(context).getId(), message);
        AppUtilities.logDebug("App Feedback Request", "URL - " + call.request().url().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    // The server's message is shown as the result. A body without "message" falls
                    // through to the generic error.
                    if(jsonObject != null && jsonObject.has("message")){
                        AppUtilities.showMessage(view, context, jsonObject.get("message").getAsString());
                        return;
                    }

                }

                AppUtilities.showResponseError(view, context);

            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                AppUtilities.showResponseError(view, context);
            }
        });
    }

    //LAYER
    public static void uploadProfileImage(final View view, final Context context, final Integer id, String imageUri){
        // imageUri is used as a file path. If compression throws an IOException, the original file
        // is uploaded uncompressed.
        File imageFile = new File(imageUri);
        try {
            imageFile = new Compressor(context).compressToFile(imageFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"),imageFile);
        // The file goes in the multipart field "image" with the file name "tmp".
        MultipartBody.Part imageBody = MultipartBody.Part.createFormData("image", "tmp", requestBody);

        retrofit2.Call<JsonObject> call = ApiClient.getApiService().uploadImage(imageBody);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    // Expects a 2xx body with an "image" string, which is passed on with the
                    // caller's id as the stored image path.
                    AppUtilities.logDebug("OnImageUpload", jsonObject.get("image").getAsString());
                    profileImageListener.onProfileImageUploaded(true, id, jsonObject.get("image").getAsString());
                    return;
                }

                // A non-2xx reply shows the upload error and reports false with an empty path.
                AppUtilities.showErrorMessage(view, context, context.getString(R.string.unable_to_upload));
                profileImageListener.onProfileImageUploaded(false, id, "");

            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                profileImageListener.onProfileImageUploaded(false, id, "");
                AppUtilities.showErrorMessage(view, context, context.getString(R.string.unable_to_upload));
            }
        });
    }

    //LAYER
    public static void uploadImage(final Context context, final String tag, String imageUri, String chatId){
        // As in uploadProfileImage, but any Exception from the compressor is caught, and the
        // original file is sent in that case.
        File imageFile = new File(imageUri);
        try {
            imageFile = new Compressor(context).compressToFile(imageFile);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
       RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"),imageFile);
        MultipartBody.Part imageBody = MultipartBody.Part.createFormData("image", "tmp", requestBody);

        // The chat id travels with the image, so the server can tie the upload to its chat.
        retrofit2.Call<JsonObject> call = ApiClient.getApiService().uploadImageNamed(imageBody, chatId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                    JsonObject jsonObject = response.body();
                    // A 2xx body without "image" reports false, just like a failed request.
                    if(jsonObject.has("image")){
                        imageListener.onImageUploaded(true, tag, jsonObject.get("image").getAsString());
                        return;
                    }

                }

                imageListener.onImageUploaded(false, tag,"" );
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                imageListener.onImageUploaded(false, tag,"" );
            }
        });
    }

    //LAYER
    public static void uploadAudio(final Context context, final String tag, String audioUri, String chatId){
        // Audio is sent as it is, without compression, in the multipart field "audio" with the
        // file name "tmp".
        File audioFile = new File(audioUri);
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"),audioFile);
        MultipartBody.Part audioBody = MultipartBody.Part.createFormData("audio", "tmp", requestBody);

        retrofit2.Call<JsonObject> call = ApiClient.getApiService().uploadAudio(audioBody, chatId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()){
                JsonObject jsonObject = response.body();
                    // A 2xx body without "audio" reports false with an empty string.
                    if(jsonObject.has("audio")){
                        audioListener.onAudioUploaded(true, tag, jsonObject.get("audio").getAsString());
                        return;
                    }

                }

                audioListener.onAudioUploaded(false, tag,"" );
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                t.printStackTrace();
                audioListener.onAudioUploaded(false, tag,"" );
            }
        });



    }

    //LAYER
    public interface ImageUploadCallback{
        /**
         * tag is the caller's tag. postData is the response's "image" value on success and ""
         * otherwise.
         */
        void onImageUploaded(boolean isUploaded, String tag, String postData);
    }

    //LAYER
    public interface AudioUploadCallback{
        /**
         * tag is the caller's tag. postData is the response's "audio" value on success and ""
         * otherwise.
         */
        void onAudioUploaded(boolean isUploaded, String tag, String postData);
    }

    //LAYER
    public interface PasswordCallback{
        /**
         * result is true only when the reply's "status" equals "success".
         */
        void onPasswordResult(boolean result);
    }

    //LAYER
    public interface TransactionCallback{

        /**
         * status is true when the reply's code is anything other than "1", and false for a
         * rejected user or a failed request.
         */
        void onTransactionResult(boolean status);
    }

    //LAYER
    public interface CreditsCallback{

        /**
         * Called only with true, after the balance has been saved to UserPrefs.
         */
        void onCreditsUpdated(boolean success);
    }

    //LAYER
    public interface LogoutCallback{
        /**
         * code and message are the raw strings from the logout reply.
         */
        void onLogout(String code, String message);
    }

    //LAYER
    public interface StatusCallback{
        /**
         * success is false only from verifyEmail. layerType is the tag of the call that reported.
         */
        void onApiStatus(boolean success, String layerType);
    }

    //LAYER
    public interface FeedbackCallback{
        /**
         * chatId is the id passed to sendChatFeedback.
         */
        void onFeedbackSent(int chatId, boolean feedbackStatus);
    }

    //LAYER
    public interface PurchaseCallback{
        /**
         * Called only with true and the type "purchase".
         */
        void onPurchaseStatus(boolean status, String type);
    }

    //LAYER
    public interface ExpenseCallback{
        /**
         * Called only with true and the type "expenses".
         */
        void onExpenseStatus(boolean status, String type);
    }

    //LAYER
    public interface ProfileImageCallback{
        /**
         * imagePartialUrl is the reply's "image" value on success and "" otherwise.
         */
        void onProfileImageUploaded(boolean isUploaded, int id, String imagePartialUrl);
    }

    /**
     * Each setter writes through this into a static field, so the listener is shared by every
     * ChatApi instance and replaces whatever was set before.
     */
    public void setFeedbackListener(FeedbackCallback listener){
        this.feedbackListener = listener;
    }

    public void setStatusListener(StatusCallback listener){
        this.statusListener = listener;
    }

    public void setImageListener(ImageUploadCallback listener){
        this.imageListener = listener;
    }

    public void setAudioListener(AudioUploadCallback listener){
        this.audioListener = listener;
    }

    public void setProfileImageListener(ProfileImageCallback listener){
        this.profileImageListener = listener;
    }

    public void setPurchaseListener(PurchaseCallback listener){
        this.purchaseListener = listener;
    }

    public void setExpenseListener(ExpenseCallback listener){
        this.expenseListener = listener;
    }

    public void setLogoutListener(LogoutCallback listener){
        this.logoutListener = listener;
    }

    public void setPasswordListener(PasswordCallback listener){
        this.passwordListener = listener;
    }

    public void setTransactionListener(TransactionCallback listener){
        this.transactionListener = listener;
    }

    /**
     * Set this before each fetchCredits that should notify, because a successful credit read calls
     * the listener once and then clears it.
     */
    public void setCreditsListener(CreditsCallback listener){
        this.creditsListener = listener;
    }


}
