/*
 * Stores chat data in a Firebase Realtime Database under three top-level nodes, "user",
 * "consultant" and "messages". Messages live at messages/<chat_id>/<key>. Every write made by
 * sendMessage, pushMessage and updateMessageStatus is also passed to ChatApi.sendMessage under the
 * same key, so the database and the backend share one message id. The signed-in user's id comes
 * from UserPrefs, and an id of 0 means no user. getInstance builds one shared instance from the
 * application context.
 */
package com.dalrotra.Firebase;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ChatApi;

import java.util.HashMap;
import java.util.Map;

public class ChatDatabase {
    /**
     * These references are resolved once, when the instance is built.
     */
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    DatabaseReference usersRef = database.getReference("user");
    DatabaseReference consultantsRef = database.getReference("consultant");
    DatabaseReference messagesRef = database.getReference("messages");
    Context context;
    private static ChatDatabase instance;

    public static ChatDatabase getInstance(Context context) {
        if (null == instance) {
            // The application context is kept so the long-lived shared instance does not hold on
            // to the caller's Activity.
            instance = new ChatDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public ChatDatabase(Context context) {
        this.context = context;
    }

    public DatabaseReference getCurrentUserRef() {
        // Id 0 means nobody is signed in, so callers must handle a null reference.
        if (UserPrefs.getInstance(context).getId() != 0) {
            return usersRef.child(String.valueOf(UserPrefs.getInstance(context).getId()));
        } else {
            return null;
        }
    }

    public DatabaseReference getConsultantRef(int consultantId) {
        return consultantsRef.child(String.valueOf(consultantId));
    }

    public DatabaseReference getMessagesRef(int chat_id) {
        return messagesRef.child(String.valueOf(chat_id));
    }

    /**
     * Writes one message from the "user" side into the chat's node. The "time" value is a server
     * placeholder that the database replaces with its own epoch milliseconds when it stores the
     * record.
     */
    public void sendMessage(int chat_id, String message, boolean seen, String type, boolean status) {
        Map<String, Object> messageData = new HashMap<>();
        messageData.put("message", message);
        messageData.put("from", "user");
        messageData.put("seen", seen);
        messageData.put("status", status);
        messageData.put("type", type);
        messageData.put("time", ServerValue.TIMESTAMP);
        // push() on the root only makes a unique, time-ordered key on the device and writes
        // nothing there. The key is then used as the child name under the chat.
        String generatedKey = messagesRef.push().getKey();
        AppUtilities.logDebug("Database", messageData);
        messagesRef.child(String.valueOf(chat_id)).child(generatedKey).setValue(messageData);
        // The backend gets the same generated key, so both stores can refer to this message by one
        // id.
        ChatApi.sendMessage(chat_id, generatedKey, message, "user", seen, type, status);
    }

    public void syncUserProfile(){
        Map<String, Object> details = new HashMap<>();
        details.put("id", UserPrefs.getInstance(context).getId());
        details.put("name", UserPrefs.getInstance(context).getName());
        details.put("fb_id", UserPrefs.getInstance(context).getFbId());
        details.put("insta_id", UserPrefs.getInstance(context).getInstaId());
        details.put("email", UserPrefs.getInstance(context).getEmail());
        details.put("dob", UserPrefs.getInstance(context).getDob());
        details.put("gender", UserPrefs.getInstance(context).getGender());
        details.put("mobile", UserPrefs.getInstance(context).getMobile());
        details.put("profile_img", UserPrefs.getInstance(context).getProfileImg());
        details.put("height", UserPrefs.getInstance(context).getHeight());
        details.put("weight", UserPrefs.getInstance(context).getWeight());
        details.put("chest", UserPrefs.getInstance(context).getChest());
        details.put("waist", UserPrefs.getInstance(context).getWaist());
        details.put("hip", UserPrefs.getInstance(context).getHip());
        Map<String, Object> current_user_details = new HashMap<>();
        // The map has one entry keyed by the user id, so updateChildren writes the details map as
        // the whole content of user/<id>.
        current_user_details.put(String.valueOf(UserPrefs.getInstance(context).getId()), details);
        usersRef.updateChildren(current_user_details);
    }

    public void deleteMessage(int chat_id, String messageId) {
        // Only the database copy is removed; no ChatApi call is made here.
        messagesRef.child(String.valueOf(chat_id)).child(messageId).removeValue();
    }

    public void updateMessageStatus(int chat_id, String messageId, boolean status) {
        messagesRef.child(String.valueOf(chat_id))
                .child(messageId).child("status").setValue(status);
        // The backend is told about the change through the same sendMessage call, with the same
        // message id, empty text and type, seen set to false, and the new status.
        ChatApi.sendMessage(chat_id, messageId, "", "user",
                false, "", status);
    }

    public void setOffline() {
        if (UserPrefs.getInstance(context).getId() != 0) {
            usersRef.child(String.valueOf(UserPrefs.getInstance(context).getId())).child("online").setValue(false);
        }
    }

    public void setOnline() {
        if (UserPrefs.getInstance(context).getId() != 0) {
            usersRef.child(String.valueOf(UserPrefs.getInstance(context).getId())).child("online").setValue(true);
        }
    }

    /**
     * Does the same as sendMessage, adds a "length" field, and returns the generated key so the
     * caller can later pass it to updateMessageStatus or deleteMessage.
     */
    public String pushMessage(int chat_id, String message, boolean seen, String type, String messageLength,
                              boolean status) {
        Map<String, Object> messageData = new HashMap<>();
        messageData.put("message", message);
        messageData.put("from", "user");
        messageData.put("seen", seen);
        messageData.put("status", status);
        messageData.put("type", type);
        messageData.put("length", messageLength);
        messageData.put("time", ServerValue.TIMESTAMP);
        String generatedKey = messagesRef.push().getKey();
        messagesRef.child(String.valueOf(chat_id)).child(generatedKey).setValue(messageData);
        ChatApi.sendMessage(chat_id, generatedKey, message, "user", seen, type, status);
        return generatedKey;
    }
}
