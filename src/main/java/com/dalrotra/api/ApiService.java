package com.dalrotra.api;

import c.b.e;
import c.b.f;
import c.b.k;
import c.b.l;
import c.b.o;
import c.b.q;
import c.b.t;

import com.google.gson.h;
import com.google.gson.m;

import okhttp3.v;

/**
 * Each method maps to one PHP script under the base URL set in ApiClient. The annotation strings
 * are the names sent over the wire, so Java parameters can be renamed freely but those strings
 * cannot.
 */
public interface ApiService {

    @o(a = "consultant_list.php")
    c.b_2<h> getConsultantList();

    @o(a = "display_credits.php")
    c.b_2<h> displayCredits();

    @e
    @o(a = "get_chat_list.php")
    c.b_2<h> getChatList(@c.b.c_2(a = "user_id") int user_id);

    @e
    @o(a = "get_user_credits.php")
    c.b_2<m> getUserCredits(@c.b.c_2(a = "user_id") int user_id);

    /**
     * These three calls share verifymail.php and differ only in the fields they send: user_id
     * alone, verify_user_id with verify_key, or email. Renaming a field changes which of the three
     * requests the script receives.
     */
    @e
    @o(a = "verifymail.php")
    c.b_2<m> verifyMailByUserId(@c.b.c_2(a = "user_id") int user_id);

    @e
    @o(a = "verifymail.php")
    c.b_2<m> verifyUser(@c.b.c_2(a = "verify_user_id") int user_id,@c.b.c_2(a = "verify_key") String verify_key);

    @e
    @o(a = "verifymail.php")
    c.b_2<m> sendVerificationMail(@c.b.c_2(a = "email") String email);

    @e
    @o(a = "forgot_password.php")
    c.b_2<h> forgotPassword(@c.b.c_2(a = "email") String email);

    @e
    @o(a = "reset_password.php")
    c.b_2<m> resetPassword(@c.b.c_2(a = "username") String username, @c.b.c_2(a = "password") String password,@c.b.c_2(a = "appkey") String appkey);

    @e
    @o(a = "login_user.php")
    c.b_2<m> loginUser(@c.b.c_2(a = "email") String email, @c.b.c_2(a = "password") String password, @c.b.c_2(a = "fcm_id") String fcm_id, @c.b.c_2(a = "agent") String agent);

    @e
    @o(a = "create_new_query.php")
    c.b_2<m> createNewQuery(@c.b.c_2(a = "user_id") int user_id, @c.b.c_2(a = "chat_title") String chat_title, @c.b.c_2(a = "chat_desc") String chat_desc, @c.b.c_2(a = "image") String image);

    @e
    @o(a = "insert_feedback.php")
    c.b_2<m> insertFeedback(@c.b.c_2(a = "chat_id") int chat_id, @c.b.c_2(a = "rating") float rating, @c.b.c_2(a = "feedback") String feedback);

    @e
    @o(a = "insert_app_feedback.php")
    c.b_2<m> insertAppFeedback(@c.b.c_2(a = "user_id") int user_id, @c.b.c_2(a = "message") String message);

    /**
     * The parameter face_id goes out as fb_id, because the annotation string, not the Java name,
     * reaches the server. updateUserMultipart and insertUser do the same.
     */
    @e
    @o(a = "update_user.php")
    c.b_2<m> updateUser(@c.b.c_2(a = "id") int id, @c.b.c_2(a = "name") String name, @c.b.c_2(a = "email") String email, @c.b.c_2(a = "password") String password, @c.b.c_2(a = "fb_id") String face_id, @c.b.c_2(a = "insta_id") String insta_id, @c.b.c_2(a = "username") String username, @c.b.c_2(a = "dob") String dob, @c.b.c_2(a = "gender") String gender, @c.b.c_2(a = "mobile") String mobile, @c.b.c_2(a = "access_token") String access_token,
                    @c.b.c_2(a = "height") String height, @c.b.c_2(a = "weight") String weight, @c.b.c_2(a = "chest") String chest, @c.b.c_2(a = "waist") String waist, @c.b.c_2(a = "hip") String hip);

    /**
     * This uses the same script and fields as updateUser, plus an image part, so the two field
     * lists must be kept in step.
     */
    @l
    @o(a = "update_user.php")
    c.b_2<m> updateUserMultipart(@t(a = "id") int id, @t(a = "name") String name, @t(a = "email") String email, @t(a = "password") String password, @t(a = "fb_id") String face_id, @t(a = "insta_id") String insta_id, @t(a = "username") String username, @t(a = "dob") String dob, @t(a = "gender") String gender, @t(a = "mobile") String mobile, @t(a = "access_token") String access_token, @q v.b_2 image,
                             @t(a = "height") String height, @t(a = "weight") String weight, @t(a = "chest") String chest, @t(a = "waist") String waist, @t(a = "hip") String hip);

    @f(a = "insert_chat.php")
    c.b_2<m> insertChat(@t(a = "chat_id") int chat_id,@t(a = "message_id") String message_id, @t(a = "from") String from, @t(a = "message") String message, @t(a = "seen") boolean seen, @t(a = "type") String type, @t(a = "status") boolean status);

    /**
     * The fixed header declares JSON, so transaction travels as one JSON body rather than as
     * separate named fields.
     */
    @k(a = "Content-Type: application/json")
    @o(a = "transaction.php")
    c.b_2<m> createTransaction(@c.b.a_2 m transaction);

    @e
    @o(a = "list_purchase.php")
    c.b_2<h> listPurchases(@c.b.c_2(a = "user_id") int user_id);

    @e
    @o(a = "list_expenses.php")
    c.b_2<h> listExpenses(@c.b.c_2(a = "user_id") int user_id);

    @l
    @o(a = "upload_image.php")
    c.b_2<m> uploadImage(@q v.b_2 image);

    @l
    @o(a = "upload_image.php")
    c.b_2<m> uploadImageNamed(@q v.b_2 image, @t(a = "file_name") String file_name);

    @l
    @o(a = "upload_audio.php")
    c.b_2<m> uploadAudio(@q v.b_2 file, @t(a = "file_name") String file_name);

    @e
    @o(a = "insert_user.php")
    c.b_2<m> insertUser(
            @c.b.c_2(a = "name") String name, @c.b.c_2(a = "email") String email, @c.b.c_2(a = "password") String password,
            @c.b.c_2(a = "fb_id") String face_id, @c.b.c_2(a = "insta_id") String insta_id,
            @c.b.c_2(a = "username") String username, @c.b.c_2(a = "dob") String dob, @c.b.c_2(a = "gender") String gender,
            @c.b.c_2(a = "mobile") String mobile, @c.b.c_2(a = "access_token") String access_token, @c.b.c_2(a = "profile_img") String profile_img,
            @c.b.c_2(a = "verify") int verify, @c.b.c_2(a = "fcm_id") String fcm_id, @c.b.c_2(a = "agent") String agent);

    @e
    @o(a = "logout.php")
    c.b_2<m> logout(@c.b.c_2(a = "user_id") int user_id);

    @e
    @o(a = "consultant_feedback.php")
    c.b_2<h> getConsultantFeedback(@c.b.c_2(a = "cons_id") int cons_id);

}
