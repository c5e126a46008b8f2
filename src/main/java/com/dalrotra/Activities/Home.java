/*
 * Runs the home screen: three chat lists (open, closed, all) in swipeable tabs, a side drawer of
 * links, and popups for sending app feedback or starting a new query with a title, a description
 * and up to five pictures. Each picture comes from the camera or the gallery into one of five
 * slots and is uploaded at once. The upload callback records the server path and tags the slot's
 * view with it. The two path lists, imagePaths and uploadedPaths, are the state shared by the
 * slot, picker, upload and submit code, and a query is sent only when both lists are the same
 * size. A successful chat creation or fetch reloads all three lists.
 */
package com.dalrotra.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.adevole.customresources.CustomButton;
import com.adevole.customresources.CustomEditText;
import com.adevole.customresources.CustomTextView;
import com.github.clans.fab.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalrotra.R;
import com.dalrotra.Firebase.ChatDatabase;
import com.dalrotra.Terms;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.Utilities.UserPrefs;
import com.dalrotra.api.ChatApi;
import com.dalrotra.chat.FragmentTabAdapter;
import com.dalrotra.fragment.AllChatListFragment;
import com.dalrotra.fragment.ClosedChatListFragment;
import com.dalrotra.fragment.OpenChatListFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, AppUtilities.ImageCallback, ChatApi.ProfileImageCallback, ChatApi.StatusCallback {

    private RelativeLayout frameLayout;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CustomTextView accountText;
    private CircleImageView logoImage;
    private PopupWindow queryPopup, imagePopup;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private CustomButton uploadButton;
    /**
     * imagePaths holds local file paths indexed by slot. uploadedPaths holds server paths in the
     * order uploads finish, so its order can differ from slot order.
     */
    public List<String> imagePaths = new ArrayList<>(), uploadedPaths = new ArrayList<>();
    /**
     * Index i of these three arrays is slot i of the query popup; showNewQueryPopup fills them, so
     * the image callbacks must not run before that popup has been shown.
     */
    private CardView[] cardViews = new CardView[5];
    private ImageView[] imageViews = new ImageView[5];
    private ProgressBar[] progressBars = new ProgressBar[5];
    private CustomEditText titleInput, descriptionInput, feedbackInput;
    /**
     * Reset to 0 by the upload button and raised by one each time an image reveals a further slot.
     */
    private int uploadCount = 0;

    OpenChatListFragment openFragment;
    ClosedChatListFragment closedFragment;
    AllChatListFragment allFragment;

    /**
     * Replaced on every slot or gallery click; activity and permission results are forwarded to
     * whichever instance was made last.
     */
    AppUtilities imagePicker;

    /**
     * Each image callback reveals the next slot only while these two hold the same reference; as
     * unassigned fields both are null, which counts as the same.
     */
    View currentSlotView, baseSlotView;

    /**
     * The order of addFragment calls fixes the tab indices 0, 1 and 2 that setupTabs later looks
     * up with getTabAt.
     */
    private void setupViewPager(ViewPager viewPager) {
        FragmentTabAdapter adapter = new FragmentTabAdapter(getSupportFragmentManager());
        adapter.addFragment(openFragment, "OPEN");
        adapter.addFragment(closedFragment, "CLOSED");
        adapter.addFragment(allFragment, "ALL");

        viewPager.setAdapter(adapter);

    }

    /**
     * Reveals slot's card and image; tapping the image asks for permission through a fresh picker,
     * and the pick popup appears only if the callback reports it granted.
     */
    private void showImageSlot(final int slot){
        cardViews[slot].setVisibility(View.VISIBLE);
        imageViews[slot].setVisibility(View.VISIBLE);

        imageViews[slot].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePicker = new AppUtilities();
                imagePicker.setStorageCallback(new AppUtilities.StorageCallback() {
                    @Override
                    public void onStorageReady(boolean granted) {
                        if(granted){
                            showImagePickPopup(slot);
                        }
                    }
                });
                imagePicker.requestCameraPermission(Home.this);
            }
        });
    }

    /**
     * Shows a full-screen popup offering camera or gallery for the given slot; both choices
     * dismiss it once their action has been started.
     */
    private void showImagePickPopup(final int slot){
        View view = getLayoutInflater().inflate(R.layout.image_pickup_popup, null);
        imagePopup = new PopupWindow(view, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT, true);
        imagePopup.setAnimationStyle(android.R.style.Animation_Dialog);
        imagePopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        RelativeLayout camera = view.findViewById(R.id.camera), gallery = view.findViewById(R.id.gallery);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Devices without a camera get an error message and no Camera activity.
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                    // The listener receives a slot code and the saved photo's path, and an empty
                    // path is ignored.
                    new Camera().setPhotoSavedListener(new Camera.PhotoSavedListener() {
                        @Override
                        public void onPhotoSaved(int code, String photo) {
                            if(!photo.isEmpty()){

                                // The slot view must already have a non-zero size, because its
                                // width and height divide the photo size below.
                                int targetW = imageViews[code].getWidth();
                                int targetH = imageViews[code].getHeight();

                                // Get the dimensions of the bitmap
                                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                                // With inJustDecodeBounds set, decodeFile reads only the photo's
                                // width and height into bmOptions and returns no bitmap.
                                bmOptions.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(photo, bmOptions);
                                int photoW = bmOptions.outWidth;
                                int photoH = bmOptions.outHeight;

                                // Determine how much to scale down the image
                                int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

                                // Decode the image file into a Bitmap sized to fill the view
                                bmOptions.inJustDecodeBounds = false;
                                // Example: a 4000x3000 photo for a 400x300 view gives min(10, 10)
                                // = 10; the decoder rounds inSampleSize down to a power of two, so
                                // it loads every 8th pixel as a 500x375 bitmap.
                                bmOptions.inSampleSize = scaleFactor;
                                bmOptions.inPurgeable = true;
                                Bitmap bitmap = BitmapFactory.decodeFile(photo, bmOptions);
                                imageViews[code].setImageBitmap(bitmap);

                                if(bitmap != null){
                                    imageViews[code].setImageBitmap(bitmap);
                                    // Registers this activity for the upload result before the
                                    // upload starts, so onProfileImageUploaded can record the
                                    // server path.
                                    new ChatApi().setProfileImageListener(Home.this);
                                    // Inserting at code keeps the list index equal to the slot
                                    // while slots are filled in order. A retake replaces the
                                    // slot's picture and its upload.
                                    if(code < imagePaths.size()) {
                                        imagePaths.remove(code);
                                        // getTag returns an Object, so this removes the slot's
                                        // earlier server path by value, not by index; a null tag
                                        // (no finished upload) removes nothing.
                                        uploadedPaths.remove(imageViews[code].getTag());
                                    }
                                    imagePaths.add(code, photo);
                                    // The progress bar stays visible until a successful upload
                                    // hides it; it also stays visible when there is no network and
                                    // no upload starts.
                                    progressBars[code].setVisibility(View.VISIBLE);
                                    if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
                                        ChatApi.uploadProfileImage(frameLayout, getApplicationContext(), code, photo);
                                    }else{
                                        AppUtilities.showInternetError(frameLayout, getApplicationContext());
                                    }
                                    // Example: after slots 0 and 1 are filled the size is 2, so
                                    // slot 2 is revealed; at five pictures no slot is revealed.
                                    if(imagePaths.size() < 5)
                                        if(currentSlotView == baseSlotView){
                                            showImageSlot(imagePaths.size());
                                            uploadCount += 1;
                                        }
                                }

                            }
                        }
                    });
                    // The millisecond timestamp gives each capture its own file name, and position
                    // tells the Camera activity which slot the photo belongs to.
                    String name = "Image_" + System.currentTimeMillis();
                    Intent intent = new Intent(Home.this, Camera.class);
                    intent.putExtra("file_name", name);
                    intent.putExtra("position", slot);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    imagePopup.dismiss();
                }else{
                    AppUtilities.showCameraError(frameLayout, getApplicationContext());
                }
            }
        });
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagePicker = new AppUtilities();
                imagePicker.setImageCallback(Home.this);
                // For an empty slot the album screen opens with request code 2000 and a limit of 5
                // minus the pictures already held (two held gives a limit of 3). For a filled slot
                // the picker runs in replace mode.
                if(imagePaths == null || slot >= imagePaths.size()){
                    imagePicker.startImagePick(Home.this, slot, false);
                    Intent intent = new Intent(Home.this, AlbumSelectActivity.class);
                    intent.putExtra("limit", 5 - imagePaths.size());
                    startActivityForResult(intent, 2000);
                }else{
                    imagePicker.startImagePick(Home.this, slot, true);
                }
                imagePopup.dismiss();
            }
        });
    }

    /**
     * The fragments must exist before setupViewPager hands them to the adapter, and
     * setupWithViewPager must create the tabs before setupTabs gives them custom views.
     */
    private void initViews(){
        openFragment = new OpenChatListFragment();
        closedFragment = new ClosedChatListFragment();
        allFragment = new AllChatListFragment();

        frameLayout = findViewById(R.id.frame);
        viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();

        accountText = findViewById(R.id.home_account_text);
        accountText.setOnClickListener(this);
        logoImage = findViewById(R.id.logo_image);
        logoImage.setOnClickListener(this);
        CustomTextView more = findViewById(R.id.more);
        more.setOnClickListener(this);
        FloatingActionButton addStylist = findViewById(R.id.add_stylist);
        addStylist.setOnClickListener(this);
        drawerLayout = findViewById(R.id.drawer);
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Gives each of the three tabs a custom view with its label. getTabAt returns null if the
     * adapter holds fewer than three pages.
     */
    private void setupTabs(){
        View openView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        CustomTextView open = openView.findViewById(R.id.open_text);
        open.setText("OPEN");
        tabLayout.getTabAt(0).setCustomView(openView);

        View closedView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        CustomTextView closed = closedView.findViewById(R.id.open_text);
        closed.setText("CLOSED");
        tabLayout.getTabAt(1).setCustomView(closedView);

        View allView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        CustomTextView all = allView.findViewById(R.id.open_text);
        all.setText("ALL");
        tabLayout.getTabAt(2).setCustomView(allView);
    }

    /**
     * Wraps each uploaded path in an object keyed by its index as a string: paths a and b give
     * [{"0":"a"},{"1":"b"}].
     */
    private String buildImagesJson(){
        JsonArray jsonArray = new JsonArray();
        for(int i=0; i<uploadedPaths.size(); i++){
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("" + i, uploadedPaths.get(i));
            jsonArray.add(jsonObject);

        }
        return jsonArray.toString();
    }

    /**
     * Closes the popup before checking the text, so an empty entry shows the message and the user
     * must open the popup again. The input view is still readable after the popup is dismissed.
     */
    private void submitFeedback(){
        queryPopup.dismiss();
        if(feedbackInput.getText().toString().isEmpty()){
            AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.enter_feedback_before_submit));
        }else{
            if(NetworkUtils.isNetworkAvailable(getApplicationContext()))
                ChatApi.sendAppFeedback(frameLayout, getApplicationContext(), feedbackInput.getText().toString());
            else
                AppUtilities.showInternetError(frameLayout, getApplicationContext());
        }
    }

    /**
     * Opens a full-screen, focusable popup for a new query and binds its five slots, its submit
     * and upload buttons, and its background, all handled in onClick.
     */
    private void showNewQueryPopup(){
        View view = getLayoutInflater().inflate(R.layout.popup_new_query, null);
        // queryPopup is shared with the feedback popup, so the cancel, background and submit
        // handlers close whichever of the two was opened last.
        queryPopup = new PopupWindow(view, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT, true);
        queryPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        queryPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        CustomButton submitQuery = view.findViewById(R.id.submit_query);
        submitQuery.setOnClickListener(this);
        uploadButton = view.findViewById(R.id.query_upload);
        uploadButton.setOnClickListener(this);

        cardViews[0] = view.findViewById(R.id.query_card1);
        imageViews[0] = view.findViewById(R.id.query_image1);
        progressBars[0] = view.findViewById(R.id.query_progressBar1);

        cardViews[1] = view.findViewById(R.id.query_card2);
        imageViews[1] = view.findViewById(R.id.query_image2);
        progressBars[1] = view.findViewById(R.id.query_progressBar2);

        cardViews[2] = view.findViewById(R.id.query_card3);
        imageViews[2] = view.findViewById(R.id.query_image3);
        progressBars[2] = view.findViewById(R.id.query_progressBar3);

        cardViews[3] = view.findViewById(R.id.query_card4);
        imageViews[3] = view.findViewById(R.id.query_image4);
        progressBars[3] = view.findViewById(R.id.query_progressBar4);

        cardViews[4] = view.findViewById(R.id.query_card5);
        imageViews[4] = view.findViewById(R.id.query_image5);
        progressBars[4] = view.findViewById(R.id.query_progressBar5);


        LinearLayout popup = view.findViewById(R.id.popup);
        popup.setOnClickListener(this);

        titleInput = view.findViewById(R.id.query_title);
        descriptionInput = view.findViewById(R.id.query_description);
        // A new query starts with no pictures: those of an earlier one are not sent again.
        imagePaths = new ArrayList<>();
        uploadedPaths = new ArrayList<>();
    }

    /**
     * Opens the app's listing in a store app, falling back to the web listing when no app handles
     * the market scheme.
     */
    private void rateApp(){
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen off the back stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT opens it in a task of its own.
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            // No store app installed, open the listing in the browser instead
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }

    /**
     * Wraps its content in height, unlike the query popup, and binds cancel and save to onClick;
     * save goes on to submitFeedback.
     */
    private void showFeedbackPopup(){
        View view = getLayoutInflater().inflate(R.layout.popup_feedback, null);
        queryPopup = new PopupWindow(view, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.WRAP_CONTENT, true);
        queryPopup.setAnimationStyle(android.R.style.Animation_Dialog);
        queryPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        CustomButton cancel = view.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        CustomButton save = view.findViewById(R.id.save);
        save.setOnClickListener(this);

        feedbackInput = view.findViewById(R.id.app_feedback);

    }

    @Override
    public void onImageSelected(int code, String image, int width, Intent intent) {
        if(!image.isEmpty()){
            int targetW = imageViews[code].getWidth();
            int targetH = imageViews[code].getHeight();

            // Get the dimensions of the bitmap
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // Determine how much to scale down the image
            int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

            // Decode the image file into a Bitmap sized to fill the view
            bmOptions.inJustDecodeBounds = false;
            // Example: a 1200x1600 image for a 300x300 view gives min(4, 5) = 4, so the decoder
            // loads every 4th pixel; a smaller image than the view gives 0, which decodes at full
            // size.
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(image, bmOptions);
            imageViews[code].setImageBitmap(bitmap);

            if(bitmap != null){
                imageViews[code].setImageBitmap(bitmap);
                new ChatApi().setProfileImageListener(this);
                // Unlike the camera path this only inserts and never replaces, so picking again
                // for a filled slot adds a second entry; the index must not exceed the list size.
                imagePaths.add(code, image);
                progressBars[code].setVisibility(View.VISIBLE);
                if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
                    ChatApi.uploadProfileImage(frameLayout, getApplicationContext(), code, image);
                }else{
                    AppUtilities.showInternetError(frameLayout, getApplicationContext());
                }
                if(imagePaths.size() < 5)
                    if(currentSlotView == baseSlotView){
                        showImageSlot(imagePaths.size());
                        uploadCount += 1;
                    }
            }

        }
    }

    @Override
    public void onImageSelectedWithFlag(int code, String image, int width, Intent intent, boolean fromAlbum) {
        if(!image.isEmpty()){
            imageViews[code].setImageBitmap(BitmapFactory.decodeFile(image));
            new ChatApi().setProfileImageListener(this);
            // A filled slot has its local path and its earlier server path replaced; an empty slot
            // appends, which matches the slot index only while slots are filled in order.
            if(code < imagePaths.size()) {
                imagePaths.remove(code);
                uploadedPaths.remove(imageViews[code].getTag());
                imagePaths.add(code, image);
            }else
                imagePaths.add(image);
            progressBars[code].setVisibility(View.VISIBLE);
             if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
                 ChatApi.uploadProfileImage(frameLayout, getApplicationContext(), code, image);
             }else{
                 AppUtilities.showInternetError(frameLayout, getApplicationContext());
             }
             if(imagePaths.size() < 5)
                if(currentSlotView == baseSlotView){
                    // Album results reveal no further slot here.
                    if(!fromAlbum){
                        showImageSlot(imagePaths.size());
                        uploadCount += 1;
                    }

                }
        }
    }

    @Override
    public void onProfileImageUploaded(boolean success, int code, String path) {
        if(success){
            uploadedPaths.add(path);
            imageViews[code].setTag(path);
            progressBars[code].setVisibility(View.GONE);
        }
    }

    @Override
    public void onApiStatus(boolean success, String api) {
        if(success){
            if(api.equals("createChat") || api.equals("getChat")){
                openFragment.loadChats();
                closedFragment.loadChats();
                allFragment.loadChats();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes album and picker results to the picker from the most recent slot or gallery
        // click.
        // After the activity is recreated no picker exists here, and the result is dropped.
        if(imagePicker != null)
            imagePicker.handleActivityResult(getApplicationContext(), requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(imagePicker != null)
            imagePicker.onPermissionResult(Home.this, requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.add_stylist:
                // Starting a query needs a stored credit balance of at least 100 and a network
                // connection.
                if(UserPrefs.getInstance(getApplicationContext()).getCredits() >= 100){
                    if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
                        showNewQueryPopup();
                    }else{
                        AppUtilities.showInternetError(frameLayout, getApplicationContext());
                    }
                }else{
                    AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.no_credit_error));
                }

                break;
            case R.id.home_account_text:
            case R.id.logo_image:
                Intent intent = new Intent(this, Account.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.more:
                drawerLayout.openDrawer(navigationView);
                break;
            // Checks in order: network, title, description, at least one picture, every picture
            // uploaded. The first that fails shows its message, and without a network nothing is
            // shown.
            case R.id.submit_query:
                if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
                    if(!titleInput.getText().toString().isEmpty()){
                        if(!descriptionInput.getText().toString().isEmpty()){
                            if(imagePaths.size() > 0){
                                // Equal sizes mean every local picture has a finished upload.
                                // Example: three pictures with two uploads finished shows the
                                // waiting message.
                                if(imagePaths.size() == uploadedPaths.size()){
                                    // Registers for status before createChat so that onApiStatus
                                    // reloads the lists when the chat is created.
                                    new ChatApi().setStatusListener(this);
                                    String images = buildImagesJson();
                                    if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
                                        ChatApi.createChat(frameLayout, getApplicationContext(), Home.this, titleInput.getText().toString(), descriptionInput.getText().toString(), images);
                                        queryPopup.dismiss();
                                    }else{
                                        AppUtilities.showInternetError(frameLayout, getApplicationContext());
                                        queryPopup.dismiss();
                                    }
                                }else{
                                    AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.wait_image_is_uploading));
                                }

                            }else{
                                AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.query_image_error));
                            }
                        }else{
                            AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.enter_query_desc));
                        }
                    }else{
                        AppUtilities.showMessage(frameLayout, getApplicationContext(), getString(R.string.enter_query_title));
                    }
                }
                break;
            case R.id.cancel:
                queryPopup.dismiss();
                break;
            case R.id.save:
                submitFeedback();
                break;
            case R.id.popup:
                queryPopup.dismiss();
                break;
            // Clears all picked and uploaded paths, hides the upload button and reveals slot 0;
            // the size check always passes because the list was just emptied.
            case R.id.query_upload:
                uploadCount = 0;
                imagePaths = new ArrayList<>();
                uploadedPaths = new ArrayList<>();
                uploadButton.setVisibility(View.GONE);
                if(imagePaths.size() < 5){
                    showImageSlot(imagePaths.size());
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        initViews();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, UserPrefs.getInstance(getApplicationContext()).getId()+"");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, UserPrefs.getInstance(getApplicationContext()).getName());
        bundle.putString(FirebaseAnalytics.Param.QUANTITY, UserPrefs.getInstance(getApplicationContext()).getCredits()+"");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        new ChatApi().setStatusListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()){
            case R.id.about:
                drawerLayout.closeDrawers();
                intent = new Intent(this, About.class);
                break;
            case R.id.how_to_use:
                drawerLayout.closeDrawers();
                intent = new Intent(this, Intro.class);
                intent.putExtra("fromHome", true);
                break;
            case R.id.share:
                drawerLayout.closeDrawers();
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "Hi,\nI am using this app through which you connect with your own personal stylist for any questions on clothing, accessories, fashion, styling, wardrobe or any image matters." +
                        "\nLink to Google Play Store: https://play.google.com/store/apps/details?id=com.dalrotra\nLink to App Store: https://itunes.apple.com/us/app/dalrotra/id1360790174?mt=8");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent = Intent.createChooser(intent, "Choose sharing method");
                break;
            case R.id.feedback:
                showFeedbackPopup();
                return false;
            case R.id.terms:
                drawerLayout.closeDrawers();
                intent = new Intent(this, Terms.class);
                break;
            case R.id.account:
                drawerLayout.closeDrawers();
                intent = new Intent(this, Account.class);
                break;
            case R.id.rate:
                drawerLayout.closeDrawers();
                rateApp();
                return false;
            case R.id.contact:
                drawerLayout.closeDrawers();
                intent = new Intent(this, Contact.class);
                break;
            case R.id.logout:
                AppUtilities.confirmLogout(frameLayout, getApplicationContext(), Home.this);
                return false;
            default:
                return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Every path returns false, so the tapped item is never shown as selected in the drawer.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ChatDatabase.getInstance(getApplicationContext()).setOffline();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
            ChatDatabase.getInstance(getApplicationContext()).setOnline();
            ChatApi.fetchCredits(frameLayout, getApplicationContext(), this);
            new ChatApi().setStatusListener(this);
            ChatApi.fetchChatList(frameLayout, getApplicationContext(), this);
        }else{
            AppUtilities.showInternetError(frameLayout, getApplicationContext());
        }
    }
}
