/*
 * Collects helpers for an Android app: Snackbar messages, date and month string conversions, debug
 * logging, and account flows that register, log in through Facebook, update or log out a user and
 * store the profile in UserPrefs. Static helpers need only the View and Context passed in. The
 * image-picking and permission flows run on an instance: set its callbacks first, then start a
 * step with startImagePick or requestCameraPermission, and have the host activity pass its results
 * to handleActivityResult or onPermissionResult. Those results reach the caller through
 * ImageCallback, StorageCallback or RefreshListener. The static imageCounter and the instance
 * fields imagePath, filePath and appContext carry state from one step to the next.
 */
package com.dalrotra.Utilities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.dalrotra.Activities.Connect;
import com.dalrotra.Activities.CreateProfile;
import com.dalrotra.Activities.Home;
import com.dalrotra.Firebase.ChatDatabase;
import com.dalrotra.Model.Image;
import com.dalrotra.R;
import com.dalrotra.api.ApiClient;
import com.dalrotra.api.ApiService;
import com.dalrotra.api.ChatApi;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppUtilities extends Activity {

    /**
     * Gates every logDebug call; while it is false, nothing is written to the log.
     */
    static boolean loggingEnabled = true;
    /**
     * Static, so one counter is shared by every AppUtilities instance. startImagePick resets it,
     * and the multi-image branch of handleActivityResult advances it.
     */
    static int imageCounter = 0;
    /**
     * Receives onRefresh(true) after updateUserData saves a profile; it must be set before that
     * call's response arrives.
     */
    RefreshListener refreshListener;
    /**
     * Must be set with setImageCallback before handleActivityResult runs, because every handled
     * request code calls it.
     */
    ImageCallback imageCallback;
    /**
     * Called by requestStoragePermission once the storage permission is held.
     */
    StorageCallback storageCallback;
    /**
     * imagePath holds the last resolved image path handed to ImageCallback. filePath must hold the
     * camera photo's file path before request 1122 is handled.
     */
    String imagePath, filePath;
    /**
     * Application context stored by startImagePick. scanMediaFile needs it to resolve the path and
     * send the broadcast.
     */
    Context appContext;

    /**
     * onImageSelectedWithFlag reports gallery picks: singleImage is true for the single-pick
     * request and false for each entry of a multi-image list. onImageSelected reports the camera
     * photo.
     */
    public interface ImageCallback{
        void onImageSelected(int imageCount, String imagePath, int resultCode, Intent data);
        void onImageSelectedWithFlag(int imageCount, String imagePath, int resultCode, Intent data, boolean singleImage);
    }
    /**
     * In this class it is only ever called with true, once storage permission is already held.
     */
    public interface StorageCallback{
        void onStorageReady(boolean flag);
    }
    /**
     * Fired with true after a successful profile update.
     */
    public interface RefreshListener{
        void onRefresh(boolean flag);
    }

    /**
     * Routes an activity result by request code; codes other than the three below are ignored.
     * Code 5645 matches the request launched by startImagePick. The resultCode is passed on
     * unchanged and is not checked here.
     */
    public void handleActivityResult(Context appContext, int requestCode, int resultCode, Intent data){

        switch (requestCode){
            // single image picked from the gallery
            case 5645:
                // A null Intent, such as one from a cancelled pick, produces no callback.
                if (data!=null){
                    imagePath = resolvePath(appContext, data.getData());
                    imageCallback.onImageSelectedWithFlag(imageCounter, imagePath, resultCode, data, true);
                }
                break;
            // photo written to filePath
            case 1122:
                // scanMediaFile sets imagePath before it is handed to the callback, so the two
                // steps must stay in this order.
                scanMediaFile();
                imageCallback.onImageSelected( imageCounter, imagePath, resultCode, data);
                break;
            // list of images returned by the picker
            case 2000:
                if (data!=null){
                    // The picker returns a parcelable list under the "images" key, and each
                    // entry's path is reported on its own.
                    ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                    for (Image image: images){
                        logDebug("Utility", image.path);
                        imageCallback.onImageSelectedWithFlag(imageCounter, image.path, resultCode, data, false);
                        // The counter advances only when the list has more than one image. With a
                        // starting counter of 0 and three images, the callbacks see 0, 1 and 2 and
                        // the counter ends at 3. A single image leaves the counter unchanged.
                        if (images.size() > 1)
                            imageCounter++;
                    }
                }
                break;
        }

    }

    /**
     * Builds a file Uri from filePath, resolves imagePath from it, and then broadcasts a
     * media-scan request so the photo appears in the media store. It needs filePath and appContext
     * to be set beforehand.
     */
    private void scanMediaFile(){
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(filePath));
        imagePath = resolvePath(appContext, contentUri);
        mediaScanIntent.setData(contentUri);
        appContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * Looks up the MediaStore DATA column for the Uri and returns the first row's value. Any
     * exception, such as a null cursor or a missing column, or a cursor with no rows, falls back
     * to uri.getPath(). For a file Uri, that fallback is the file's own path.
     */
    public static String getPathFromUri(Context context, Uri uri){
        logDebug("GetPath", "------In GetPath------");
        String[] proj = { MediaStore.Images.Media.DATA };
        try{
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (cursor.moveToFirst()) {
            logDebug("GetPath", "-----In IF column index==" + cursor.getString(column_index));
            return cursor.getString(column_index);
        }}
        catch(Exception e){}
        logDebug("GetPath", "------In URIPath------"+uri.getPath());
        return uri.getPath();
    }

    /**
     * Does the same lookup as getPathFromUri, as an instance method used by the image-picking
     * flow.
     */
    public String resolvePath(Context context, Uri uri){
        logDebug("GetPath", "------In GetPath------");
        String[] proj = { MediaStore.Images.Media.DATA };
        try{
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (cursor.moveToFirst()) {
            logDebug("GetPath", "-----In IF column index==" + cursor.getString(column_index));
            return cursor.getString(column_index);
        }}
        catch(Exception e){}
        logDebug("GetPath", "------In URIPath------"+uri.getPath());
        return uri.getPath();
    }

    /**
     * Only a string with exactly three dash-separated parts and a four-character first part is
     * changed. It becomes day-month-two-digit-year: "1995-07-23" has year "1995", takes
     * charAt(2)='9' and year.charAt(3)='5', and returns "23-07-95". Any other string comes back
     * unchanged.
     */
    public static String fixMalformedDate(String date){
        if (date.split("-").length == 3){
            String newdate = date;
            String year = date.split("-")[0];
            if (year.length() == 4){
                String correctYear = "" + date.charAt(2) + year.charAt(3);
                newdate = date.split("-")[2] + "-" + date.split("-")[1] + "-" + correctYear;
            }
            return newdate;
        }else{
            return date;
        }
    }

    /**
     * The counter is reset even when permission is missing, but the gallery is opened only when
     * gotPermission is true. The application context is kept for scanMediaFile, and the pick
     * result returns to the given activity under code 5645.
     */
    public void startImagePick(Activity appContext, int imageCount, boolean gotPermission){
        imageCounter = imageCount;
        if (gotPermission){
            this.appContext = appContext.getApplicationContext();
            appContext.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 5645);
        }
    }

    /**
     * Rounds toward positive infinity: 3.2 gives 4 and -3.2 gives -3.
     */
    public static int ceilFloat(float score){
        return (int) Math.ceil(score);
    }

    /**
     * First step of the permission chain. If the camera permission is already held, it moves
     * straight to the storage check. Otherwise it asks for it, and onPermissionResult re-runs this
     * method after a grant.
     */
    public void requestCameraPermission(Activity activity){
        boolean cameraAccess = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!cameraAccess){
            // 2233: camera permission request
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 2233);
        }else{
            requestStoragePermission(activity);
        }
    }

    /**
     * Second step of the chain. When read-storage permission is held, it signals storageCallback.
     * Otherwise it requests the permission with code 3344, and the chain continues in
     * onPermissionResult.
     */
    public void requestStoragePermission(Activity activity){
        boolean storageAccess = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!storageAccess){
            // 3344: storage permission request
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3344);
        }else{
            storageCallback.onStorageReady(true);
        }
    }

    public void onPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is read, because each request asks for exactly one
        // permission; an interrupted request delivers none. On a grant, the same request method
        // runs again, finds the permission held and moves on to the next step. A denial or an
        // interrupted request ends the chain without calling any callback.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED){
            switch (requestCode){
                case 2233:
                    requestCameraPermission(activity);
                    break;
                case 3344:
                    requestStoragePermission(activity);
                    break;
            }
        }
    }

    public void setRefreshListener(RefreshListener refreshListener){
        this.refreshListener = refreshListener;
    }

    public void setImageCallback(ImageCallback imageCallback){
        this.imageCallback = imageCallback;
    }

    public void setStorageCallback(StorageCallback storageCallback){
        this.storageCallback = storageCallback;
    }

    /**
     * Hides the keyboard, then shows a short Snackbar anchored to the view's R.id.frame child, so
     * the view must contain that id. Context.getColor exists only from API 23 (M); older versions
     * read colors through Resources.getColor instead. Error messages use a red background with
     * white text.
     */
    public static void showErrorMessage(View view, Context appContext, String errorMessage){
        hideKeyboard(view, appContext);
        Snackbar snackbar = Snackbar.make(view.findViewById(R.id.frame), errorMessage, Snackbar.LENGTH_SHORT);
        View snackBarView = snackbar.getView();
        TextView textView = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(appContext.getColor(R.color.white));
            snackBarView.setBackgroundColor(appContext.getColor(R.color.red));
        }
        else {
            snackBarView.setBackgroundColor(appContext.getResources().getColor(R.color.red));
            textView.setTextColor(appContext.getResources().getColor(R.color.white));
        }
        snackbar.show();
    }

    /**
     * Same red Snackbar as showErrorMessage, but its text comes from the camera_error string
     * resource.
     */
    public static void showCameraError(View view, Context appContext){
        hideKeyboard(view, appContext);
        Snackbar snackbar = Snackbar.make(view.findViewById(R.id.frame), appContext.getString(R.string.camera_error), Snackbar.LENGTH_SHORT);
        View snackBarView = snackbar.getView();
        TextView textView = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(appContext.getColor(R.color.white));
            snackBarView.setBackgroundColor(appContext.getColor(R.color.red));
        }
        else {
            snackBarView.setBackgroundColor(appContext.getResources().getColor(R.color.red));
            textView.setTextColor(appContext.getResources().getColor(R.color.white));
        }
        snackbar.show();
    }

    /**
     * Accepts any Object and shows its toString(), on the primary-color background used for
     * non-error messages.
     */
    public static void showMessage(View view, Context appContext, Object message){
        hideKeyboard(view, appContext);
        Snackbar snackbar = Snackbar.make(view.findViewById(R.id.frame), message.toString(), Snackbar.LENGTH_SHORT);
        View snackBarView = snackbar.getView();
        TextView textView = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(appContext.getColor(R.color.white));
            snackBarView.setBackgroundColor(appContext.getColor(R.color.colorPrimary));
        }
        else {
            snackBarView.setBackgroundColor(appContext.getResources().getColor(R.color.colorPrimary));
            textView.setTextColor(appContext.getResources().getColor(R.color.white));
        }
        snackbar.show();
    }

    /**
     * Same as showMessage, but shows the message for LENGTH_LONG instead of LENGTH_SHORT.
     */
    public static void showMessageText(View view, Context appContext, String message){
        hideKeyboard(view, appContext);
        Snackbar snackbar = Snackbar.make(view.findViewById(R.id.frame), message, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        TextView textView = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(appContext.getColor(R.color.white));
            snackBarView.setBackgroundColor(appContext.getColor(R.color.colorPrimary));
        }
        else {
            snackBarView.setBackgroundColor(appContext.getResources().getColor(R.color.colorPrimary));
            textView.setTextColor(appContext.getResources().getColor(R.color.white));
        }
        snackbar.show();
    }

    /**
     * Red Snackbar with the response_error text. The network callbacks below show it for a failed
     * request, an unsuccessful HTTP status, a null body or a body without "code".
     */
    public static void showResponseError(View view, Context appContext){
        hideKeyboard(view, appContext);
        Snackbar snackbar = Snackbar.make(view.findViewById(R.id.frame), appContext.getString(R.string.response_error), Snackbar.LENGTH_SHORT);
        View snackBarView = snackbar.getView();
        TextView textView = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(appContext.getColor(R.color.white));
            snackBarView.setBackgroundColor(appContext.getColor(R.color.red));
        }
        else {
            snackBarView.setBackgroundColor(appContext.getResources().getColor(R.color.red));
            textView.setTextColor(appContext.getResources().getColor(R.color.white));
        }
        snackbar.show();
    }

    /**
     * Red Snackbar with the internet_error text; the string resource id is passed to Snackbar.make
     * directly.
     */
    public static void showInternetError(View view, Context appContext){
        hideKeyboard(view, appContext);
        Snackbar snackbar = Snackbar.make(view.findViewById(R.id.frame), R.string.internet_error, Snackbar.LENGTH_SHORT);
        View snackBarView = snackbar.getView();
        TextView textView = (TextView) snackBarView.findViewById(android.support.design.R.id.snackbar_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(appContext.getColor(R.color.white));
            snackBarView.setBackgroundColor(appContext.getColor(R.color.red));
        }
        else {
            snackBarView.setBackgroundColor(appContext.getResources().getColor(R.color.red));
            textView.setTextColor(appContext.getResources().getColor(R.color.white));
        }
        snackbar.show();
    }

    /**
     * INPUT_METHOD_SERVICE is the static Context constant inherited through Activity, so this
     * static method can use it. The keyboard is hidden for the window that the given view is
     * attached to.
     */
    private static void hideKeyboard(View view, Context appContext){
        InputMethodManager inputMethodManager = (InputMethodManager) appContext.getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The server's uploads folder; read at each call so the server setting applies.
     */
    public static String uploadUrl() {
        return ApiClient.server("http://www.apphost.example/clients/app/api/uploads/");
    }

    /**
     * String.replace removes every occurrence of uploadUrl(), so a full upload URL becomes just
     * the file name after the folder. A string without that prefix is returned unchanged.
     */
    public static String stripUploadUrl(String imageUrl){
        return imageUrl.replace(uploadUrl(), "");
    }

    /**
     * dp to whole pixels at the device density, rounded: 10 dp at density 1.5 gives 15 px.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Registers the logout listener first and only then starts the logout request. When offline,
     * no request is made and only the internet error is shown, if a view was given.
     */
    public static void confirmLogout(final View view, final Context appContext, final Activity activity){
        ChatApi chatApi = new ChatApi();
        chatApi.setLogoutListener(new ChatApi.LogoutCallback() {
            @Override
            public void onLogout(String code, String message) {
                // Code "0" means success. It signs out of Facebook, marks the chat user offline,
                // clears the stored preferences and deletes all Realm data in one transaction.
                // Realm.init must run before getDefaultInstance can be used.
                if (code.equals("0")){
                    logoutFacebook();
                    ChatDatabase.getInstance(appContext).setOffline();
                    UserPrefs.getInstance(appContext).clear(appContext);
                    Realm.init(appContext);
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.deleteAll();
                    realm.commitTransaction();
                    Intent intent = new Intent(appContext, Connect.class);
                    // NEW_TASK is required because appContext may not be an Activity. CLEAR_TASK
                    // drops the existing back stack, so Connect becomes the only screen, and
                    // finishAffinity then closes the calling activity's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    appContext.startActivity(intent);
                    activity.finishAffinity();
                }else{
                    // A failed logout shows the server's message only when a view was supplied, so
                    // callers without a screen get no feedback.
                    if (view!=null){
                        showMessage(view, appContext, message);
                    }
                }
            }
        });
        if (NetworkUtils.isNetworkAvailable(appContext))
            ChatApi.logout(view, appContext);
        else
            if (view!=null)
                showInternetError(view, appContext);
    }

    /**
     * Copies each field into UserPrefs only when the key is present, so absent keys keep their
     * stored values. The birth date is converted from slash form to dashes first.
     */
    public static void saveProfile(Context appContext, JsonObject jsonResponse){
        try {
            if (jsonResponse.has("id"))
                UserPrefs.getInstance(appContext).setId(jsonResponse.get("id").getAsInt());
            if (jsonResponse.has("name"))
                UserPrefs.getInstance(appContext).setName(jsonResponse.get("name").getAsString());
            if (jsonResponse.has("fb_id"))
                UserPrefs.getInstance(appContext).setFbId(jsonResponse.get("fb_id").getAsString());
            if (jsonResponse.has("insta_id"))
                UserPrefs.getInstance(appContext).setInstaId(jsonResponse.get("insta_id").getAsString());
            if (jsonResponse.has("username"))
                UserPrefs.getInstance(appContext).setUsername(jsonResponse.get("username").getAsString());
            if (jsonResponse.has("email"))
                UserPrefs.getInstance(appContext).setEmail(jsonResponse.get("email").getAsString());
            if (jsonResponse.has("dob"))
                UserPrefs.getInstance(appContext).setDob(reformatSlashDate(jsonResponse.get("dob").getAsString()));
            if (jsonResponse.has("gender"))
                UserPrefs.getInstance(appContext).setGender(jsonResponse.get("gender").getAsString());
            if (jsonResponse.has("mobile"))
                UserPrefs.getInstance(appContext).setMobile(jsonResponse.get("mobile").getAsString());
            if (jsonResponse.has("verify"))
                UserPrefs.getInstance(appContext).setVerify(jsonResponse.get("verify").getAsInt());
            if (jsonResponse.has("profile_img"))
                UserPrefs.getInstance(appContext).setProfileImg(jsonResponse.get("profile_img").getAsString());
            if (jsonResponse.has("height"))
                UserPrefs.getInstance(appContext).setHeight(jsonResponse.get("height").getAsString());
            if (jsonResponse.has("weight"))
                UserPrefs.getInstance(appContext).setWeight(jsonResponse.get("weight").getAsString());
            if (jsonResponse.has("chest"))
                UserPrefs.getInstance(appContext).setChest(jsonResponse.get("chest").getAsString());
            if (jsonResponse.has("hip"))
                UserPrefs.getInstance(appContext).setHip(jsonResponse.get("hip").getAsString());
            if (jsonResponse.has("waist"))
                UserPrefs.getInstance(appContext).setWaist(jsonResponse.get("waist").getAsString());
            if (jsonResponse.has("mail_flag"))
                UserPrefs.getInstance(appContext).setMailFlag(jsonResponse.get("mail_flag").getAsInt());
        }catch (Exception e){
            e.printStackTrace();
        }
        UserPrefs.getInstance(appContext).setLoggedIn(true);
        ChatDatabase.getInstance(appContext).syncUserProfile();
    }

    public static void saveFcmToken(Context context){
        UserPrefs.getInstance(context).setFcmid(FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * Sends the user's details together with the stored FCM token and shows a progress message. On
     * response code "0", it saves the profile and opens Home when both email and waist are stored,
     * or CreateProfile when either is empty. fbid and instaid must not be null, because both are
     * tested with isEmpty.
     */
    public static void registerUser(final View view, final Context appContext, final Activity activity, final String name,
                                        final String email, final String password, final String fbid, final String instaid,
                                        final String username, final String dob, final String gender, final String mobile,
                                        final String accessToken, final String image){
        String fcmid = UserPrefs.getInstance(appContext).getFcmid();
        ApiClient.getRetrofit();
        ApiService apiService = ApiClient.getApiService();
        Call<JsonObject> call = apiService.insertUser(name, email, password, fbid, instaid, username, dob, gender, mobile, accessToken, image, 0, fcmid, "android");
        String message;
        // With no social id, the message reads as a fresh registration; a Facebook or Instagram id
        // switches it to fetching details.
        if (fbid.isEmpty() && instaid.isEmpty())
            message = "Registering your details....";
        else
            message = "Getting your details....";
        AppUtilities.showMessage(view, appContext, message);
        AppUtilities.logDebug("Register Function", "Register URL - " +call.request().url().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject jsonResponse = response.body();
                    if (jsonResponse != null) {
                        if (jsonResponse.has("code")) {
                            if (jsonResponse.get("code").getAsString().equals("0")) {
                                Intent intent;
                                saveProfile(appContext, jsonResponse);
                                if (!UserPrefs.getInstance(appContext).getEmail().isEmpty() && !UserPrefs.getInstance(appContext).getWaist().isEmpty()) {
                                    intent = new Intent(appContext, Home.class);
                                } else {
                                    intent = new Intent(appContext, CreateProfile.class);
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(intent);
                                activity.finishAffinity();
                            } else {
                                // A non-zero code shows the server's own "message" field.
                                AppUtilities.showMessage(view, appContext, jsonResponse.get("message").getAsString());
                            }
                        } else {
                            AppUtilities.showResponseError(view, appContext);
                            AppUtilities.logDebug("Register Function", "Unable to find code field in response");
                        }
                    }
                    else AppUtilities.showResponseError(view, appContext);
                }
                else AppUtilities.showResponseError(view, appContext);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtilities.showResponseError(view, appContext);
                t.printStackTrace();
            }
        });

    }

    /**
     * Matches only full upper-case English month names: "MAY" gives 5, while "May" or "MAYO" give
     * 0.
     */
    public static int getMonthNumber(String month){
        switch (month){
            case "JANUARY": return 1;
            case "FEBRUARY": return 2;
            case "MARCH": return 3;
            case "APRIL": return 4;
            case "MAY": return 5;
            case "JUNE": return 6;
            case "JULY": return 7;
            case "AUGUST": return 8;
            case "SEPTEMBER": return 9;
            case "OCTOBER": return 10;
            case "NOVEMBER": return 11;
            case "DECEMBER": return 12;
            default: return 0;
        }
    }

    /**
     * Inverse of getMonthNumber for 1 to 12; any other number, such as 0 or 13, gives an empty
     * string.
     */
    public static String getMonthName(int month){
        switch (month){
            case 1: return "JANUARY";
            case 2: return "FEBRUARY";
            case 3: return "MARCH";
            case 4: return "APRIL";
            case 5: return "MAY";
            case 6: return "JUNE";
            case 7: return "JULY";
            case 8: return "AUGUST";
            case 9: return "SEPTEMBER";
            case 10: return "OCTOBER";
            case 11: return "NOVEMBER";
            case 12: return "DECEMBER";
            default: return "";
        }
    }

    /**
     * Swaps the first two slash-separated parts and joins them with dashes: "07/23/1995" becomes
     * "23-07-1995". Input without exactly three parts is returned unchanged.
     */
    private static String reformatSlashDate(String dob){
        String newDate = dob;
        if (dob.split("/").length == 3){
            newDate = dob.split("/")[1] + "-" + dob.split("/")[0] + "-" + dob.split("/")[2];
        }
        return newDate;
    }

    /**
     * Reverses three dash-separated parts, so "1995-07-23" becomes "23-07-1995" and applying it
     * again restores the original.
     */
    public static String reverseDate(String dob){
        String newDate = dob;
        if (dob.split("-").length == 3){
            newDate = dob.split("-")[2] + "-" + dob.split("-")[1] + "-" + dob.split("-")[0];
        }
        return newDate;
    }

    /**
     * message must be non-null, because toString() is called on it whenever logging is enabled.
     */
    public static void logDebug(String TAG, Object message){
        if (loggingEnabled)
            Log.d(TAG, message.toString());
    }

    public static boolean isActivityTop(Context c, String myPackage){
        ActivityManager am = (ActivityManager) c.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // myPackage is compared as a simple class name: "Home" matches
        // com.dalrotra.Activities.Home. Only the top activity of the most recent task is checked.
        return !tasks.isEmpty() && tasks.get(0).topActivity.getClassName().equals("com.dalrotra.Activities." + myPackage);
    }

    /**
     * matches() requires the whole string to fit Android's email pattern; null is rejected before
     * the matcher runs.
     */
    public static boolean isValidEmail(String email) {
        if (email == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }

    /**
     * Sets the read permissions, registers the result callback and then clicks the button itself,
     * so calling this starts the login at once. The Facebook SDK delivers the result only when the
     * activity forwards onActivityResult to callbackManager.
     */
    public static void loginWithFacebook(LoginButton loginButton, CallbackManager callbackManager, final Context context, final Activity activity, final View view, final String TAG){
        loginButton.setReadPermissions(Arrays.asList(
                "public_profile", "email", "user_birthday"));

        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                logDebug(TAG, context.getString(R.string.login_success));
                AppUtilities.showMessage(view, context, context.getString(R.string.login_success));
                final String access_token = loginResult.getAccessToken().getToken();
                // After login, it asks the Graph API for the user's own profile with the fields
                // listed below. It then maps the profile into registerUser's arguments.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                AppUtilities.logDebug(TAG, response.toString());
                                try {
                                    String gid = "", fullname, email, username, gender, insta_id, mobile, dob, image;
                                    // Missing fields default to empty strings, and the birthday is
                                    // converted from slash form to dashes. Because gid is usually
                                    // non-empty, registerUser shows its "Getting your details"
                                    // message.
                                    gid = object.has("id") ? object.getString("id") : "";
                                    fullname = object.has("name") ? object.getString("name") : "";
                                    gender = object.has("gender") ? object.getString("gender") : "";
                                    dob = object.has("birthday") ? AppUtilities.reformatSlashDate(object.getString("birthday")) : "";
                                    email = object.has("email") ? object.getString("email") : "";
                                    username = "";
                                    insta_id = "";
                                    mobile = "";
                                    // The profile image URL is built from the Facebook id.
                                    // Password, username, Instagram id and mobile are sent empty.
                                    image = "https://graph.facebook.com/"+gid+"/picture?type=large";
                                    AppUtilities.registerUser(view, context, activity, fullname, email, "", gid, insta_id, username, dob, gender, mobile, access_token, image);
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email,gender,birthday,picture");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                logDebug(TAG, context.getString(R.string.login_cancel));
                AppUtilities.showMessage(view, context, context.getString(R.string.login_cancel));
            }

            @Override
            public void onError(FacebookException exception) {
                logDebug(TAG, exception.toString());
                logDebug(TAG, context.getString(R.string.login_error));
                AppUtilities.showMessage(view, context, context.getString(R.string.login_error));
            }
        });

        loginButton.performClick();

    }
    /**
     * Calls LoginManager.logOut only when a current Facebook token exists.
     */
    private static void logoutFacebook(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Uses the multipart endpoint when an image part is given and the plain endpoint otherwise;
     * both use the stored user id. Empty strings fill the positions where registerUser passes the
     * password and access token. On code "0", it saves the returned profile and notifies
     * refreshListener.
     */
    public void updateUserData(final View view, final Context appContext, final Activity activity,
                               String name, String email, String fbid, String instaid, String username, String dob,
                               String gender, String mobile, MultipartBody.Part bodyPart, String height, String weight,
                               String chest, String waist, String hip){
        ApiService apiService = ApiClient.getApiService();

        Call<JsonObject> call;
        if (bodyPart != null)
            call = apiService.updateUserMultipart(UserPrefs.getInstance(appContext).getId(), name, email, "", fbid, instaid, username, dob, gender, mobile, "", bodyPart, height, weight, chest, waist, hip);
        else
            call = apiService.updateUser(UserPrefs.getInstance(appContext).getId(), name, email, "", fbid, instaid, username, dob, gender, mobile, "", height, weight, chest, waist, hip);
        AppUtilities.showMessage(view, appContext, appContext.getString(R.string.updating_data));
        logDebug("UPDATE", "Update URL - " +call.request().url().toString());
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()){
                    JsonObject jsonResponse = response.body();
                    if (jsonResponse != null){
                        if (jsonResponse.has("code")){
                            if (jsonResponse.get("code").getAsString().equals("0")){
                                AppUtilities.saveProfile(appContext, jsonResponse);
                                refreshListener.onRefresh(true);
                            }
                            else
                                AppUtilities.showMessage(view, appContext, jsonResponse.get("message").getAsString());
                        }else{
                            AppUtilities.showResponseError(view, appContext);
                            AppUtilities.logDebug("Update Data", "Unable to find code field in response");
                        }
                        // Logs any non-null body, whatever its code.
                        logDebug("UPDATE", jsonResponse.toString());
                    }else AppUtilities.showResponseError(view, appContext);
                }else AppUtilities.showResponseError(view, appContext);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtilities.showResponseError(view, appContext);
                t.printStackTrace();
            }
        });
    }
}
