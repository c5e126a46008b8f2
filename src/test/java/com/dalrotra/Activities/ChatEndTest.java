/*
 * Robolectric tests of a chat once it is open: the consultant ending it and the user's rating,
 * consultant pictures and their download, voice-note playback, the consultant profile screen, push
 * notifications and token refresh. Each test starts from newChat, which signs a user in, pays for
 * a package through the PayUMoney screen and its gateway activity, creates a query on the stub
 * server and waits until the chat and a UserProfile reach Realm. Consultant messages are written
 * straight into the Firebase node messages/<chatId>. The row helper lays out the list so that its
 * view holders exist before their views are checked. The screens react asynchronously, so the
 * tests poll with the inherited waitUntil and idle the main looper.
 */
package com.dalrotra.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrotra.AppTest;
import com.dalrotra.Firebase.Token;
import com.dalrotra.Helper.DownloadService;
import com.dalrotra.Model.ChatListModel;
import com.dalrotra.Model.UserProfile;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.AudioPlayer;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ApiClient;
import com.dalrotra.api.ChatApi;
import com.dalrotra.stubserver.StubServer;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.payumoney.sdkui.ui.activities.PayUmoneyActivity;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The chat the consultant ends, pictures, voice notes, the consultant's profile, notifications. */
public class ChatEndTest extends AppTest {

