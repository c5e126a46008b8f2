/*
 * Declares the backend endpoints as Retrofit calls; each path is resolved against the base URL in
 * ApiClient, and instances come from ApiClient.getApiService. Most methods post form-encoded
 * fields, a few send a multipart file with other values in the query string, createTransaction
 * posts a JSON body and insertChat uses GET with query parameters only. Gson parses replies into
 * JsonObject or JsonArray, and no request is made until the returned Call is executed or enqueued.
 */
package com.dalrotra.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.MultipartBody;

public interface ApiService {

    /**
     * With no parameters, Retrofit sends this POST with an empty body.
     */
    @POST("consultant_list.php")
    Call<JsonArray> getConsultantList();

    @POST("display_credits.php")
    Call<JsonArray> displayCredits();

    /**
     * Form-encoded methods must declare at least one field, or Retrofit rejects the method when it
     * is first used.
     */
    @FormUrlEncoded
    @POST("get_chat_list.php")
    Call<JsonArray> getChatList(@Field("user_id") int user_id);

    @FormUrlEncoded
    @POST("get_user_credits.php")
    Call<JsonObject> getUserCredits(@Field("user_id") int user_id);

    /**
     * Three methods share verifymail.php and differ only in what they send: user_id here,
     * verify_user_id with verify_key in verifyUser, or email in sendVerificationMail.
     */
    @FormUrlEncoded
    @POST("verifymail.php")
    Call<JsonObject> verifyMailByUserId(@Field("user_id") int user_id);

    @FormUrlEncoded
    @POST("verifymail.php")
    Call<JsonObject> verifyUser(@Field("verify_user_id") int user_id,@Field("verify_key") String verify_key);

    @FormUrlEncoded
    @POST("verifymail.php")
    Call<JsonObject> sendVerificationMail(@Field("email") String email);

    @FormUrlEncoded
    @POST("forgot_password.php")
    Call<JsonArray> forgotPassword(@Field("email") String email);

    @FormUrlEncoded
    @POST("reset_password.php")
    Call<JsonObject> resetPassword(@Field("username") String username, @Field("password") String password,@Field("appkey") String appkey);

    @FormUrlEncoded
    @POST("login_user.php")
    Call<JsonObject> loginUser(@Field("email") String email, @Field("password") String password, @Field("fcm_id") String fcm_id, @Field("agent") String agent);

    @FormUrlEncoded
    @POST("create_new_query.php")
    Call<JsonObject> createNewQuery(@Field("user_id") int user_id, @Field("chat_title") String chat_title, @Field("chat_desc") String chat_desc, @Field("image") String image);

    /**
     * The float rating is sent in its string form, so 4.5f becomes the field value 4.5.
     */
    @FormUrlEncoded
    @POST("insert_feedback.php")
    Call<JsonObject> insertFeedback(@Field("chat_id") int chat_id, @Field("rating") float rating, @Field("feedback") String feedback);

    @FormUrlEncoded
    @POST("insert_app_feedback.php")
    Call<JsonObject> insertAppFeedback(@Field("user_id") int user_id, @Field("message") String message);

    @FormUrlEncoded
    @POST("update_user.php")
    Call<JsonObject> updateUser(@Field("id") int id, @Field("name") String name, @Field("email") String email, @Field("password") String password, @Field("fb_id") String face_id, @Field("insta_id") String insta_id, @Field("username") String username, @Field("dob") String dob, @Field("gender") String gender, @Field("mobile") String mobile, @Field("access_token") String access_token,
                    @Field("height") String height, @Field("weight") String weight, @Field("chest") String chest, @Field("waist") String waist, @Field("hip") String hip);

    /**
     * Same endpoint as updateUser, but only the image travels in the multipart body while every
     * other value goes into the URL query, where null values are dropped too.
     */
    @Multipart
    @POST("update_user.php")
    Call<JsonObject> updateUserMultipart(@Query("id") int id, @Query("name") String name, @Query("email") String email, @Query("password") String password, @Query("fb_id") String face_id, @Query("insta_id") String insta_id, @Query("username") String username, @Query("dob") String dob, @Query("gender") String gender, @Query("mobile") String mobile, @Query("access_token") String access_token, @Part MultipartBody.Part image,
                             @Query("height") String height, @Query("weight") String weight, @Query("chest") String chest, @Query("waist") String waist, @Query("hip") String hip);

    /**
     * All values go in the URL query; booleans appear as true or false and the message text is
     * URL-encoded.
     */
    @GET("insert_chat.php")
    Call<JsonObject> insertChat(@Query("chat_id") int chat_id,@Query("message_id") String message_id, @Query("from") String from, @Query("message") String message, @Query("seen") boolean seen, @Query("type") String type, @Query("status") boolean status);

    /**
     * The scalars converter does not take JsonObject, so Gson writes it as the whole body, and the
     * header fixes the Content-Type.
     */
    @Headers("Content-Type: application/json")
    @POST("transaction.php")
    Call<JsonObject> createTransaction(@Body JsonObject transaction);

    @FormUrlEncoded
    @POST("list_purchase.php")
    Call<JsonArray> listPurchases(@Field("user_id") int user_id);

    @FormUrlEncoded
    @POST("list_expenses.php")
    Call<JsonArray> listExpenses(@Field("user_id") int user_id);

    @Multipart
    @POST("upload_image.php")
    Call<JsonObject> uploadImage(@Part MultipartBody.Part image);

    /**
     * Like uploadImage, but adds file_name as a query parameter next to the multipart file;
     * uploadAudio follows the same pattern.
     */
    @Multipart
    @POST("upload_image.php")
    Call<JsonObject> uploadImageNamed(@Part MultipartBody.Part image, @Query("file_name") String file_name);

    @Multipart
    @POST("upload_audio.php")
    Call<JsonObject> uploadAudio(@Part MultipartBody.Part file, @Query("file_name") String file_name);

    /**
     * Takes the same account fields as updateUser plus profile_img, verify, fcm_id and agent, but
     * no id, height, weight, chest, waist or hip.
     */
    @FormUrlEncoded
    @POST("insert_user.php")
    Call<JsonObject> insertUser(
            @Field("name") String name, @Field("email") String email, @Field("password") String password,
            @Field("fb_id") String face_id, @Field("insta_id") String insta_id,
            @Field("username") String username, @Field("dob") String dob, @Field("gender") String gender,
            @Field("mobile") String mobile, @Field("access_token") String access_token, @Field("profile_img") String profile_img,
            @Field("verify") int verify, @Field("fcm_id") String fcm_id, @Field("agent") String agent);

    @FormUrlEncoded
    @POST("logout.php")
    Call<JsonObject> logout(@Field("user_id") int user_id);

    @FormUrlEncoded
    @POST("consultant_feedback.php")
    Call<JsonArray> getConsultantFeedback(@Field("cons_id") int cons_id);

}
