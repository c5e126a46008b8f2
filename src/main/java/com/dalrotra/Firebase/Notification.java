/*
 * Turns incoming Firebase Cloud Messaging data messages into chat notifications. onMessageReceived
 * reads the head, description, channel, chatId, profile_img and status fields from the payload. It
 * builds a large icon from the first profile image URL, cropped to a circle, or uses the app logo
 * instead. Tapping the notification opens the Chat activity for that chat. The notification is
 * posted with chatId as its id, so a newer message for the same chat replaces the earlier one.
 * When a notification is posted and status is 1, the chat's unread count in Realm goes up by one.
 * If the Chat activity is on top with that same chat open, nothing is posted and the count is left
 * alone. The three fields keep the values from the latest message between calls.
 */
package com.dalrotra.Firebase;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.dalrotra.Activities.Chat;
import com.dalrotra.Model.ChatListModel;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.UserPrefs;

import io.realm.Realm;

import java.io.IOException;
import java.net.URL;

public class Notification extends FirebaseMessagingService {

    Bitmap largeIcon;
    android.app.Notification notification;
    Uri notificationSound;

    /**
     * Cuts the largest centred square out of the bitmap and masks it to a circle. Example: a
     * 400x300 source keeps columns 50 to 350 and gives a 300x300 output with radius 150. The
     * radius comes from integer division, so a 301-pixel side gives 150.0.
     */
    private Bitmap cropToCircle(Bitmap bitmap) {
        Bitmap output;
        Rect srcRect, dstRect;
        float r;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width > height) {
            output = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
            int left = (width - height) / 2;
            int right = left + height;
            int top = 0;
            int bottom = height;
            srcRect = new Rect(left, top, right, bottom);
            dstRect = new Rect(0, 0, height, height);
            r = height / 2;

        } else {
            output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            int left = 0;
            int top = (height - width) / 2;
            int right = width;
            int bottom = top + width;
            srcRect = new Rect(left, top, right, bottom);
            dstRect = new Rect(0, 0, width, width);
            r = width / 2;
        }

        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The output starts fully transparent, so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The circle only serves as a mask. With SRC_IN, the image is drawn only where this circle
        // left alpha, so its grey colour never shows, and the anti-aliasing gives the circle a
        // smooth edge.
        canvas.drawCircle(r, r, r, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        // The input bitmap is recycled here, so callers must use only the returned bitmap
        // afterwards.
        bitmap.recycle();

        return output;
    }

    /**
     * Changes the count only for payloads whose status is 1, and only when Realm already has a
     * ChatListModel row with this id. Example: a stored count of 2 becomes 3.
     */
    private void updateUnreadCount(int chatId, int newNotification) {
        if (newNotification == 1) {
            // Realm must be initialised before getDefaultInstance, and this service may be the
            // first code that runs.
            Realm.init(getApplicationContext());
            Realm realm = Realm.getDefaultInstance();
            ChatListModel notificationCountModel = realm.where(ChatListModel.class).equalTo("id",chatId).findFirst();
            if (notificationCountModel != null) {
                int lastNotificationCount = notificationCountModel.getNotificationCount();
                realm.beginTransaction();
                notificationCountModel.setNotificationCount(lastNotificationCount + 1);
                realm.copyToRealmOrUpdate(notificationCountModel);
                realm.commitTransaction();
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The current time truncated to int is used only as the PendingIntent request code, so
        // each notification gets its own PendingIntent.
        int notificationId = (int) System.currentTimeMillis();

        if (remoteMessage != null) {

            AppUtilities.logDebug("Notification", remoteMessage.getData());

            String head = remoteMessage.getData().get("head");
            String body = remoteMessage.getData().get("description");
            String channel = remoteMessage.getData().get("channel");
            String chatIdString = remoteMessage.getData().get("chatId");
            // chatId and status must be present as decimal integers. parseInt throws otherwise,
            // outside the try below, before any notification is built. profile_img must also be
            // present, since isEmpty is called on it.
            int chatId = Integer.parseInt(chatIdString);
            String profile_img = remoteMessage.getData().get("profile_img");
            int newNotification = Integer.parseInt(remoteMessage.getData().get("status"));
            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (!profile_img.isEmpty()) {
                JsonParser parser = new JsonParser();
                // profile_img holds a JSON array. Its first element must be an object whose key
                // "0" holds the image URL.
                JsonArray profileImages = parser.parse(profile_img).getAsJsonArray();
                // An empty array uses the app logo too, so no earlier sender's picture stays.
                if (!profileImages.isEmpty()) {
                    String imageUrl = profileImages.get(0).getAsJsonObject().get("0").getAsString();
                    try {
                        URL url = new URL(imageUrl);
                        // The image is fetched right here on the service's thread. decodeStream
                        // returns null when the bytes cannot be decoded as an image.
                        largeIcon = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                        if (largeIcon == null) {
                            throw new IOException("Not an image: " + imageUrl);
                        }
                        largeIcon = cropToCircle(largeIcon);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Any IOException while fetching the image, or data that is no image,
                        // falls back to the app logo.
                        largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                                R.drawable.logo);
                    }
                } else {
                    largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                            R.drawable.logo);
                }
            } else {
                largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                        R.drawable.logo);
            }

            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Intent i = new Intent(getApplicationContext(), Chat.class);
                i.putExtra("chat_id", chatId);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_UPDATE_CURRENT makes the PendingIntent carry this intent's chat_id extra.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);

                // From Android O on, a notification must name a channel. The payload's channel
                // string serves as the group id and name and as the channel id and name. The group
                // object is never registered; only its id is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannelGroup notificationChannelGroup =
                            new NotificationChannelGroup(channel, channel);
                    NotificationChannel notificationChannel =
                            new NotificationChannel(
                                    notificationChannelGroup.getId(),
                                    channel,
                                    NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.enableLights(true);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
                    notification = new
                            android.app.Notification.Builder(getApplicationContext())
                            .setContentTitle(head)
                            .setContentText(body)
                            .setSmallIcon(R.drawable.notification_logo)
                            .setLargeIcon(largeIcon)
                            .setContentIntent(pendingIntent)
                            .setChannelId(channel)
                            .build();
                    // Creating a channel that already exists leaves its user-visible settings as
                    // they were, so the importance, lights and vibration set here take effect only
                    // the first time.
                    notificationManager.createNotificationChannel(notificationChannel);
                } else {
                    // Before O the notification has no channel and no large icon. PRIORITY_MAX
                    // asks for the highest priority instead.
                    notification = new NotificationCompat.Builder(getApplicationContext())
                            .setSmallIcon(R.drawable.notification_logo)
                            .setContentTitle(head)
                            .setContentText(body)
                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .build();
                }

                // Tapping dismisses the notification. Reposting under the same chatId while it is
                // still shown does not sound or vibrate again.
                notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL | android.app.Notification.FLAG_ONLY_ALERT_ONCE;

                if (AppUtilities.isActivityTop(getApplicationContext(), "Chat")) {
                    int openChatId = UserPrefs.getInstance(getApplicationContext()).getChatId();
                    // Skip the notification when the same chat is already open
                    if (openChatId == 0 || openChatId != chatId) {
                        updateUnreadCount(chatId,newNotification);
                        // Using chatId as the id keeps one notification per chat.
                        notificationManager.notify(chatId, notification);
                    }
                } else {
                    updateUnreadCount(chatId,newNotification);
                    notificationManager.notify(chatId, notification);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