    /**
     * The Robolectric application that every helper and test uses as the Context for intents,
     * resources and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A signed-in user buys package 1 on the PayUMoney screen and asks a query; its chat is in Realm as Home has it. */
    private int newChat(String email) throws Exception {
        // The user id from the sign-in reply; the test later polls the stub server's credits with
        // it and finds the chat row in Realm by it.
        int userId = signedInUser("Tess", email).get("id").getAsInt();
        // Set before the gateway activity is built, so the gateway's recorded result is a
        // successful payment.
        PayUmoneyFlowManager.setTestPaymentSucceeds(true);
        new ChatApi().setPurchaseListener((status, type) -> { }); // as Wallet's purchases tab, under the package list
        PayUMoney pay = Robolectric.buildActivity(PayUMoney.class,
                new Intent(app, PayUMoney.class).putExtra("creditId", 1).putExtra("amt", 100)).setup().get();
        // PayUMoney starts the gateway for a result asynchronously, so the test polls until that
        // request is queued and only then takes it.
        waitUntil(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult flow = shadowOf(pay).getNextStartedActivityForResult();
        // The gateway activity is only created. Its recorded result code and intent are then
        // handed back to PayUMoney as the activity result.
        Activity gateway = Robolectric.buildActivity(PayUmoneyActivity.class, flow.intent).create().get();
        shadowOf(pay).receiveResult(flow.intent, shadowOf(gateway).getResultCode(), shadowOf(gateway).getResultIntent());
        // Waits until the server side has recorded the purchase of 100 credits, the amt extra,
        // before the query is created.
        waitUntil(() -> StubServer.credits(userId) == 100);
        // The test takes code "0" in the JSON reply as success. The last argument is an empty JSON
        // array, so the query carries no pictures.
        assertEquals("0", ApiClient.getApiService().createNewQuery(userId, "Which jacket?", "For a wedding", "[]")
                .execute().body().get("code").getAsString());
        new ChatApi().setStatusListener((status, message) -> { });
        // The chat list lands in Realm asynchronously, so the wait below polls until both this
        // user's chat and a consultant profile are stored.
        ChatApi.fetchChatList(null, app, null);
        Realm realm = Realm.getDefaultInstance();
        waitUntil(() -> realm.where(ChatListModel.class).equalTo("userId", userId).findFirst() != null
                && realm.where(UserProfile.class).findFirst() != null);
        // Returns the Realm chat id, which the Firebase paths and the chat_id extras below use.
        return realm.where(ChatListModel.class).equalTo("userId", userId).findFirst().getId();
    }

    /** Opens the chat as Home's row does. */
    private Chat open(int chatId) {
        // setup runs the lifecycle through resume and visible, so the screen is already listening
        // when the test writes to Firebase.
        return Robolectric.buildActivity(Chat.class, new Intent(app, Chat.class).putExtra("chat_id", chatId)).setup().get();
    }

    /** The consultant's side pushes a message into the chat's node. */
    private static void consultantSends(int chatId, String type, String message, String length) {
        // Builds the fields of one consultant message. Callers pass a length such as 00:01 for
        // audio and null for pictures. ServerValue.TIMESTAMP makes the database fill in its own
        // time.
        Map<String, Object> m = new HashMap<>();
        m.put("from", "consultant");
        m.put("type", type);
        m.put("message", message);
        m.put("length", length);
        m.put("seen", false);
        m.put("status", true);
        m.put("time", ServerValue.TIMESTAMP);
        // push makes a new child key, so each call adds a message instead of replacing the last
        // one.
        FirebaseDatabase.getInstance().getReference("messages/" + chatId).push().setValue(m);
    }

    /** The chat list's row at this position, laid out. */
    private static RecyclerView.ViewHolder row(Chat chat, int position) {
        // Idling first lets pending Firebase callbacks reach the adapter before the rows are
        // bound.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = chat.findViewById(R.id.chat_recycle);
        // An exact 1080x20000 measure and layout makes the list bind its rows. Without a layout,
        // findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private boolean shows(ImageView view, int drawable) {
        // Drawables loaded from the same resource share one constant state, so the comparison
        // tells which icon the view shows without comparing bitmaps.
        return view.getDrawable().getConstantState() == app.getResources().getDrawable(drawable).getConstantState();
    }

    /**
     * The chat is ended on the server and in Firebase. The test expects the input and bottom bar
     * to be hidden and an empty submit to be refused with a snackbar. A rated submission must then
     * show in the feedback row, be stored on the server, and still show after the chat is
     * reopened.
     */
    @Test
    public void consultantEndsChatAndUserLeavesFeedback() throws Exception {
        int chatId = newChat("end6@example.com");
        Chat chat = open(chatId);
        StubServer.endChat(chatId);
        // The visibility checks follow this write with no wait, so the open screen is expected to
        // react to the status change at once.
        FirebaseDatabase.getInstance().getReference("messages/" + chatId + "/status").setValue(0);
        assertEquals(View.GONE, chat.findViewById(R.id.message).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.bottom_view).getVisibility());

        // Position 0 holds the query header, so row 1 is the first row after it, here the row with
        // the feedback button.
        row(chat, 1).itemView.findViewById(R.id.feedback).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View form = popup.getContentView();
        // With no rating and no comment set, the popup must stay open and the enter_chat_feedback
        // snackbar must show.
        form.findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.enter_chat_feedback), snackbar(chat));

        ((RatingBar) form.findViewById(R.id.simpleRatingBar)).setRating(4);
        ((EditText) form.findViewById(R.id.comment)).setText("Very helpful");
        form.findViewById(R.id.submit).performClick();
        // Submission goes through the server, so the test waits until the popup closes before it
        // reads the row.
        waitUntil(() -> !popup.isShowing());
        View feedbackRow = row(chat, 1).itemView;
        assertEquals("Very helpful", text(feedbackRow, R.id.feedback_text));
        assertEquals(4f, ((RatingBar) feedbackRow.findViewById(R.id.rating)).getRating(), 0f);
        assertEquals(app.getString(R.string.feedback_submitted), snackbar(chat));
        // Reads the stored rating back from the chat list endpoint. Entry 0 is this new user's
        // only chat.
        JsonObject stored = ApiClient.getApiService().getChatList(StubServer.userId("end6@example.com")).execute()
                .body().get(0).getAsJsonObject();
        assertEquals("Very helpful", stored.get("feedback").getAsString());
        assertEquals(4f, stored.get("rating").getAsFloat(), 0f);

        // A fresh screen has to rebuild the ended state and the feedback from stored data, not
        // from the first screen's memory.
        Chat again = open(chatId);
        assertEquals(View.GONE, again.findViewById(R.id.message).getVisibility());
        assertEquals("Very helpful", text(row(again, 1).itemView, R.id.feedback_text));
    }

    /**
     * The test expects a consultant picture to open SingleImage with the server's 1x1 image. The
     * download button must run DownloadService and save the file under DalroTra/Image. A different
     * copy on disk is then what SingleImage shows.
     */
    @Test
    public void consultantPictureOpensFullScreenAndDownloadsToDisk() throws Exception {
        int chatId = newChat("pic7@example.com");
        Chat chat = open(chatId);
        String url = AppUtilities.uploadUrl() + "consultant_1.png";
        consultantSends(chatId, "image", url, null);
        View row = row(chat, 1).itemView;
        row.findViewById(R.id.consultant_image).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleImage.class.getName(), view.getComponent().getClassName());
        ImageView full = Robolectric.buildActivity(SingleImage.class, view).setup().get().findViewById(R.id.imageView);
        // The stub serves consultant_1.png at 1 pixel wide, so a width of 1 shows the server image
        // has replaced any placeholder.
        waitUntil(() -> full.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 1);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(View.VISIBLE, row.findViewById(R.id.download).getVisibility());
        row.findViewById(R.id.download).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.download_progress).getVisibility());
        // Robolectric does not run a started IntentService by itself, so the queued intent is
        // handled by hand. The idle that follows delivers the result to the row.
        Robolectric.buildIntentService(DownloadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row.findViewById(R.id.download_progress).getVisibility());
        File saved = new File(Environment.getExternalStorageDirectory(), "DalroTra/Image/consultant_1.png");
        assertTrue(saved.length() > 0);

        try (FileOutputStream out = new FileOutputStream(saved)) { // a copy on disk that differs from the server's
            // Writes a 2x2 PNG over the saved file, so a width of 2 below can only come from the
            // disk copy.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same intent reopens SingleImage, and a width of 2 shows the screen prefers the saved
        // file over the URL.
        ImageView fromDisk = Robolectric.buildActivity(SingleImage.class, view).setup().get().findViewById(R.id.imageView);
        assertEquals(2, ((BitmapDrawable) fromDisk.getDrawable()).getBitmap().getWidth());
    }

    /**
     * The URL points to a file the stub does not have. The download must still hide its progress
     * and leave no file behind.
     */
    @Test
    public void aMissingPictureStillStopsTheSpinnerAndSavesNothing() throws Exception {
        int chatId = newChat("pic7b@example.com");
        Chat chat = open(chatId);
        consultantSends(chatId, "image", AppUtilities.uploadUrl() + "gone.png", null);
        View row = row(chat, 1).itemView;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        row.findViewById(R.id.download).performClick();
        Robolectric.buildIntentService(DownloadService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row.findViewById(R.id.download_progress).getVisibility());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "DalroTra/Image/gone.png").exists());
    }

    /**
     * Plays a 00:01 voice note. The test expects the pause icon while it plays, progress rising,
     * then the play icon with progress 0 once it ends. A source set up to throw IOException must
     * show the error_audio_play snackbar.
     */
    @Test
    public void voiceNotePlaysWithPauseIconAndProgress() throws Exception {
        int chatId = newChat("voice8@example.com");
        Chat chat = open(chatId);
        consultantSends(chatId, "audio", AppUtilities.uploadUrl() + "note.aac", "00:01");
        View row = row(chat, 1).itemView;
        ImageView play = row.findViewById(R.id.play_pause);
        SeekBar progress = row.findViewById(R.id.audio_seekbar);
        assertEquals("00:01", text(row, R.id.audio_length));
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(play, R.drawable.audio_pause));
        assertEquals(1000, progress.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The bar's max is 1000 here, so at least 400 after 500 ms allows 100 units of lag.
        assertTrue(progress.getProgress() >= 400);
        // 500 + 600 = 1100 ms passes the 1000 ms mark, so playback has ended and the row should be
        // reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shows(play, R.drawable.audio_play));
        assertEquals(0, progress.getProgress());
        assertEquals("00:01", text(row, R.id.audio_length));

        String unreadable = AppUtilities.uploadUrl() + "unreadable.aac";
        // The failure is registered for that exact data source before the message arrives, so
        // setting the player's source to this URL throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreadable), new IOException("unreadable"));
        consultantSends(chatId, "audio", unreadable, "00:01");
        row(chat, 2).itemView.findViewById(R.id.play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_audio_play), snackbar(chat));
    }

    /**
     * Starting a second note must release the first player and reset the first row. The second
     * note fails 100 ms in, which must show the snackbar and put back its play icon. Afterwards no
     * task is left on the main looper.
     */
    @Test
    public void aSecondVoiceNoteStopsTheFirstAndABrokenOneSaysSo() throws Exception {
        String broken = AppUtilities.uploadUrl() + "broken.aac";
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every source reports 1000 ms and no preparation delay. Only the broken URL also gets
            // an error scheduled at offset 100 ms.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            if (source.equals(DataSource.toDataSource(broken))) info.scheduleErrorAtOffset(100, 1, 0);
            return info;
        });
        int chatId = newChat("voice8b@example.com");
        Chat chat = open(chatId);
        consultantSends(chatId, "audio", AppUtilities.uploadUrl() + "one.aac", "00:01");
        consultantSends(chatId, "audio", broken, "00:01");
        View first = row(chat, 1).itemView, second = row(chat, 2).itemView;
        first.findViewById(R.id.play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Keeps the player held by the AudioPlayer singleton, so the test can check that this same
        // object ends up released when the other row starts.
        MediaPlayer firstPlayer = AudioPlayer.getInstance().player;
        second.findViewById(R.id.play_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).getState()); // released
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(first.findViewById(R.id.play_pause), R.drawable.audio_play));
        assertEquals(0, ((SeekBar) first.findViewById(R.id.audio_seekbar)).getProgress());
        assertTrue(shows(second.findViewById(R.id.play_pause), R.drawable.audio_pause));
        // 200 ms carries the second note past its 100 ms error offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(app.getString(R.string.error_audio_play), snackbar(chat));
        assertTrue(shows(second.findViewById(R.id.play_pause), R.drawable.audio_play));
        // With nothing playing, no row's progress loop is left polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A next task time of zero means the main looper holds no pending task, so no row's
        // progress update keeps rescheduling itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Posts feedback for the chat and taps the consultant picture. The Consultant screen must show
     * the Realm profile's name, about text and 1x1 picture, and a feedback list as long as the
     * server's that includes the new entry. Started with no extras, the screen finishes. With no
     * profiles in Realm, the tap opens nothing.
     */
    @Test
    public void consultantProfileShowsAboutAndFeedback() throws Exception {
        int chatId = newChat("cons9@example.com");
        Chat chat = open(chatId);
        ApiClient.getApiService().insertFeedback(chatId, 5, "Loved the advice").execute();
        chat.findViewById(R.id.stylist_image).performClick();
        Consultant screen = Robolectric.buildActivity(Consultant.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // chatModel is the chat the screen loaded; its consultant id selects the profile the
        // screen should show.
        UserProfile consultant = Realm.getDefaultInstance().where(UserProfile.class).equalTo("id", chat.chatModel.getConsId()).findFirst();
        assertEquals(consultant.getName(), text(screen, R.id.name));
        ImageView picture = screen.findViewById(R.id.image);
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 1);
        assertEquals(consultant.getAbout(), text(screen, R.id.consultant_about));

        RecyclerView feedback = screen.findViewById(R.id.recycle);
        waitUntil(() -> feedback.getAdapter() != null);
        // The expected count comes from the same endpoint, so the test does not depend on how many
        // feedback entries the stub starts with.
        int rows = ApiClient.getApiService().getConsultantFeedback(consultant.getId()).execute().body().size();
        assertEquals(rows, feedback.getAdapter().getItemCount());
        feedback.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        feedback.layout(0, 0, 1080, 20000);
        // Only laid-out children are scanned; the tall layout above gives room for the rows, so
        // the new entry should be among them.
        boolean listed = false;
        for (int i = 0; i < feedback.getChildCount(); i++)
            listed |= text(feedback.getChildAt(i), R.id.feedback_text).equals("Loved the advice");
        assertTrue(listed);

        assertTrue(Robolectric.buildActivity(Consultant.class).setup().get().isFinishing()); // opened with no consultant
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(UserProfile.class).findAll().deleteAllFromRealm();
        realm.commitTransaction();
        Chat unknown = open(chatId);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        unknown.findViewById(R.id.stylist_image).performClick(); // a consultant this device has no record of
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Builds a chat push carrying the data keys used in these tests. profile_img is empty, and
     * status is given by the caller as "1" or "0".
     */
    private static RemoteMessage notice(int chatId, String status) {
        return new RemoteMessage.Builder("x").addData("head", "Asha replied").addData("description", "Try the navy one")
                .addData("channel", "chat").addData("chatId", String.valueOf(chatId)).addData("profile_img", "")
                .addData("status", status).build();
    }

    /** What the device reports as the top of the app's task. */
    private void onTop(Class<?> screen) {
        // Fakes the running-task list so that the device reports the given screen as the top
        // activity. Only that one task's topActivity is set.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, screen);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * With Home on top, a status "1" push must post a notification under the chat id and raise the
     * unread count to 1, and its tap intent must open that chat. Opening the chat clears the
     * count. A push while Chat is on top posts nothing and leaves the count at 0.
     */
    @Test
    public void notificationOpensItsChatAndCountsUnread() throws Exception {
        int chatId = newChat("note10@example.com");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        onTop(Home.class);
        Robolectric.setupService(com.dalrotra.Firebase.Notification.class).onMessageReceived(notice(chatId, "1"));
        Notification posted = shadowOf(manager).getNotification(chatId);
        assertNotNull(posted);
        assertEquals("Asha replied", posted.extras.getString(Notification.EXTRA_TITLE));
        Realm realm = Realm.getDefaultInstance();
        assertEquals(1, realm.where(ChatListModel.class).equalTo("id", chatId).findFirst().getNotificationCount());

        // getSavedIntent gives the intent inside the notification's PendingIntent, so the test can
        // start it as a tap would.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Chat.class.getName(), tap.getComponent().getClassName());
        Chat chat = Robolectric.buildActivity(Chat.class, tap).setup().get();
        assertEquals(chatId, chat.chatModel.getId());
        // Clears the posted notification so that the null check below can only see a new one.
        manager.cancelAll();
        onTop(Chat.class);
        Robolectric.setupService(com.dalrotra.Firebase.Notification.class).onMessageReceived(notice(chatId, "1"));
        assertNull(shadowOf(manager).getNotification(chatId));
        assertEquals(0, realm.where(ChatListModel.class).equalTo("id", chatId).findFirst().getNotificationCount());
    }

    /**
     * With no task list set, a status "0" push whose profile_img holds a picture URL must use the
     * 1x1 server image as its large icon, and an empty array must give the 48-pixel logo. When
     * Chat is on top but another chat is the open one, a status "1" push must still notify and
     * count.
     */
    @Test
    public void notificationWhenAppIsClosedOrAnotherChatIsOpen() throws Exception {
        int chatId = newChat("note10b@example.com");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Realm realm = Realm.getDefaultInstance();
        // Copies the notice's data and overrides profile_img with a JSON array of one object that
        // maps "0" to the picture URL.
        RemoteMessage withPicture = new RemoteMessage.Builder("x").setData(notice(chatId, "0").getData())
                .addData("profile_img", "[{\"0\":\"" + AppUtilities.uploadUrl() + "consultant_1.png\"}]").build();
        com.dalrotra.Firebase.Notification service = Robolectric.setupService(com.dalrotra.Firebase.Notification.class);
        service.onMessageReceived(withPicture);
        Notification posted = shadowOf(manager).getNotification(chatId);
        assertNotNull(posted);
        // A width of 1 shows the icon came from the server's image rather than from the logo.
        assertEquals(1, posted.getLargeIcon().loadDrawable(app).getIntrinsicWidth());
        // The next sender without a picture gets the app's logo.
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage.Builder("x").setData(withPicture.getData()).addData("profile_img", "[]").build());
        assertEquals(48, shadowOf(manager).getNotification(chatId).getLargeIcon().loadDrawable(app).getIntrinsicWidth());
        assertEquals(0, realm.where(ChatListModel.class).equalTo("id", chatId).findFirst().getNotificationCount());

        manager.cancelAll();
        onTop(Chat.class);
        // Opening a chat stores its id in UserPrefs. Storing a different id here models Chat being
        // on top with some other chat open.
        UserPrefs.getInstance(app).setChatId(chatId + 1000);
        Robolectric.setupService(com.dalrotra.Firebase.Notification.class).onMessageReceived(notice(chatId, "1"));
        assertNotNull(shadowOf(manager).getNotification(chatId));
        assertEquals(1, realm.where(ChatListModel.class).equalTo("id", chatId).findFirst().getNotificationCount());
    }

    /**
     * Registers a user, then opens each mailed link for that address. It refreshes the token so
     * that UserPrefs stores it, logs in, and waits until the server holds that same token as the
     * user's fcm id.
     */
    @Test
    public void refreshedTokenIsTheFcmIdOfTheNextLogin() throws Exception {
        String email = "token10@example.com";
        ApiClient.getApiService().insertUser("Tara", email, "secret12", "", "", "", "", "", "", "", "", 0, "", "android").execute();
        for (StubServer.Mail mail : StubServer.sentMails())
            if (mail.to.equals(email)) new URL(mail.link).openStream().close();
        // onTokenRefresh must copy the instance id's current token into UserPrefs, which the
        // assertion checks before login.
        Robolectric.setupService(Token.class).onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, UserPrefs.getInstance(app).getFcmid());

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("secret12");
        login.findViewById(R.id.login).performClick();
        // The server gets the stored token during login, so the test polls until the stub server
        // reports it for this email.
        waitUntil(() -> token.equals(StubServer.fcmId(email)));
    }
}
