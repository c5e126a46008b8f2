/*
 * Robolectric tests of the Chat screen from the user's side: opening it, how it lists messages,
 * sending text, sending pictures from the gallery or the Camera screen, recording voice notes by
 * holding the mic, and the permissions each of these asks for. Each test builds a chat with
 * newChat, opens it with an intent carrying chat_id, and drives its views. Messages are written to
 * and read from the Firebase node messages/<chatId>, and StubServer reports what reached the
 * server, so each send is checked in both places. Uploads and callbacks finish later, so the tests
 * poll with waitUntil and idle the main looper.
 */
package com.dalrotra.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotra.AppTest;
import com.dalrotra.Model.ChatListModel;
import com.dalrotra.Model.ChatMessageModel;
import com.dalrotra.Model.UserProfile;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;
import com.dalrotra.api.ChatApi;
import com.dalrotra.stubserver.StubServer;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.payumoney.sdkui.ui.activities.PayUmoneyActivity;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Opening a chat, its messages, sending text, pictures and voice notes. */
public class ChatTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A signed-in user buys package 1 on the PayUMoney screen (paid by this call), asks a query
     * (create_new_query.php) and fetches the chat list as Home does; returns the chat's id.
     */
    private static int newChat(String email) throws Exception {
        int userId = signedInUser("Chat User", email).get("id").getAsInt();
        new ChatApi().setPurchaseListener((status, type) -> { });
        new ChatApi().setStatusListener((status, type) -> { });
        Intent buy = new Intent(app(), PayUMoney.class).putExtra("creditId", 1).putExtra("amt", 100);
        PayUMoney pay = Robolectric.buildActivity(PayUMoney.class, buy).setup().get();
        waitUntil(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult flow = shadowOf(pay).getNextStartedActivityForResult();
        // The success flag is set after PayUMoney has queued the gateway but before the gateway
        // activity is created, so the result it records is a paid one.
        PayUmoneyFlowManager.setTestPaymentSucceeds(true);
        Activity payu = Robolectric.buildActivity(PayUmoneyActivity.class, flow.intent).create().get();
        // The gateway is only created; its recorded result code and intent are passed back to
        // PayUMoney as the activity result.
        shadowOf(pay).receiveResult(flow.intent, shadowOf(payu).getResultCode(), shadowOf(payu).getResultIntent());
        waitUntil(() -> StubServer.credits(userId) == 100);
        // A JSON array holding one object that maps "0" to an upload URL on the stub server. This
        // is the query picture the header is later expected to load at 1 pixel wide.
        String image = "[{\"0\":\"" + StubServer.url() + "/clients/app/api/uploads/consultant_1.png\"}]";
        JsonObject query = ApiClient.getApiService().createNewQuery(userId, "Wedding look", "What to wear?", image).execute().body();
        assertEquals("0", query.get("code").getAsString());
        ChatApi.fetchChatList(null, app(), null);
        // Waits for the chat and for its consultant's profile in Realm, since the tests read both.
        waitUntil(() -> chat() != null && Realm.getDefaultInstance().where(UserProfile.class)
                .equalTo("id", chat().getConsId()).findFirst() != null);
        return chat().getId();
    }

    /**
     * Takes the first ChatListModel in Realm as the test's chat.
     */
    private static ChatListModel chat() {
        return Realm.getDefaultInstance().where(ChatListModel.class).findFirst();
    }

    /** Opens the chat as a Home row does. */
    private static Chat open(int chatId) {
        Intent intent = new Intent(app(), Chat.class).putExtra("chat_id", chatId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(Chat.class, intent).setup().get();
    }

    /**
     * Writes the presence flag under consultant/<id>/online, the value the screen's status dot is
     * expected to follow.
     */
    private static void online(int consId, boolean online) {
        FirebaseDatabase.getInstance().getReference("consultant/" + consId + "/online").setValue(online);
    }

    /**
     * Returns the resource id the dot's background was created from, so tests can compare it with
     * R.drawable.online or R.drawable.offline.
     */
    private static int dot(Chat chat) {
        return shadowOf(chat.findViewById(R.id.consl_status).getBackground()).getCreatedFromResId();
    }

    /** The consultant's side writes a message under messages/<chatId>. */
    private static void write(int chatId, String from, String type, String message, long time, String length) {
        Map<String, Object> m = new HashMap<>();
        m.put("from", from);
        m.put("type", type);
        m.put("message", message);
        // time is epoch milliseconds chosen by the caller, so tests can place messages hours or
        // minutes in the past.
        m.put("time", time);
        m.put("status", true);
        m.put("seen", false);
        // Audio callers pass a length such as 00:07; for null the key is left out.
        if (length != null) m.put("length", length);
        FirebaseDatabase.getInstance().getReference("messages/" + chatId).push().setValue(m);
    }

    /** What the tree holds under messages/<chatId>, by key. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> stored(int chatId) {
        // A one-element array lets the anonymous listener hand the snapshot value back, since it
        // can only capture effectively final locals.
        Object[] value = new Object[1];
        ValueEventListener read = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("messages/" + chatId);
        // The listener is removed right after it is added. Data is read only if onDataChange runs
        // inside addValueEventListener; if it does not, value[0] stays null and the method returns
        // an empty map.
        ref.addValueEventListener(read);
        ref.removeEventListener(read);
        // Keys are push ids, and each value is the field map of one message.
        return value[0] == null ? new HashMap<>() : (Map<String, Map<String, Object>>) value[0];
    }

    /** The list row at this position, scrolled into view. */
    private static View row(Chat chat, int position) {
        RecyclerView list = chat.findViewById(R.id.chat_recycle);
        // Scrolling, then idling 50 ms, lets the list lay out and bind that holder before it is
        // looked up.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int rows(Chat chat) {
        return ((RecyclerView) chat.findViewById(R.id.chat_recycle)).getAdapter().getItemCount();
    }

    private static ChatMessageModel last(Chat chat) {
        // The last model is the most recent one, including a picture that is still uploading with
        // status false.
        return (ChatMessageModel) chat.messages.get(chat.messages.size() - 1);
    }

    private static int status(String url) throws Exception {
        // Returns the HTTP status of the uploaded file's URL; 200 shows the stub server holds the
        // file.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    private static File jpeg(String name) throws Exception {
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 16x16 JPEG at quality 90 into the cache dir, for a gallery pick to
            // return.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void touch(View mic, int action, float x) {
        // Dispatches a single touch event at (x, 10) with its down and event times set to now. A
        // negative x models a slide to the left.
        mic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    /** Allows the permission the screen asked for last, as the user's answer does; returns its name. */
    private static String allowAsked(Chat screen) {
        // Grants the last requested set and reports a single GRANTED entry to the screen, so it
        // assumes one permission per request. It returns that request's first name.
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        return ask.requestedPermissions[0];
    }

    /**
     * Opening must store the chat id in UserPrefs, reset the unread count from 3 to 0, make the
     * dot follow the online flag, and load both pictures. all_chats must finish the screen and
     * clear the stored id. After destroy, neither presence nor new messages may change the screen.
     */
    @Test
    public void openingAChatShowsItsPicturesAndPresenceAndClearsItsUnreadCount() throws Exception {
        int chatId = newChat("open@chat.example");
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        chat().setNotificationCount(3);
        realm.commitTransaction();
        int consId = chat().getConsId();
        online(consId, true);

        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class,
                new Intent(app(), Chat.class).putExtra("chat_id", chatId)).setup();
        Chat screen = controller.get();
        assertEquals(chatId, UserPrefs.getInstance(app()).getChatId());
        assertEquals(0, chat().getNotificationCount());
        assertEquals(R.drawable.online, dot(screen));
        online(consId, false);
        assertEquals(R.drawable.offline, dot(screen));
        // Both pictures come from the server: its 1x1 image replaces the 48px placeholder.
        ImageView header = screen.findViewById(R.id.chat_image), consultant = screen.findViewById(R.id.stylist_image);
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return header.getDrawable().getIntrinsicWidth() == 1 && consultant.getDrawable().getIntrinsicWidth() == 1;
        });

        screen.findViewById(R.id.all_chats).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, UserPrefs.getInstance(app()).getChatId());
        // The closed screen hears no more of the chat or of the consultant.
        controller.pause().stop().destroy();
        online(consId, true);
        write(chatId, "consultant", "text", "Still there?", System.currentTimeMillis(), null);
        // After destroy the dot stays offline and the list keeps its single header row, though
        // both presence and messages changed.
        assertEquals(R.drawable.offline, dot(screen));
        assertEquals(1, rows(screen));
    }

    /**
     * Six messages, one of each type from each side, written from 3 hr to 10 min ago, must show
     * after the query header in the order written, each with its relative time. A message written
     * while the screen is open must appear at the end as just now.
     */
    @Test
    public void everyMessageShowsInOrderWithItsTimeAndANewOneAppearsWhileOpen() throws Exception {
        int chatId = newChat("messages@chat.example");
        long now = System.currentTimeMillis();
        String upload = StubServer.url() + "/clients/app/api/uploads/consultant_2.png";
        // 3 * 3600_000 ms is three hours, shown as "3 hr ago"; 40 * 60_000 ms is forty minutes,
        // shown as "40 min ago".
        write(chatId, "user", "text", "Hi, a wedding in May", now - 3 * 3600_000L, null);
        write(chatId, "consultant", "text", "Happy to help", now - 2 * 3600_000L, null);
        write(chatId, "user", "image", upload, now - 40 * 60_000L, null);
        write(chatId, "consultant", "image", upload, now - 30 * 60_000L, null);
        write(chatId, "user", "audio", upload, now - 20 * 60_000L, "00:07");
        write(chatId, "consultant", "audio", upload, now - 10 * 60_000L, "00:12");

        Chat screen = open(chatId);
        // 7 rows: the query header at position 0 plus the six messages.
        assertEquals(7, rows(screen));
        assertEquals("Wedding look", text(row(screen, 0), R.id.query_title));
        // User rows use send_message and send_time. Consultant text rows use receiver_message and
        // chat_time, and consultant picture rows use time. Audio rows from both sides use
        // send_time.
        assertEquals("Hi, a wedding in May", text(row(screen, 1), R.id.send_message));
        assertEquals("3 hr ago", text(row(screen, 1), R.id.send_time));
        assertEquals("Happy to help", text(row(screen, 2), R.id.receiver_message));
        assertEquals("2 hr ago", text(row(screen, 2), R.id.chat_time));
        assertEquals("40 min ago", text(row(screen, 3), R.id.send_time));
        assertTrue(row(screen, 3).findViewById(R.id.user_image) != null);
        assertEquals("30 min ago", text(row(screen, 4), R.id.time));
        assertTrue(row(screen, 4).findViewById(R.id.consultant_image) != null);
        assertEquals("00:07", text(row(screen, 5), R.id.audio_length));
        assertEquals("20 min ago", text(row(screen, 5), R.id.send_time));
        assertEquals("00:12", text(row(screen, 6), R.id.audio_length));
        assertEquals("10 min ago", text(row(screen, 6), R.id.send_time));

        write(chatId, "consultant", "text", "Navy suits you", System.currentTimeMillis(), null);
        assertEquals(8, rows(screen));
        assertEquals("Navy suits you", text(row(screen, 7), R.id.receiver_message));
        assertEquals("just now", text(row(screen, 7), R.id.chat_time));
    }

    /**
     * Sending with an empty input writes nothing. The send button and the Enter key must each send
     * and clear the input. Each message must reach the tree with from user and status true, reach
     * the server as a user text, and show as a row.
     */
    @Test
    public void sendingTextPushesItToTheTreeAndTheServerAndShowsIt() throws Exception {
        int chatId = newChat("text@chat.example");
        Chat screen = open(chatId);
        EditText input = screen.findViewById(R.id.message);

        screen.findViewById(R.id.send_message).performClick();
        assertTrue(stored(chatId).isEmpty());

        input.setText("Is navy fine?");
        screen.findViewById(R.id.send_message).performClick();
        assertEquals("", input.getText().toString());
        input.setText("And brown shoes?");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("", input.getText().toString());

        Map<String, Map<String, Object>> tree = stored(chatId);
        assertEquals(2, tree.size());
        waitUntil(() -> StubServer.messages(chatId).size() == 2);
        for (StubServer.Message sent : StubServer.messages(chatId)) {
            // The server's id for a message is its push key in the tree, which pairs each server
            // copy with its tree entry.
            Map<String, Object> m = tree.get(sent.id);
            assertEquals(sent.message, m.get("message"));
            assertEquals("user", m.get("from"));
            assertEquals("user", sent.from);
            assertEquals("text", sent.type);
            assertEquals(true, m.get("status"));
        }
        assertEquals(3, rows(screen));
        assertEquals("Is navy fine?", text(row(screen, 1), R.id.send_message));
        assertEquals("And brown shoes?", text(row(screen, 2), R.id.send_message));
        assertEquals("just now", text(row(screen, 2), R.id.send_time));
    }

    /**
     * A gallery pick must add an image row at once with status false. Back is refused with a
     * snackbar while the picture uploads. Once status turns true, the message is an Image_<chatId>
     * URL that returns 200. A picture from the Camera screen must do the same and reach the server
     * as an image with status true. Back then finishes the screen.
     */
    @Test
    public void aPictureFromTheGalleryOrTheCameraUploadsUnderItsNameAndBackWaitsForIt() throws Exception {
        int chatId = newChat("picture@chat.example");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Chat screen = open(chatId);

        screen.findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg("look.jpg"))));
        ChatMessageModel picture = last(screen);
        assertEquals("image", picture.getType());
        assertFalse(picture.isStatus());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.wait_image_is_uploading), snackbar(screen));
        waitUntil(() -> last(screen).isStatus());
        // For chat 42, the URL must begin with uploadUrl() followed by Image_42.
        assertTrue(last(screen).getMessage().startsWith(AppUtilities.uploadUrl() + "Image_" + chatId));
        assertEquals(200, status(last(screen).getMessage()));

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        screen.findViewById(R.id.camera).performClick();
        Camera camera = Robolectric.buildActivity(Camera.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        camera.findViewById(R.id.record_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.isFinishing());
        // 3 rows: the header, the gallery picture and the camera picture.
        assertEquals(3, rows(screen));
        waitUntil(() -> last(screen).isStatus());
        assertEquals(200, status(last(screen).getMessage()));
        List<StubServer.Message> sent = StubServer.messages(chatId);
        // Two messages reached the server, the gallery one first, so index 1 is the camera
        // picture.
        assertEquals(2, sent.size());
        assertEquals("image", sent.get(1).type);
        assertEquals("true", sent.get(1).status);
        assertEquals(last(screen).getMessage(), sent.get(1).message);

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /**
     * The picked file does not exist, so its row must show, then the failed_to_upload snackbar
     * must appear and the row be removed. Nothing reaches the tree, and with nothing pending, back
     * finishes the screen.
     */
    @Test
    public void aFailedUploadRemovesThePictureAndSaysSo() throws Exception {
        int chatId = newChat("failed@chat.example");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Chat screen = open(chatId);
        screen.findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "gone.jpg"))));
        // 2 rows, the header plus the pending picture, before the upload fails.
        assertEquals(2, rows(screen));
        waitUntil(() -> screen.getString(R.string.failed_to_upload).equals(snackbar(screen)));
        assertEquals(1, rows(screen));
        assertTrue(stored(chatId).isEmpty());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void holdingTheMicRecordsAndReleasingSendsTheVoiceNoteWithItsLength() throws Exception {
        int chatId = newChat("voice@chat.example");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Chat screen = open(chatId);
        View mic = screen.findViewById(R.id.audio);
        // Clicked once before any touch; the recording itself is checked to start on the
        // touch-down below.
        mic.performClick();

        touch(mic, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.record_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bottom_view).getVisibility());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(screen.recorder).getState());
        // The shadow recorder writes no audio, so the test puts a few bytes at its output path to
        // give the upload a file to send.
        try (FileOutputStream out = new FileOutputStream(shadowOf(screen.recorder).getOutputPath())) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x01, 0x7F, (byte) 0xFC});
        }
        // Advancing the main looper 7 s drives the screen's timer, which the wait then expects to
        // read 00:07.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        waitUntil(() -> text(screen, R.id.recording_time_text).equals("00:07"));

        touch(mic, MotionEvent.ACTION_UP, 10);
        assertEquals(View.GONE, screen.findViewById(R.id.record_panel).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_view).getVisibility());
        ChatMessageModel note = last(screen);
        assertEquals("audio", note.getType());
        assertEquals("00:07", note.getLength());
        waitUntil(() -> last(screen).isStatus());
        assertTrue(note.getMessage().startsWith(AppUtilities.uploadUrl() + "Audio_" + chatId));
        assertEquals(200, status(last(screen).getMessage()));
        assertEquals("00:07", text(row(screen, 1), R.id.audio_length));
        assertEquals("audio", StubServer.messages(chatId).get(0).type);
    }

    /**
     * Sliding 200 px left while recording must hide the panel and reset the timer to 00:00. A
     * press released with no time between must leave only the header row and an empty tree. If the
     * recorder's stop throws, the release must still hide the panel and null the recorder.
     */
    @Test
    public void slidingLeftOrAShortPressSendsNoVoiceNote() throws Exception {
        int chatId = newChat("cancel@chat.example");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Chat screen = open(chatId);
        View mic = screen.findViewById(R.id.audio);
        mic.performClick();

        touch(mic, MotionEvent.ACTION_DOWN, 10);
        // The output file exists but is empty when the recording is cancelled.
        new FileOutputStream(shadowOf(screen.recorder).getOutputPath()).close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil(() -> text(screen, R.id.recording_time_text).equals("00:03"));
        touch(mic, MotionEvent.ACTION_MOVE, -200);
        assertEquals(View.GONE, screen.findViewById(R.id.record_panel).getVisibility());
        assertEquals("00:00", text(screen, R.id.recording_time_text));
        touch(mic, MotionEvent.ACTION_UP, -200);

        touch(mic, MotionEvent.ACTION_DOWN, 10);
        new FileOutputStream(shadowOf(screen.recorder).getOutputPath()).close();
        touch(mic, MotionEvent.ACTION_UP, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(screen));
        assertTrue(stored(chatId).isEmpty());

        touch(mic, MotionEvent.ACTION_DOWN, 10);
        screen.recorder = new MediaRecorder() { // a device's recorder that captured no audio
            @Override
            public void stop() {
                throw new RuntimeException("stop failed");
            }
        };
        // MediaRecorder.stop throws RuntimeException when it captured no valid audio; the release
        // must survive that and still drop the recorder.
        touch(mic, MotionEvent.ACTION_UP, 10);
        assertEquals(View.GONE, screen.findViewById(R.id.record_panel).getVisibility());
        assertEquals(null, screen.recorder);
    }

    /**
     * With no permissions granted, the gallery must ask for write storage, then read storage, one
     * request at a time before the picker opens. The camera must ask for CAMERA before the Camera
     * screen starts. The mic must ask for RECORD_AUDIO on touch-down without creating a recorder,
     * and record only on the next touch-down.
     */
    @Test
    public void galleryCameraAndMicEachAskForTheirPermissionsOneByOneFirst() throws Exception {
        int chatId = newChat("permissions@chat.example");
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Chat screen = open(chatId);

        screen.findViewById(R.id.gallery).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, allowAsked(screen));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, allowAsked(screen));
        assertEquals(Intent.ACTION_PICK, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());

        screen.findViewById(R.id.camera).performClick();
        assertEquals(Manifest.permission.CAMERA, allowAsked(screen));
        assertEquals(Camera.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        View mic = screen.findViewById(R.id.audio);
        mic.performClick();
        touch(mic, MotionEvent.ACTION_DOWN, 10);
        // No recorder yet, since the permission has not been granted at this point.
        assertEquals(null, screen.recorder);
        assertEquals(Manifest.permission.RECORD_AUDIO, allowAsked(screen));
        touch(mic, MotionEvent.ACTION_DOWN, 10);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(screen.recorder).getState());
        touch(mic, MotionEvent.ACTION_UP, 10);
        // The release right after recording starts sends nothing to the tree.
        assertTrue(stored(chatId).isEmpty());
    }
}
