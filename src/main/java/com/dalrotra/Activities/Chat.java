/*
 * Shows one chat conversation. It loads the chat and its consultant from Realm using the chat_id
 * extra, streams the chat's messages from Firebase into a list shared with ChatAdapter, and sends
 * text, photos and press-and-hold voice notes. Photos and voice notes are first pushed as pending
 * messages. Their keys stay in uploadingKeys until the upload callback either marks them sent or
 * deletes them, and back navigation waits while any keys remain. Camera, gallery and microphone
 * actions each ask for one missing permission at a time and run again from
 * onRequestPermissionsResult until every permission is granted. A Timer drives the recording
 * clock, and stopAudioRecording resets the recorder, the panel and the clock.
 */
package com.dalrotra.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adevole.customresources.CustomEditText;
import com.adevole.customresources.CustomTextView;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.dalrotra.Firebase.ChatDatabase;
import com.dalrotra.Helper.ViewHelper;
import com.dalrotra.Model.ChatListModel;
import com.dalrotra.Model.ChatMessageModel;
import com.dalrotra.Model.UserProfile;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.AudioPlayer;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ChatApi;
import com.dalrotra.chat.ChatAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class Chat extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, Camera.PhotoSavedListener {

    private CircleImageView chatImage;

    private CircleImageView stylistImage;

    /*RecyclerView*/
    private RecyclerView chatRecycler;

    private CustomEditText messageInput;
    private View messageLine;
    private View bottomView;

    ImageView audioButton;

    LinearLayout slideTextLayout;

    /**
     * The Realm record of the open chat. It is found by id in initViews, and nearly every action
     * reads its id, consultant id, status or feedback flag.
     */
    ChatListModel chatModel;

    /**
     * The consultant's local profile, looked up by the chat's consultant id. It is null when Realm
     * has no such record, which is why onCreate and the stylist-image click check it.
     */
    UserProfile consultant;

    private View statusView;

    DatabaseReference chatRef;

    // Held so that onDestroy can stop them.
    ChildEventListener messageListener;
    ValueEventListener statusListener;

    ChatAdapter messageAdapter;

    /**
     * Backing list for ChatAdapter, shared by reference. Index 0 always holds chatModel as a
     * header entry, and Firebase messages follow in arrival order. Every change here must be
     * followed by notifyDataSetChanged.
     */
    List<Object> messages = new ArrayList<>();

    RelativeLayout rootLayout;

    /**
     * Read only by the CAMERA_REQUEST branch of onActivityResult. It starts empty and nothing in
     * this class assigns it.
     */
    private String capturedImagePath = "";

    /**
     * Keys of image or audio messages already pushed to Firebase whose upload has not reported
     * back yet. While the list is non-empty, onBackPressed refuses to leave.
     */
    List<String> uploadingKeys = new ArrayList<>();

    /**
     * Request codes only need to be distinct, so that onActivityResult and
     * onRequestPermissionsResult can tell the flows apart.
     */
    private static final int CAMERA_REQUEST = 1122;
    private static final int GALLERY_REQUEST = 4455;

    private static final int CAMERA_PERMISSION = 2233;
    private static final int GALLERY_PERMISSION = 3344;
    private static final int MEDIA_PERMISSION = 33344;
    private static final int RECORD_PERMISSION = 200;

    private CustomTextView recordingTimeView;
    private View recordPanel;

    /**
     * Uptime, in milliseconds, when the current recording began. RecordingTimerTask subtracts it
     * from SystemClock.uptimeMillis to get the elapsed time.
     */
    private long recordStartTime = 0;
    private Timer recordTimer;
    /**
     * The timer task recomputes these three values each tick. The total is previousMillis plus the
     * elapsed time of the current session.
     */
    long currentSessionMillis = 0;
    long previousMillis = 0;
    long totalRecordMillis = 0;

    /**
     * Path of the latest recording. Empty until the first recording starts, and onTouch checks
     * that the file exists before uploading.
     */
    String audioFilePath = "";

    /**
     * -1 means no slide gesture is in progress. Otherwise it holds the absolute x where sliding
     * toward the cancel text was first detected.
     */
    private float slideStartX = -1;
    /**
     * Leftward distance, in pixels, the finger must travel to cancel a recording. It starts at
     * 80dp and is recalculated from the panel layout when a slide begins.
     */
    private float slideThreshold = AppUtilities.dpToPx(80.0F);

    MediaRecorder recorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before the code below, because it assigns chatModel and consultant.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initViews();
        createMediaFolders();
        // The chat's image field holds a JSON array of objects whose "0" key is an image URL. Only
        // the first entry is shown, for example `[{"0": url}]` loads url into chatImage.
        if (!chatModel.getImage().isEmpty()) {
            JsonArray chatImagesArray = new JsonParser().parse(chatModel.getImage()).getAsJsonArray();
            if (!chatImagesArray.isEmpty()) {
                String imageUrl = chatImagesArray.get(0).getAsJsonObject().get("0").getAsString();
                Picasso.with(getApplicationContext()).load(imageUrl).placeholder(R.drawable.user).into(chatImage);
            }
        }

        // A feedback value of 1 means the chat is finished, so the input area is hidden from the
        // start.
        if (chatModel.getChatFeedback() == 1)
            hideInputViews();

        if (consultant != null) {
            Picasso.with(getApplicationContext()).load(consultant.getProfileImage()).placeholder(R.drawable.user).into(stylistImage);
        }

    }


    private void initViews() {
        Bundle extras = getIntent().getExtras();
        // Stays 0 when the activity was started without extras. finish() only schedules closing,
        // so the Realm lookups below still run with id 0.
        int chatId = 0;


        if (extras != null) {
            chatId = extras.getInt("chat_id");
            // Stores the open chat's id in preferences. onBackPressed resets it to 0 when the user
            // leaves.
            UserPrefs.getInstance(getApplicationContext()).setChatId(chatId);
        } else {
            finish();
        }

        Realm.init(getApplicationContext());
        Realm realm = Realm.getDefaultInstance();
        chatModel = realm.where(ChatListModel.class).equalTo("id", chatId).findFirst();
        consultant = realm.where(UserProfile.class).equalTo("id", chatModel.getConsId()).findFirst();
        // Resets the chat's unread count inside a Realm transaction, so opening a chat clears its
        // badge count in local storage.
        realm.beginTransaction();
        chatModel.setNotificationCount(0);
        realm.copyToRealmOrUpdate(chatModel);
        realm.commitTransaction();

        rootLayout = (RelativeLayout) findViewById(R.id.frame);

        bottomView = findViewById(R.id.bottom_view);

        chatRecycler = (RecyclerView) findViewById(R.id.chat_recycle);
        chatImage = (CircleImageView) findViewById(R.id.chat_image);
        stylistImage = (CircleImageView) findViewById(R.id.stylist_image);
        stylistImage.setOnClickListener(this);

        statusView = findViewById(R.id.consl_status);

        messageInput = (CustomEditText) findViewById(R.id.message);

        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handle = false;
                // Only the bare Enter action (IME_NULL) on key-down sends the message. Returning
                // true consumes every editor action, including the key-up of the same press, so
                // the message is sent only once.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)
                    handle = true;
                if (handle) {
                    sendTextMessage();
                }
                return true;
            }
        });


        // Puts the chat model at index 0 as the header row, before any Firebase message arrives.
        // The loop in onChildRemoved relies on this by stopping above index 0.
        messages.add(chatModel);
        chatRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        chatRecycler.setItemAnimator(new DefaultItemAnimator());

        // The list's own size does not change with its contents; only the adapter's items change.
        chatRecycler.setHasFixedSize(true);

        messageAdapter = new ChatAdapter(this, getApplicationContext(), rootLayout, messages);

        chatRecycler.setAdapter(messageAdapter);

        messageLine = findViewById(R.id.messageLine);

        ImageView sendMessage = (ImageView) findViewById(R.id.send_message);
        sendMessage.setOnClickListener(this);

        ImageView gallery = (ImageView) findViewById(R.id.gallery);
        ImageView camera = (ImageView) findViewById(R.id.camera);

        CircleImageView back = (CircleImageView) findViewById(R.id.logo_chat);
        back.setOnClickListener(this);

        ImageView allChats = (ImageView) findViewById(R.id.all_chats);
        allChats.setOnClickListener(this);

        gallery.setOnClickListener(this);
        camera.setOnClickListener(this);
        audioButton = (ImageView) findViewById(R.id.audio);
        audioButton.setOnClickListener(this);

        // Starts the consultant presence listener. It must run after statusView is found above.
        updateConsultantStatus();

        // Points at this chat's messages node in Firebase. The child listener started next fills
        // messages with the existing children first and then with new ones.
        chatRef = ChatDatabase.getInstance(getApplicationContext()).getMessagesRef(chatId);
        Crashlytics.log(0, "Chat", "Chat Id - " + chatId);
        listenForMessages();

        slideTextLayout = (LinearLayout) findViewById(R.id.slideText);
        recordPanel = findViewById(R.id.record_panel);
        // The record panel views are looked up last. Nothing reads them until the audio button's
        // touch listener is attached after permission is granted.
        recordingTimeView = (CustomTextView) findViewById(R.id.recording_time_text);
    }

    private void updateConsultantStatus() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            statusListener = ChatDatabase.getInstance(getApplicationContext())
                    .getConsultantRef(chatModel.getConsId())
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Only an explicit Boolean true counts as online. A missing, false or
                            // non-boolean "online" child shows the offline badge.
                            boolean isOnline = Boolean.TRUE.equals(dataSnapshot.child("online").getValue());
                            if (!isOnline) {
                                statusView.setBackground(getResources().getDrawable(R.drawable.offline));
                            } else {
                                statusView.setBackground(getResources().getDrawable(R.drawable.online));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A cancelled or denied listener falls back to the offline badge.
                            statusView.setBackground(getResources().getDrawable(R.drawable.offline));
                        }
                    });
        } else {
            // With no network, no listener is registered, so statusListener stays null and
            // onDestroy skips removing it.
            statusView.setBackground(getResources().getDrawable(R.drawable.offline));
        }

    }

    private void openGallery() {
        // ACTION_PICK on the external images collection. The chosen item's Uri comes back in
        // onActivityResult under GALLERY_REQUEST.
        Intent galleryintent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryintent, GALLERY_REQUEST);
    }

    private void openCamera() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Camera myCamera = new Camera();
            myCamera.setPhotoSavedListener(this);
            // The name is "Image_" followed by the chat id and the current millis, with no
            // separator. Chat 42 at millis 123 gives "Image_42123". The Camera activity receives
            // it as the file_name extra.
            String fileName = "Image_" + chatModel.getId() + System.currentTimeMillis();
            Intent cameraIntent = new Intent(Chat.this, Camera.class);
            cameraIntent.putExtra("file_name", fileName);
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The photo comes back through onPhotoSaved, not onActivityResult, because this uses
            // startActivity.
            startActivity(cameraIntent);
        } else {
            AppUtilities.showCameraError(rootLayout, getApplicationContext());
        }
    }

    private void sendTextMessage() {
        String message = messageInput.getText().toString();
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            // Blank input is ignored silently. The box is cleared before the send call, so the
            // text is gone even if sending later fails.
            if (!message.isEmpty()) {
                messageInput.setText("");
                ChatDatabase.getInstance(getApplicationContext()).sendMessage(chatModel.getId(), message, false, "text", true);
            }
        } else {
            AppUtilities.showInternetError(rootLayout, getApplicationContext());
        }
    }

    private void uploadImage(final String imagePath) {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            String imageFileName = "Image_" + chatModel.getId() + System.currentTimeMillis();
            String serverImagePath = AppUtilities.uploadUrl() + imageFileName + ".jpeg";
            // Pushes a pending image message (status false, interval "0") that already points at
            // its final server URL uploadUrl()+name+".jpeg". The returned key ties the upload
            // result back to this message.
            final String newMessageKey = ChatDatabase.getInstance(getApplicationContext()).pushMessage(chatModel.getId(), serverImagePath, false, "image", "0", false);
            uploadingKeys.add(newMessageKey);
            ChatApi chatApi = new ChatApi();
            chatApi.setImageListener(new ChatApi.ImageUploadCallback() {
                @Override
                public void onImageUploaded(boolean isSuccess, String messageKey, String imagePath) {
                    // Does nothing when no uploads are pending. Otherwise it drops the key, then
                    // either marks the message as sent or deletes it and reports the failure.
                    if (!uploadingKeys.isEmpty()) {
                        uploadingKeys.remove(messageKey);
                        if (isSuccess) {
                            ChatDatabase.getInstance(getApplicationContext()).updateMessageStatus(chatModel.getId(), messageKey, true);
                        } else {
                            ChatDatabase.getInstance(getApplicationContext()).deleteMessage(chatModel.getId(), messageKey);
                            AppUtilities.showErrorMessage(rootLayout, getApplicationContext(), getString(R.string.failed_to_upload));
                        }
                        messageAdapter.notifyDataSetChanged();
                    }
                }

            });
            // Network is checked a second time just before uploading. If it dropped in between,
            // the code falls through to the internet error, and the pending key stays in
            // uploadingKeys.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                ChatApi.uploadImage(getApplicationContext(), newMessageKey, imagePath, imageFileName);
                return;
            }
        }

        AppUtilities.showInternetError(rootLayout, getApplicationContext());
    }

    private void uploadAudio(final String filePath, String timeInterval) {
        // The recorder is stopped and released before the file is read for upload.
        stopAudioRecording();
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            final String audioFileName = "Audio_" + chatModel.getId() + System.currentTimeMillis();
            final String serverAudioPath = AppUtilities.uploadUrl() + audioFileName + ".aac";
            // Same pending-message scheme as uploadImage. The message stores the .aac server path
            // and the clock text shown at release, for example "00:07", as its interval.
            final String newMessageKey = ChatDatabase.getInstance(getApplicationContext()).pushMessage(chatModel.getId(), serverAudioPath, false, "audio", timeInterval, false);
            uploadingKeys.add(newMessageKey);
            ChatApi chatApi = new ChatApi();
            chatApi.setAudioListener(new ChatApi.AudioUploadCallback() {
                @Override
                public void onAudioUploaded(boolean isSuccess, String messageKey, String audioPath) {
                    if (!uploadingKeys.isEmpty()) {
                        uploadingKeys.remove(messageKey);
                        if (isSuccess) {
                            ChatDatabase.getInstance(getApplicationContext()).updateMessageStatus(chatModel.getId(), messageKey, true);
                        } else {
                            ChatDatabase.getInstance(getApplicationContext()).deleteMessage(chatModel.getId(), messageKey);
                            AppUtilities.showErrorMessage(rootLayout, getApplicationContext(), getString(R.string.failed_to_upload));
                        }
                        messageAdapter.notifyDataSetChanged();
                    }
                }

            });
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                ChatApi.uploadAudio(getApplicationContext(), newMessageKey, filePath, audioFileName);
                return;
            }
        }

        AppUtilities.showInternetError(rootLayout, getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri imageUri = null;
        String filePath = "";
        switch (requestCode) {
            case CAMERA_REQUEST:
                if (data != null) {
                    // Builds the path from capturedImagePath, not from the returned intent. A null
                    // intent means the capture was cancelled, and the method returns without
                    // uploading.
                    File imgFile = new File(capturedImagePath);
                    imageUri = Uri.fromFile(imgFile);
                    filePath = AppUtilities.getPathFromUri(getApplicationContext(), imageUri);
                } else {
                    return;
                }
                break;
            case GALLERY_REQUEST:
                if (data != null) {
                    // Resolves the picked content Uri to a file path before uploading. A null
                    // intent means nothing was picked.
                    imageUri = data.getData();
                    filePath = AppUtilities.getPathFromUri(getApplicationContext(), imageUri);
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        uploadImage(filePath);
    }

    @Override
    public void onBackPressed() {
        // Back is blocked while any upload is pending, and a message asks the user to wait.
        if (uploadingKeys.isEmpty()) {
            if (bottomView.getVisibility() != View.VISIBLE) {
                // With the input bar hidden in an open chat (feedback 0, status 1) and the record
                // panel showing, back cancels the recording instead of leaving.
                if (chatModel.getChatFeedback() == 0 && chatModel.getStatus() == 1 && recordPanel.getVisibility() == View.VISIBLE) {
                    bottomView.setVisibility(View.VISIBLE);
                    stopAudioRecording();
                } else {
                    super.onBackPressed();
                }
            } else {
                // Leaving from the normal input state also clears the stored open-chat id and
                // stops any voice note that is still playing.
                super.onBackPressed();
                UserPrefs.getInstance(getApplicationContext()).setChatId(0);
                if (AudioPlayer.getInstance().isPlaying()) {
                    AudioPlayer.getInstance().stop(getApplicationContext());
                }
            }
        } else {
            AppUtilities.showMessage(rootLayout, getApplicationContext(), getString(R.string.wait_image_is_uploading));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_message:
                sendTextMessage();
                break;
            case R.id.gallery:
                requestGalleryPermission();
                break;
            case R.id.camera:
                requestCameraPermission();
                break;
            case R.id.logo_chat:
            case R.id.all_chats:
                onBackPressed();
                break;
            case R.id.audio:
                requestAudioPermission();
                break;
            case R.id.stylist_image:
                // With no local record of the consultant there is no profile to open.
                if (consultant == null)
                    break;
                // Opens the consultant's profile by id. On Lollipop and later, stylistImage is
                // shared with the next screen under the transition name from
                // R.string.profile_image.
                Intent profileIntent = new Intent(Chat.this, Consultant.class);
                profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                profileIntent.putExtra("id", consultant.getId());
                ActivityOptionsCompat options = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    Pair<View, String> p1 = Pair.create(stylistImage, getString(R.string.profile_image));

                    options = ActivityOptionsCompat.makeSceneTransitionAnimation(Chat.this, p1);
                    startActivity(profileIntent, options.toBundle());
                } else {
                    startActivity(profileIntent);
                }
                break;
        }
    }

    public void requestGalleryPermission() {
        // Checks WRITE_EXTERNAL_STORAGE first, then READ_EXTERNAL_STORAGE, and asks for the first
        // one missing. Only when both are granted does it create the folders and open the gallery.
        String requiredGalleryPermission = "";
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requiredGalleryPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                createMediaFolders();
                openGallery();
                return;
            } else {
                requiredGalleryPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
            }
        }
        ActivityCompat.requestPermissions(Chat.this, new String[]{requiredGalleryPermission}, GALLERY_PERMISSION);
    }

    public void requestCameraPermission() {
        // Asks for CAMERA, then WRITE, then READ, one per call. With none granted, three grant
        // results in a row lead back here before openCamera runs.
        String requiredCameraPermission = "";
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requiredCameraPermission = Manifest.permission.CAMERA;
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requiredCameraPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                createMediaFolders();
                openCamera();
                return;
            } else {
                requiredCameraPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
            }
        }
        ActivityCompat.requestPermissions(Chat.this, new String[]{requiredCameraPermission}, CAMERA_PERMISSION);
    }

    public void requestAudioPermission() {
        // The write and record requests can both be sent in one call. Once RECORD_AUDIO is
        // granted, the touch listener is attached instead, so recording needs a second
        // press-and-hold after the first tap.
        String permissionRequired = "";
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionRequired = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            ActivityCompat.requestPermissions(Chat.this, new String[]{permissionRequired}, MEDIA_PERMISSION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionRequired = Manifest.permission.RECORD_AUDIO;
            ActivityCompat.requestPermissions(Chat.this, new String[]{permissionRequired}, RECORD_PERMISSION);
        } else {
            createMediaFolders();
            audioButton.setOnTouchListener(this);
            return;
        }

    }

    private void listenForMessages() {
        // Stores the listener so onDestroy can detach it from chatRef.
        messageListener = chatRef.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Crashlytics.log(0, "Chat", "onChildAdded Datasnapshot - " + dataSnapshot.toString());
                // The chat's "status" child arrives like a message. The value 0 marks the chat
                // closed: the chat model is appended again as a trailing entry and input is
                // hidden.
                if (dataSnapshot.getKey().equals("status")) {
                    if (((long) dataSnapshot.getValue()) == 0) {
                        messages.add(chatModel);
                        hideInputViews();
                    }
                } else {
                    // Every other child is read as a ChatMessageModel and takes the Firebase key
                    // as its id, which is what change and removal events match on.
                    ChatMessageModel chatMessageModel = dataSnapshot.getValue(ChatMessageModel.class);
                    chatMessageModel.setId(dataSnapshot.getKey());
                    messages.add(chatMessageModel);
                }
                messageAdapter.notifyDataSetChanged();
                // Each addition scrolls to the newest entry, so the initial load ends at the
                // bottom of the conversation.
                chatRecycler.scrollToPosition(messages.size() - 1);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot.getKey().equals("status")) {
                    if (((long) dataSnapshot.getValue()) == 0) {
                        messages.add(chatModel);
                        hideInputViews();
                    }
                } else {
                    AppUtilities.logDebug("Chat", "Updated Message Key - " + dataSnapshot.getKey());
                    // Finds the message with the changed key and replaces it at the same index,
                    // for example when an upload flips it to sent. Only the first match is
                    // replaced.
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.get(i) instanceof ChatMessageModel) {
                            ChatMessageModel model = (ChatMessageModel) messages.get(i);
                            if (model.getId() != null && model.getId().equals(dataSnapshot.getKey())) {
                                messages.remove(i);
                                ChatMessageModel chatMessageModel = dataSnapshot.getValue(ChatMessageModel.class);
                                chatMessageModel.setId(dataSnapshot.getKey());
                                messages.add(i, chatMessageModel);
                                messageAdapter.notifyDataSetChanged();
                                chatRecycler.scrollToPosition(messages.size() - 1);
                                break;
                            }
                        }
                    }

                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Walks backwards so removing an entry does not shift the ones still to check. The
                // loop stops above index 0, the header chat model.
                for (int i = messages.size() - 1; i > 0; i--)
                    if (messages.get(i) instanceof ChatMessageModel && dataSnapshot.getKey().equals(((ChatMessageModel) messages.get(i)).getId()))
                        messages.remove(i);
                messageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }
        });
    }

    private void hideInputViews() {
        // Hides the text box, the bottom bar and its divider. Nothing here shows them again except
        // the record-cancel path of onBackPressed and stopAudioRecording.
        messageInput.setVisibility(View.GONE);
        bottomView.setVisibility(View.GONE);
        messageLine.setVisibility(View.GONE);
    }

    private void createMediaFolders() {
        // mkdirs also creates the parent "DalroTra" folder. Its result is not checked.
        File audioFolder = new File(Environment.getExternalStorageDirectory(), "DalroTra/Audio/");
        if (!audioFolder.exists()) {
            audioFolder.mkdirs();
        }

        File imageFolder = new File(Environment.getExternalStorageDirectory(), "DalroTra/Image/");
        if (!imageFolder.exists()) {
            imageFolder.mkdirs();
        }
    }

    private class RecordingTimerTask extends TimerTask {
        @Override
        public void run() {

            // Runs on the Timer's background thread every second. Elapsed time is measured in
            // uptime, so it does not jump if the wall clock changes.
            currentSessionMillis = SystemClock.uptimeMillis() - recordStartTime;

            totalRecordMillis = previousMillis + currentSessionMillis;

            // Formats the clock as minutes within the hour and seconds within the minute. 75,000
            // ms gives 1 and 75-60=15, so "01:15". 3,660,000 ms (61 minutes) gives 61-60=1, so
            // "01:00".
            final String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(totalRecordMillis) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalRecordMillis)),
                    TimeUnit.MILLISECONDS.toSeconds(totalRecordMillis) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalRecordMillis)));

            long ss = TimeUnit.MILLISECONDS.toSeconds(totalRecordMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalRecordMillis));

            System.out.println(ss + " hms " + hms);
            // View updates must happen on the UI thread, so the text is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (recordingTimeView != null) {
                            recordingTimeView.setText(hms);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    private void showRecordPanel() {
        recordPanel.setVisibility(View.VISIBLE);
        bottomView.setVisibility(View.GONE);
        recordStartTime = SystemClock.uptimeMillis();
        recordTimer = new Timer();
        RecordingTimerTask myTask = new RecordingTimerTask();
        // First tick after one second, then one per second. The label therefore reads "00:00"
        // during the first second, and onTouch treats that as too short to send.
        recordTimer.schedule(myTask, 1000, 1000);
        vibrateDevice();
    }

    private void startAudioRecording() {
        try {
            createMediaFolders();
            // For chat 42 the file is <external storage>/DalroTra/Audio/42_<millis>.aac.
            audioFilePath = Environment.getExternalStorageDirectory() + "/DalroTra/Audio/" + chatModel.getId() + "_" + System.currentTimeMillis() + ".aac";

            recorder = new MediaRecorder();

            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // AAC audio in an ADTS stream, which matches the .aac extension used here and on the
            // server path.
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioFilePath);

            // Failures are only printed. The recorder may be left unstarted, in which case stop()
            // later throws and is caught in stopAudioRecording.
            recorder.prepare();
            recorder.start();

        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }


    private void stopAudioRecording() {
        try {
            // stop() throws a RuntimeException when no valid audio was captured; the recorder is
            // still released and the panel reset. A null recorder throws and skips the rest.
            try {
                recorder.stop();
            } catch (RuntimeException stopException) {
                stopException.printStackTrace();
            }
            recorder.release();
            recorder = null;
            recordPanel.setVisibility(View.GONE);
            bottomView.setVisibility(View.VISIBLE);
            if (recordTimer != null)
                recordTimer.cancel();
            // Vibrates only when the clock had started counting, so a press shorter than a second
            // ends silently. The reset also lets the next recording start from "00:00".
            if (!recordingTimeView.getText().toString().equals("00:00")) {
                recordingTimeView.setText("00:00");
                vibrateDevice();
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (RuntimeException stopException) {
            stopException.printStackTrace();
        }
    }

    private void vibrateDevice() {
        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A 200 ms buzz marks the start and the end of a recording. Any failure, such as a
            // missing vibrator service, is only printed.
            v.vibrate(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v.getId() == R.id.audio) {
            // On press, resets the slide hint to its 30dp margin and full opacity, then starts the
            // panel, the clock and the recorder. Parent views are asked not to steal the gesture,
            // so sliding is not taken over as a scroll.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideTextLayout.getLayoutParams();
                params.leftMargin = AppUtilities.dpToPx(30.0F);
                slideTextLayout.setLayoutParams(params);
                ViewHelper.setAlpha(slideTextLayout, 1f);
                slideStartX = -1;

                showRecordPanel();
                startAudioRecording();
                audioButton.getParent().requestDisallowInterceptTouchEvent(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // On release, the file is uploaded only if it exists and the clock passed "00:00".
                // uploadAudio already stops the recorder, so the stop call below then finds it
                // null and ends in its catch.
                slideStartX = -1;
                File audioFile = new File(audioFilePath);
                if (audioFile.exists()) {
                    if (!recordingTimeView.getText().toString().equals("00:00"))
                        uploadAudio(audioFilePath, recordingTimeView.getText().toString());
                }

                stopAudioRecording();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Touch x is relative to the audio button, so a value below -slideThreshold means
                // the finger moved that far left of the button, which cancels the recording.
                float x = event.getX();
                if (x < -slideThreshold) {
                    stopAudioRecording();
                }

                // Converts to the parent's coordinates so the value can be compared with the
                // hint's position.
                x = x + ViewHelper.getX(audioButton);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideTextLayout.getLayoutParams();
                if (slideStartX != -1) {
                    // Moves the hint by the slide distance and fades it out proportionally. With a
                    // 200px threshold, sliding 100px left gives alpha 1 - 0.5 = 0.5, clamped to
                    // the range 0 to 1.
                    float currentX = x - slideStartX;
                    params.leftMargin = AppUtilities.dpToPx(30.0F) + (int) currentX;
                    slideTextLayout.setLayoutParams(params);
                    float alpha = 1 + currentX / slideThreshold;
                    if (alpha > 1) {
                        alpha = 1;
                    } else if (alpha < 0) {
                        alpha = 0;
                    }
                    ViewHelper.setAlpha(slideTextLayout, alpha);
                }
                // The slide starts once the finger reaches within 30dp to the right of the hint's
                // right edge. The threshold becomes half the panel's free width, falling back to
                // 80dp when that value is not positive or is larger than 80dp.
                if (x <= ViewHelper.getX(slideTextLayout) + slideTextLayout.getWidth() + AppUtilities.dpToPx(30.0F)) {
                    if (slideStartX == -1) {
                        slideStartX = x;
                        slideThreshold = (recordPanel.getMeasuredWidth() - slideTextLayout.getMeasuredWidth() - AppUtilities.dpToPx(48.0F)) / 2.0f;
                        if (slideThreshold <= 0 || slideThreshold > AppUtilities.dpToPx(80.0F)) {
                            slideThreshold = AppUtilities.dpToPx(80.0F);
                        }
                    }
                }
                // Sliding back to the right past the resting margin snaps the hint home at full
                // opacity and ends the slide, so the next leftward move starts it again.
                if (params.leftMargin > AppUtilities.dpToPx(30.0F)) {
                    params.leftMargin = AppUtilities.dpToPx(30.0F);
                    slideTextLayout.setLayoutParams(params);
                    ViewHelper.setAlpha(slideTextLayout, 1f);
                    slideStartX = -1;
                }
            }
        }
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        return false;
    }

    @Override
    public void onPhotoSaved(int imageStatus, String imagePath) {
        // imageStatus is not read. An empty or null path is ignored, and a path to a file that
        // does not exist shows a retry message.
        if (imagePath != null && !imagePath.isEmpty()) {
            File f = new File(imagePath);
            if (f.exists()) {
                Uri croppedImageUri = Uri.fromFile(f);
                String filePath = AppUtilities.getPathFromUri(getApplicationContext(), croppedImageUri);
                uploadImage(filePath);
            } else {
                AppUtilities.showMessage(rootLayout, getApplicationContext(), "Unable to get Photo, Try again!");
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant re-enters the matching request method, which either asks for the next missing
        // permission or carries on. A denial, or an empty result from an interrupted request,
        // stops the chain.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
            switch (requestCode) {
                case CAMERA_PERMISSION:
                    requestCameraPermission();
                    break;
                case GALLERY_PERMISSION:
                    requestGalleryPermission();
                    break;
                case MEDIA_PERMISSION:
                case RECORD_PERMISSION:
                    requestAudioPermission();
                    break;
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen no longer hears of new messages or of the consultant's presence.
        if (messageListener != null)
            chatRef.removeEventListener(messageListener);
        if (statusListener != null)
            ChatDatabase.getInstance(getApplicationContext()).getConsultantRef(chatModel.getConsId()).removeEventListener(statusListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume: marks the user online and, when not connected, says so.
        ChatDatabase.getInstance(getApplicationContext()).setOnline();
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            AppUtilities.showInternetError(rootLayout, getApplicationContext());
        }
    }
}
