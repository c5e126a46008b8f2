/*
 * Drives a RecyclerView chat screen from one mixed list. In that list, ChatListModel entries
 * describe the query and how the chat closed, and ChatMessageModel entries are text, image or
 * audio messages from the user or the consultant. getItemViewType maps each entry to a number,
 * onCreateViewHolder inflates the matching row, and onBindViewHolder hands the row to a bind
 * method for that kind. Audio rows share the AudioPlayer singleton: playAudio tracks the playing
 * row in playingHolder and playingPosition and refreshes it every 100 ms. Image and audio holders
 * are kept by position so DownloadReceiver can update them, and the ended row's popup sends
 * feedback through submitFeedback to ChatApi and Realm.
 */
package com.dalrotra.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.adevole.customresources.CustomButton;
import com.adevole.customresources.CustomEditText;
import com.adevole.customresources.CustomTextView;
import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalrotra.Activities.SingleImage;
import com.dalrotra.Helper.DownloadService;
import com.dalrotra.Model.ChatListModel;
import com.dalrotra.Model.ChatMessageModel;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.AudioPlayer;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.Utilities.TimeAgo;
import com.dalrotra.api.ChatApi;

import io.realm.Realm;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The list passed in is stored as is and is not copied, so whoever adds or removes entries must
 * also call the adapter's notify methods before the RecyclerView shows the change.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for Glide loads, resources, network checks and for starting SingleImage and
     * DownloadService.
     */
    Context context;
    private List<Object> items;
    /**
     * Maps an adapter position to the last image or audio holder bound there. DownloadReceiver
     * uses this map to find a row from the position that downloadFile sent to DownloadService.
     * When another holder binds the same position, its entry replaces the old one.
     */
    private HashMap<Integer, RecyclerView.ViewHolder> holders = new HashMap<>();
    /**
     * Passed to AppUtilities for every message and network error that the adapter shows.
     */
    private RelativeLayout rootLayout;

    /**
     * View type numbers returned by getItemViewType. The customer feedback row uses the bare
     * literal 8, which has no constant of its own.
     */
    private final int queryInfoType = 0;
    private final int userTextType = 1;
    private final int consultantTextType = 2;
    private final int userImageType = 3;
    private final int consultantImageType = 4;
    private final int userAudioType = 5;
    private final int consultantAudioType = 6;
    private final int chatEndedType = 7;

    /**
     * Needed for permission requests and for the layout inflater of the feedback popup; the plain
     * context is not enough for either.
     */
    private Activity activity;

    /**
     * Stores references only; no views are touched until the RecyclerView asks for holders.
     */
    public ChatAdapter(Activity activity, Context context, RelativeLayout rootLayout, List<Object> items) {
        this.activity = activity;
        this.context = context;
        this.rootLayout = rootLayout;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating with the parent and attachToRoot false lets each row's layout params resolve
        // against the RecyclerView, while the RecyclerView still adds the view itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View itemView;

        // Each view type gets its own layout and holder class. The casts in onBindViewHolder and
        // DownloadReceiver rely on this one-to-one pairing.
        switch (viewType) {
            case queryInfoType:
                itemView = inflater.inflate(R.layout.layout_query_info, parent, false);
                return new QueryInfoViewHolder(itemView);
            case userTextType:
                itemView = inflater.inflate(R.layout.row_user_message, parent, false);
                return new UserMessageViewHolder(itemView);
            case consultantTextType:
                itemView = inflater.inflate(R.layout.row_consultant_message, parent, false);
                return new ConsultantMessageViewHolder(itemView);
            case userImageType:
                itemView = inflater.inflate(R.layout.row_user_image, parent, false);
                return new UserImageViewHolder(itemView);
            case consultantImageType:
                itemView = inflater.inflate(R.layout.row_consultant_image, parent, false);
                return new ConsultantImageViewHolder(itemView);
            case userAudioType:
                itemView = inflater.inflate(R.layout.row_user_audio, parent, false);
                return new UserAudioViewHolder(itemView);
            case consultantAudioType:
                itemView = inflater.inflate(R.layout.row_consultant_audio, parent, false);
                return new ConsultantAudioViewHolder(itemView);

            case chatEndedType:
                itemView = inflater.inflate(R.layout.layout_chat_ended, parent, false);
                return new EndedViewHolder(itemView);

            // Type 8 is the read-only feedback row. getItemViewType returns it only for the final
            // ChatListModel whose status is 0 and whose chat feedback is 1.
            case 8:
                itemView = inflater.inflate(R.layout.row_customer_feedback, parent, false);
                return new FeedbackViewHolder(itemView);
            // Any other number yields no holder.
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the type the holder was created with, which is the type getItemViewType gave
        // for this position.
        switch (holder.getItemViewType()) {
            case queryInfoType:
                // Kept out of the recycle pool because bindQueryInfo appends one child view per
                // image without clearing imageLayout first; a reused holder would otherwise gather
                // repeated images.
                holder.setIsRecyclable(false);
                bindQueryInfo((QueryInfoViewHolder) holder, position);
                break;
            case userTextType:
                bindUserMessage((UserMessageViewHolder) holder, position);
                break;
            case consultantTextType:
                bindConsultantMessage((ConsultantMessageViewHolder) holder, position);
                break;
            case userImageType:
                bindUserImage((UserImageViewHolder) holder, position);
                break;
            case consultantImageType:
                bindConsultantImage((ConsultantImageViewHolder) holder, position);
                break;
            case userAudioType:
                bindUserAudio((UserAudioViewHolder) holder, position);
                break;
            case consultantAudioType:
                bindConsultantAudio((ConsultantAudioViewHolder) holder, position);
                break;
            case chatEndedType:
                // The ended row is excluded from recycling as well; its popup listener reads
                // getAdapterPosition when clicked.
                holder.setIsRecyclable(false);
                bindChatEnded((EndedViewHolder) holder, position);
                break;
            case 8:
                bindFeedback((FeedbackViewHolder) holder, position);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Messages are classified first by getFrom ("user" or "consultant") and then by getType
        // ("text", "image" or "audio"). For example, a consultant audio message gives
        // consultantAudioType, which is 6.
        if (items.get(position) instanceof ChatMessageModel) {
            if (((ChatMessageModel) items.get(position)).getFrom().equals("user")) {
                if (((ChatMessageModel) items.get(position)).getType().equals("text"))
                    return userTextType;
                else if (((ChatMessageModel) items.get(position)).getType().equals("image"))
                    return userImageType;
                else if (((ChatMessageModel) items.get(position)).getType().equals("audio"))
                    return userAudioType;
            } else if (((ChatMessageModel) items.get(position)).getFrom().equals("consultant")) {
                if (((ChatMessageModel) items.get(position)).getType().equals("text"))
                    return consultantTextType;
                else if (((ChatMessageModel) items.get(position)).getType().equals("image"))
                    return consultantImageType;
                else if (((ChatMessageModel) items.get(position)).getType().equals("audio"))
                    return consultantAudioType;
            }
        } else {
            // Any entry that is not a message sits at position 0 as the query header. This header
            // holds the title, description and image JSON.
            if (position == 0) {
                return queryInfoType;
            } else {
                // A later ChatListModel becomes the feedback row only when three things hold: its
                // status is 0, it is the last item, and its chat feedback is 1. With 10 items,
                // such an entry at position 9 gives 8. The same entry at position 5, or with
                // feedback 0, gives chatEndedType.
                if (((ChatListModel) items.get(position)).getStatus() == 0 &&
                        position == (items.size() - 1) && ((ChatListModel) items.get(position)).getChatFeedback() == 1) {
                    return 8;
                } else {
                    return chatEndedType;
                }
            }
        }
        // Reached when a message's from or type matches none of the strings above; the position
        // itself is then returned as the view type.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Shows the message text and its time, formatted relative to now by TimeAgo.
     */
    private void bindUserMessage(UserMessageViewHolder holder, int position) {
        ChatMessageModel messageModel = (ChatMessageModel) items.get(position);
        holder.sendMessage.setText(messageModel.getMessage());
        holder.sendTime.setText(TimeAgo.format(messageModel.getTime(), context));
    }

    private void bindConsultantMessage(ConsultantMessageViewHolder holder, int position) {
        ChatMessageModel messageModel = (ChatMessageModel) items.get(position);
        holder.receiverMessage.setText(messageModel.getMessage());
        holder.chatTime.setText(TimeAgo.format(messageModel.getTime(), context));
    }

    private void bindUserImage(UserImageViewHolder holder, int position) {
        // Registered so DownloadReceiver can reach this row by the position carried in the
        // download intent.
        holders.put(position, holder);
        ChatMessageModel messageModel = (ChatMessageModel) items.get(position);
        // The local file name comes from the message URL through AppUtilities.stripUploadUrl.
        // downloadFile uses the same name, so the existence check below finds files saved by
        // DownloadService.
        String fileName = AppUtilities.stripUploadUrl(messageModel.getMessage());
        // The remote URL loads first, so the image shows even when no local copy exists.
        Glide.with(context)
                .load(messageModel.getMessage()).into(holder.userImage);
        holder.sendTime.setText(TimeAgo.format(messageModel.getTime(), context));

        // When status is true and a saved copy exists under the image folder, a second Glide
        // request loads that file into the same ImageView. It takes the place of the remote
        // request.
        if (messageModel.isStatus()) {
            File image = new
                    File(Environment.getExternalStorageDirectory() +
                    "/DalroTra/Image/" + fileName);
            if (image.exists()) {
                Glide.with(context)
                        .load(image).into(holder
                        .userImage);
            }
        }

        // The download icon on user image rows is hidden on every bind, whatever the status or the
        // local file.
        holder.download.setVisibility(View.GONE);
    }

    private void bindConsultantImage(ConsultantImageViewHolder holder, int position) {
        // Registered by position for DownloadReceiver, as for user images.
        holders.put(position, holder);
        ChatMessageModel messageModel = (ChatMessageModel) items.get(position);
        // This is the same file name derivation that downloadFile uses. The visibility check below
        // therefore tests the exact path that a finished download writes.
        String fileName = AppUtilities.stripUploadUrl(messageModel.getMessage());
        // The remote copy is always loaded; unlike the user row, no local file is substituted
        // here.
        Glide.with(context)
                .load(messageModel.getMessage()).into(holder
                .consultantImage);
        holder.time.setText(TimeAgo.format(messageModel.getTime(), context));
        // The download icon is shown only when status is true and the image has not yet been saved
        // under /DalroTra/Image/.
        if (messageModel.isStatus() && !new
                File(Environment.getExternalStorageDirectory() +
                "/DalroTra/Image/" + fileName).exists()) {
            holder.download.setVisibility(View.VISIBLE);
        } else {
            holder.download.setVisibility(View.GONE);
        }
    }

    private void bindUserAudio(UserAudioViewHolder holder, int position) {
        // Stored so download progress reports can find this row by position.
        holders.put(position, holder);
        ChatMessageModel messageModel = (ChatMessageModel) items.get(position);

        String fileName = AppUtilities.stripUploadUrl(messageModel.getMessage());

        holder.sendTime.setText(TimeAgo.format(messageModel.getTime(), context));
        // A null length falls back to "00:00"; the completion callback in playAudio restores the
        // same text when playback ends.
        if (messageModel.getLength() != null) {
            holder.audioLength.setText(messageModel.getLength());
        } else {
            holder.audioLength.setText("00:00");
        }

        // The status flag decides the spinner: true hides progressBar, false shows it. The
        // download icon is hidden in both cases.
        if (messageModel.isStatus()) {
            holder.progressBar.setVisibility(View.GONE);
            holder.download.setVisibility(View.GONE);
        } else {
            holder.download.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }

        // The listener captures this bind's position and message. playAudio is given the message
        // URL and is called only when NetworkUtils reports a connection; otherwise the internet
        // error is shown and nothing plays.
        holder.playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    playAudio(holder, position, messageModel.getMessage());
                } else {
                    AppUtilities.showInternetError(rootLayout, context);
                }
            }
        });
    }

    private void bindConsultantAudio(ConsultantAudioViewHolder holder, int position) {
        // Registered by position for DownloadReceiver.
        holders.put(position, holder);
        ChatMessageModel messageModel = (ChatMessageModel) items.get(position);

        String fileName = AppUtilities.stripUploadUrl(messageModel.getMessage());

        holder.sendTime.setText(TimeAgo.format(messageModel.getTime(), context));
        // Same length fallback as the user audio row, so both kinds show "00:00" when no length is
        // stored.
        if (messageModel.getLength() != null) {
            holder.audioLength.setText(messageModel.getLength());
        } else {
            holder.audioLength.setText("00:00");
        }

        // Both branches hide download. Only progressBar follows the status flag: it is hidden when
        // the status is true and shown when it is false.
        if (messageModel.isStatus()) {
            holder.download.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        } else {
            holder.download.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }

        // Same network-gated playback as user audio. playAudio tells the two holder kinds apart by
        // the message's from field, not by the holder type.
        holder.playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    playAudio(holder, position, messageModel.getMessage());
                } else {
                    AppUtilities.showInternetError(rootLayout, context);
                }
            }
        });
    }

    private void bindQueryInfo(QueryInfoViewHolder holder, int position) {
        // The header entry is cast to ChatListModel. getItemViewType gives queryInfoType only for
        // a non-message at position 0, so the cast holds for this row.
        ChatListModel queryInfo = (ChatListModel) items.get(position);

        if (queryInfo != null) {
            holder.title.setText(queryInfo.getTitle());
            holder.description.setText(queryInfo.getDesc());

            // The image field is a JSON array string parsed with Gson. Each element is an object
            // whose key is its own index as a string, so element i is read with key
            // String.valueOf(i). For example, the second element is read as get("1").
            JsonArray imageArray = new JsonParser()
                    .parse(queryInfo.getImage()).getAsJsonArray();

            for (int i = 0; i < imageArray.size(); i++) {
                // Each image gets its own inflated query_image view, created with imageLayout as
                // parent for layout params but not attached until addView.
                View imageView = LayoutInflater.from(context)
                        .inflate(R.layout.query_image, holder.imageLayout, false);
                ImageView queryImage = (ImageView) imageView.findViewById(R.id.query_image);
                JsonObject imageObject = imageArray.get(i).getAsJsonObject();
                Glide.with(context)
                        .load(imageObject.get(String.valueOf(i)).getAsString()).into(queryImage);
                // Copied to a final local so the click listener reads the index of its own
                // iteration and not the loop variable.
                final int index = i;
                queryImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openImage(imageObject.get(String.valueOf(index)).getAsString());
                    }
                });

                // Appended after the existing children; nothing removes earlier ones, which is why
                // the holder is made non-recyclable in onBindViewHolder.
                holder.imageLayout.addView(imageView);
            }
        }
    }

    /**
     * Nothing is bound; the row's only behaviour is the feedback button set up in EndedViewHolder.
     */
    private void bindChatEnded(EndedViewHolder holder, int position) {
    }

    private void bindFeedback(FeedbackViewHolder holder, int position) {
        // Shows the comment and star rating saved by submitFeedback, either from Realm or from the
        // in-memory update made after a successful send.
        ChatListModel chatFeedback = (ChatListModel) items.get(position);
        holder.feedbackText.setText(chatFeedback.getFeedback());
        holder.ratingBar.setRating(chatFeedback.getRating());
    }

    /**
     * The holder of the row now playing, or null when none. It is set only in the prepared
     * callback and cleared when playback completes or when another row takes over.
     */
    private RecyclerView.ViewHolder playingHolder;
    /**
     * Position of the playing row. The value 0 doubles as "nothing playing", and the takeover
     * check below skips position 0.
     */
    private int playingPosition = 0;

    /**
     * Starts audio for one row. Any row already playing is reset first. Then the prepared, error
     * and completion callbacks are installed on the shared player. The row's pause icon, duration
     * and seek bar are set only once the player reports it is prepared.
     */
    public void playAudio(final RecyclerView.ViewHolder holder, final int position, String url) {

        // If a previous row is still playing, its seek bar goes back to 0, its icon back to play
        // and the player is stopped before the new URL is given to it.
        if (AudioPlayer.getInstance().isPlaying()) {
            // The stored position must hold a message and must not be 0, because 0 means no active
            // row.
            if (items.get(playingPosition) instanceof ChatMessageModel && playingPosition != 0) {
                if (playingHolder != null) {
                    ImageView play;
                    // The stored message's from field picks which holder class to cast
                    // playingHolder to, because the two audio holders share no common type.
                    if (((ChatMessageModel) items.get(playingPosition)).getFrom().equals("consultant")) {
                        ConsultantAudioViewHolder audioHolder = (ConsultantAudioViewHolder) playingHolder;
                        audioHolder.audioSeekBar.setProgress(0);
                        play = audioHolder.playPause;
                    } else {
                        UserAudioViewHolder audioHolder = (UserAudioViewHolder) playingHolder;
                        audioHolder.audioSeekBar.setProgress(0);
                        play = audioHolder.playPause;
                    }

                    play.setImageDrawable(context.getResources().getDrawable(R.drawable.audio_play));
                    AudioPlayer.getInstance().stop(context);
                    // Clearing these makes the old row's polling loop end on its next tick, since
                    // its holder no longer matches playingHolder.
                    playingHolder = null;
                    playingPosition = 0;
                }
            }
        }

        // Playback is requested before the callbacks below are set. The row UI changes only when
        // onPrepared runs.
        AudioPlayer.getInstance().play(url);
        // Handler() binds to the calling thread's looper. Calls come from click listeners on the
        // main thread, so the polling runnable can touch views.
        final Handler handler = new Handler();
        // A one-element array lets the anonymous runnable and callbacks share and reassign a
        // holder reference, which captured locals cannot do.
        final RecyclerView.ViewHolder[] playingAudioHolder = new RecyclerView.ViewHolder[1];
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends once another row plays or nothing does; otherwise it reschedules
                // itself before doing any work, so the early return below does not stop it.
                // removeCallbacks in the completion callback ends the 100 ms polling too.
                if (playingHolder != holder)
                    return;
                handler.postDelayed(this, 100);

                // The elapsed time shows as m:ss. For example, 75,000 ms gives toMinutes 1 and
                // toSeconds 75, and 75 − 60 = 15 prints "1:15".
                if (items.get(playingPosition) instanceof ChatMessageModel) {
                    if (((ChatMessageModel) items.get(playingPosition)).getFrom().equals("consultant")) {
                        playingAudioHolder[0] = (ConsultantAudioViewHolder) playingHolder;

                        // The seek bar takes getCurrentPosition directly. Its max was set to
                        // getDuration in onPrepared, so progress and max share one unit.
                        long millis = AudioPlayer.getInstance().getCurrentPosition();

                        ((ConsultantAudioViewHolder) playingAudioHolder[0]).audioLength.setText(String.format("%d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(millis),
                                TimeUnit.MILLISECONDS.toSeconds(millis) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                        ));

                        ((ConsultantAudioViewHolder) playingAudioHolder[0]).audioSeekBar.setProgress(AudioPlayer.getInstance().getCurrentPosition());

                    } else {
                        // User branch, identical to the consultant one except for the holder
                        // class.
                        playingAudioHolder[0] = (UserAudioViewHolder) playingHolder;

                        long millis = AudioPlayer.getInstance().getCurrentPosition();

                        ((UserAudioViewHolder) playingAudioHolder[0]).audioLength.setText(String.format("%d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(millis),
                                TimeUnit.MILLISECONDS.toSeconds(millis) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                        ));

                        ((UserAudioViewHolder) playingAudioHolder[0]).audioSeekBar.setProgress(AudioPlayer.getInstance().getCurrentPosition());
                    }
                } else {
                    return;
                }
            }
        };

        AudioPlayer.getInstance().setPreparedCallback(new AudioPlayer.PreparedCallback() {
            @Override
            public void onPrepared() {
                // The row becomes the active one only here. Until the audio is prepared,
                // playingHolder keeps its old value, or null, and the polling loop has not
                // started.
                playingPosition = position;
                playingHolder = holder;

                // In either branch, the seek bar resets and the icon switches to pause. The text
                // shows the total length built from getMinutes and getSeconds, and the seek bar
                // max becomes the duration.
                if (items.get(playingPosition) instanceof ChatMessageModel) {
                    if (((ChatMessageModel) items.get(playingPosition)).getFrom().equals("consultant")) {
                        playingAudioHolder[0] = (ConsultantAudioViewHolder) playingHolder;
                        ((ConsultantAudioViewHolder) playingAudioHolder[0]).audioSeekBar.setProgress(0);
                        ((ConsultantAudioViewHolder) playingAudioHolder[0]).playPause.setImageDrawable(context.getResources().getDrawable(R.drawable.audio_pause));
                        ((ConsultantAudioViewHolder) playingAudioHolder[0]).audioLength.setText(AudioPlayer.getInstance().getMinutes() + ":"
                                + AudioPlayer.getInstance().getSeconds());
                        ((ConsultantAudioViewHolder) playingAudioHolder[0]).audioSeekBar.setMax(AudioPlayer.getInstance().getDuration());
                    } else {
                        playingAudioHolder[0] = (UserAudioViewHolder) playingHolder;
                        ((UserAudioViewHolder) playingAudioHolder[0]).audioSeekBar.setProgress(0);
                        ((UserAudioViewHolder) playingAudioHolder[0]).playPause.setImageDrawable(context.getResources().getDrawable(R.drawable.audio_pause));
                        ((UserAudioViewHolder) playingAudioHolder[0]).audioLength.setText(AudioPlayer.getInstance().getMinutes() + ":"
                                + AudioPlayer.getInstance().getSeconds());
                        ((UserAudioViewHolder) playingAudioHolder[0]).audioSeekBar.setMax(AudioPlayer.getInstance().getDuration());
                    }

                    // The first poll runs 100 ms after preparation. Each tick reschedules itself
                    // while this holder stays the playing one.
                    handler.postDelayed(runnable, 100);
                } else {
                    return;
                }
            }
        });

        // On a playback error, only a message is shown; the row's icon and the stored playing
        // state are left unchanged.
        AudioPlayer.getInstance().setErrorCallback(new AudioPlayer.ErrorCallback() {
            @Override
            public void onError() {
                AppUtilities.showMessage(rootLayout, context, context.getString(R.string.error_audio_play));
            }
        });

        AudioPlayer.getInstance().setCompletionCallback(new AudioPlayer.CompletionCallback() {
            @Override
            public void onCompletion() {
                // Resets the row that was playing: seek bar to 0, length text back to the stored
                // value or "00:00", and icon to play.
                if (items.get(playingPosition) instanceof ChatMessageModel) {
                    ChatMessageModel messageModel = (ChatMessageModel) items.get(playingPosition);
                    ImageView play;
                    if (messageModel.getFrom().equals("user")) {
                        UserAudioViewHolder audioHolder = (UserAudioViewHolder) playingHolder;
                        audioHolder.audioSeekBar.setProgress(0);
                        if (messageModel.getLength() != null)
                            audioHolder.audioLength.setText(messageModel.getLength());
                        else audioHolder.audioLength.setText("00:00");
                        play = audioHolder.playPause;
                    } else {
                        ConsultantAudioViewHolder audioHolder = (ConsultantAudioViewHolder) playingHolder;
                        audioHolder.audioSeekBar.setProgress(0);
                        if (messageModel.getLength() != null)
                            audioHolder.audioLength.setText(messageModel.getLength());
                        else audioHolder.audioLength.setText("00:00");
                        play = audioHolder.playPause;
                    }

                    play.setImageDrawable(context.getResources().getDrawable(R.drawable.audio_play));
                    // Removing the runnable ends the 100 ms loop at once, without waiting for the
                    // holder check to fail.
                    handler.removeCallbacks(runnable);
                    // Clearing these lets the next playAudio call skip the takeover reset.
                    playingHolder = null;
                    playingPosition = 0;
                } else {
                    return;
                }
            }
        });
    }

    /**
     * Checks write access first and read access second. It requests the first missing permission
     * with request code 3344 and returns false at once, so the calling action is dropped. The
     * user's answer arrives in the activity's onRequestPermissionsResult, and the action must be
     * repeated after granting.
     */
    public boolean hasStoragePermission() {
        int permissionCheck;

        permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3344);
            return false;
        } else {
            permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        3344);
                return false;
            }
        }

        return true;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an Activity, and
     * Android requires that flag when starting an activity from one.
     */
    private void openImage(String url) {
        Intent intent = new Intent(context, SingleImage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    private void downloadFile(ChatMessageModel chat, int position) {
        // No download happens unless the message status is true and storage permission is already
        // granted. If permission is missing, this call only triggers the request.
        if (chat.isStatus() && hasStoragePermission()) {
            String fileName = AppUtilities.stripUploadUrl(chat.getMessage());
            // The intent carries everything DownloadService needs to save the file and report
            // back: URL, file name, type, sender, adapter position, and a DownloadReceiver for
            // progress.
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("url", chat.getMessage());
            intent.putExtra("file_name", fileName);
            intent.putExtra("file_type", chat.getType());
            intent.putExtra("from", chat.getFrom());
            intent.putExtra("position", position);
            // The receiver's Handler belongs to the calling thread, so onReceiveResult runs there
            // and may update views.
            intent.putExtra("receiver", new DownloadReceiver(new Handler()));
            // A download starts only when no local copy exists yet. Audio is checked under
            // /DalroTra/Audio/ and images under /DalroTra/Image/.
            if (chat.getType().equals("audio") && !new File
                    (Environment.getExternalStorageDirectory() +
                            "/DalroTra/Audio/" + fileName).exists()) {
                // Starting the service is the last step. The caller hides the icon and shows the
                // spinner right after, and DownloadReceiver hides the spinner when progress
                // reaches 100.
                context.startService(intent);
            } else if (chat.getType().equals("image") && !new File
                    (Environment.getExternalStorageDirectory() + "/DalroTra/Image/" + fileName).exists()) {
                context.startService(intent);
            }
        }
    }

    /**
     * Plain text row sent by the user; has no click handling.
     */
    protected class UserMessageViewHolder extends RecyclerView.ViewHolder {

        CardView senderCard;
        CustomTextView sendMessage, sendTime;

        public UserMessageViewHolder(View itemView) {
            super(itemView);
            senderCard = (CardView) itemView.findViewById(R.id.sender_card);
            sendMessage = (CustomTextView) itemView.findViewById(R.id.send_message);
            sendTime = (CustomTextView) itemView.findViewById(R.id.send_time);
        }
    }

    /**
     * Plain text row sent by the consultant; has no click handling.
     */
    protected class ConsultantMessageViewHolder extends RecyclerView.ViewHolder {

        CardView receiverCard;
        CustomTextView receiverMessage, chatTime;

        public ConsultantMessageViewHolder(View itemView) {
            super(itemView);
            receiverCard = (CardView) itemView.findViewById(R.id.receiver_card);
            receiverMessage = (CustomTextView) itemView.findViewById(R.id.receiver_message);
            chatTime = (CustomTextView) itemView.findViewById(R.id.chat_time);
        }
    }

    /**
     * Clicks read the item through getAdapterPosition at click time, not the position from bind
     * time, so they follow the row after list changes.
     */
    protected class UserImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView userImage, download;
        CustomTextView sendTime;
        ProgressBar downloadProgress;

        public UserImageViewHolder(View itemView) {
            super(itemView);
            userImage = (ImageView) itemView.findViewById(R.id.user_image);
            sendTime = (CustomTextView) itemView.findViewById(R.id.send_time);
            userImage.setOnClickListener(this);
            download = (ImageView) itemView.findViewById(R.id.download);
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.user_image:
                    // A tap on the picture opens SingleImage with the remote URL.
                    openImage(((ChatMessageModel) items.get(getAdapterPosition())).getMessage());
                    break;

                // With a connection, the download starts and the icon swaps for the spinner at
                // once. DownloadReceiver hides the spinner later.
                case R.id.download:
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        downloadFile((ChatMessageModel) items.get(getAdapterPosition()), getAdapterPosition());
                        download.setVisibility(View.GONE);
                        downloadProgress.setVisibility(View.VISIBLE);
                    } else {
                        AppUtilities.showInternetError(rootLayout, context);
                    }
                    break;
            }
        }
    }

    /**
     * Consultant image row. Both the picture and the download icon route clicks to onClick below.
     */
    protected class ConsultantImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView consultantImage, download;
        CustomTextView time;
        ProgressBar downloadProgress;

        public ConsultantImageViewHolder(View itemView) {
            super(itemView);
            consultantImage = (ImageView) itemView.findViewById(R.id.consultant_image);
            time = (CustomTextView) itemView.findViewById(R.id.time);
            consultantImage.setOnClickListener(this);

            download = (ImageView) itemView.findViewById(R.id.download);
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);

            // The download icon gets this holder as its listener, so onClick's download case can
            // run for consultant images.
            download.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.consultant_image:
                    openImage(((ChatMessageModel) items.get(getAdapterPosition())).getMessage());
                    break;

                case R.id.download:
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        downloadFile((ChatMessageModel) items.get(getAdapterPosition()), getAdapterPosition());
                        download.setVisibility(View.GONE);
                        downloadProgress.setVisibility(View.VISIBLE);
                    } else {
                        AppUtilities.showInternetError(rootLayout, context);
                    }
                    break;
            }
        }
    }

    /**
     * User audio row. Play clicks are set in bindUserAudio, and only download clicks go through
     * this holder.
     */
    protected class UserAudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CustomTextView sendTime, audioLength;
        ProgressBar progressBar;
        RelativeLayout playLayout;
        ImageView playPause, download;
        SeekBar audioSeekBar;
        ProgressBar downloadProgress;

        public UserAudioViewHolder(View itemView) {
            super(itemView);
            sendTime = (CustomTextView) itemView.findViewById(R.id.send_time);
            audioLength = (CustomTextView) itemView.findViewById(R.id.audio_length);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            playLayout = (RelativeLayout) itemView.findViewById(R.id.play_layout);
            playPause = (ImageView) itemView.findViewById(R.id.play_pause);
            audioSeekBar = (SeekBar) itemView.findViewById(R.id.audio_seekbar);
            // Disabled so the user cannot drag it; its progress comes only from the polling
            // runnable in playAudio.
            audioSeekBar.setEnabled(false);

            download = (ImageView) itemView.findViewById(R.id.download);
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);

            download.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.download:
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        // The same download flow as the image rows; downloadFile checks the audio
                        // folder before starting the service.
                        downloadFile((ChatMessageModel) items.get(getAdapterPosition()), getAdapterPosition());
                        download.setVisibility(View.GONE);
                        downloadProgress.setVisibility(View.VISIBLE);
                    } else {
                        AppUtilities.showInternetError(rootLayout, context);
                    }
                    break;
            }
        }
    }

    /**
     * Consultant audio row, laid out like UserAudioViewHolder so playAudio can treat both alike.
     */
    protected class ConsultantAudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CustomTextView sendTime, audioLength;
        ProgressBar progressBar;
        RelativeLayout playLayout;
        ImageView playPause, download;
        SeekBar audioSeekBar;
        ProgressBar downloadProgress;

        public ConsultantAudioViewHolder(View itemView) {
            super(itemView);
            sendTime = (CustomTextView) itemView.findViewById(R.id.send_time);
            audioLength = (CustomTextView) itemView.findViewById(R.id.audio_length);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            playLayout = (RelativeLayout) itemView.findViewById(R.id.play_layout);
            playPause = (ImageView) itemView.findViewById(R.id.play_pause);
            audioSeekBar = (SeekBar) itemView.findViewById(R.id.audio_seekbar);
            // Disabled for the same reason as on the user row; playback position drives it.
            audioSeekBar.setEnabled(false);

            download = (ImageView) itemView.findViewById(R.id.download);
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);

            download.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.download:
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        // Starts the download and swaps the icon for the spinner; without a
                        // connection only the internet error shows.
                        downloadFile((ChatMessageModel) items.get(getAdapterPosition()), getAdapterPosition());
                        download.setVisibility(View.GONE);
                        downloadProgress.setVisibility(View.VISIBLE);
                    } else {
                        AppUtilities.showInternetError(rootLayout, context);
                    }
                    break;
            }
        }
    }

    /**
     * Header row; imageLayout receives one child per query image in bindQueryInfo.
     */
    protected class QueryInfoViewHolder extends RecyclerView.ViewHolder {

        CustomTextView title, description;
        LinearLayout imageLayout;

        public QueryInfoViewHolder(View itemView) {
            super(itemView);
            title = (CustomTextView) itemView.findViewById(R.id.query_title);
            description = (CustomTextView) itemView.findViewById(R.id.query_description);
            imageLayout = (LinearLayout) itemView.findViewById(R.id.query_image_layout);
        }
    }

    /**
     * Row shown after a chat ends; its button opens a popup that collects a rating and comment.
     */
    protected class EndedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CustomButton feedbackButton;

        public EndedViewHolder(View itemView) {
            super(itemView);
            feedbackButton = (CustomButton) itemView.findViewById(R.id.feedback);
            feedbackButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.feedback:
                    LayoutInflater layoutInflater = activity.getLayoutInflater();
                    // Inflated with a null parent because the view becomes a PopupWindow's content
                    // and is not part of the list.
                    View popupView = layoutInflater.inflate(R.layout.popup_chat_feedback, null);
                    // The fourth argument makes the popup focusable, so it receives touches and
                    // the back key and the comment field can take input.
                    final PopupWindow popupWindow = new PopupWindow(
                            popupView,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, true);
                    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
                    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                    final RatingBar ratingBar = (RatingBar) popupView.findViewById(R.id.simpleRatingBar);
                    final CustomEditText commentInput = (CustomEditText) popupView.findViewById(R.id.comment);

                    CustomButton submit = (CustomButton) popupView.findViewById(R.id.submit);

                    submit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An empty comment is rejected with a message. The rating is sent as
                            // the bar shows it, including 0.
                            if (!commentInput.getText().toString().isEmpty()) {
                                // Position and chat id are read at submit time. submitFeedback
                                // uses the position to update the in-memory item once the server
                                // accepts.
                                submitFeedback(popupWindow, getAdapterPosition(),
                                        ((ChatListModel) items.get(getAdapterPosition())).getId(),
                                        ratingBar.getRating(),
                                        commentInput.getText().toString());
                            } else {
                                AppUtilities.showMessage(rootLayout, context,
                                        context.getString(R.string.enter_chat_feedback));
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Sends one feedback at a time. The feedbackSubmitting flag blocks a second request until the
     * callback for the first one arrives.
     */
    private void submitFeedback(final PopupWindow popupWindow, final int pos, final int id,
                                final float rating, final String feedback) {
        if (!feedbackSubmitting) {
            feedbackSubmitting = true;
            // A fresh ChatApi instance gets the listener, but the request itself goes through the
            // static sendChatFeedback.
            ChatApi chatApi = new ChatApi();
            chatApi.setFeedbackListener(new ChatApi.FeedbackCallback() {
                @Override
                public void onFeedbackSent(int chatId, boolean status) {
                    // Local state changes only when the server reports success. On failure, no
                    // message is shown and only the flag is reset.
                    if (status) {
                        // Realm is initialised before getDefaultInstance so the lookup works even
                        // if nothing has set it up yet.
                        Realm.init(context);

                        Realm realm  = Realm.getDefaultInstance();

                        // Looks up the stored chat by the id the callback returned. If that record
                        // is missing, an error message shows and nothing changes.
                        ChatListModel chat = realm.where(ChatListModel.class)
                                .equalTo("id", chatId).findFirst();

                        if (chat != null) {
                            // The stored record and the list item both get feedback 1, the rating,
                            // the comment and status 0. After notifyDataSetChanged,
                            // getItemViewType then turns this last entry into the feedback row
                            // (type 8).
                            realm.beginTransaction();
                            chat.setChatFeedback(1);
                            chat.setRating(rating);
                            chat.setFeedback(feedback);
                            chat.setStatus(0);
                            // Called inside the open transaction, as Realm requires for writes.
                            realm.copyToRealmOrUpdate(chat);

                            ((ChatListModel) items.get(pos)).setChatFeedback(1);
                            ((ChatListModel) items.get(pos)).setFeedback(feedback);
                            ((ChatListModel) items.get(pos)).setStatus(0);
                            ((ChatListModel) items.get(pos)).setRating(rating);

                            realm.commitTransaction();

                            // A full refresh rebinds every row, so the ended row is replaced by
                            // the feedback row.
                            notifyDataSetChanged();

                            popupWindow.dismiss();

                            AppUtilities.showMessage(rootLayout, context,
                                    context.getString(R.string.feedback_submitted));
                        } else {
                            AppUtilities.showMessage(rootLayout, context,
                                    context.getString(R.string.feedback_submit_error));
                        }

                    }
                    // Reset whatever the outcome, so another submit is possible after a failed
                    // send.
                    feedbackSubmitting = false;
                }
            });
            AppUtilities.showMessage(rootLayout, context,
                    context.getString(R.string.submitting_feedback));
            // Runs after the listener is set and the "submitting" message is shown, so the
            // response is handled by the listener installed above.
            ChatApi.sendChatFeedback(id, rating, feedback);
        } else {
            // A second submit while one is in flight only shows a message.
            AppUtilities.showMessage(rootLayout, context,
                    context.getString(R.string.request_already_process));
        }
    }

    /**
     * Read-only row showing the comment and rating saved for the chat.
     */
    private class FeedbackViewHolder extends RecyclerView.ViewHolder {
        CustomTextView feedbackText;
        RatingBar ratingBar;

        public FeedbackViewHolder(View itemView) {
            super(itemView);
            feedbackText = (CustomTextView) itemView.findViewById(R.id.feedback_text);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating);
        }
    }

    /**
     * Receives progress reports from DownloadService and hides the spinner on the matching row
     * once a download finishes.
     */
    private class DownloadReceiver extends ResultReceiver {

        /**
         * Create a new ResultReceive to receive results.  Your
         * {@link #onReceiveResult} method will be called from the thread running
         * <var>handler</var> if given, or from an arbitrary thread if null.
         */
        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only the result code compared below is handled; other codes are ignored.
            super.onReceiveResult(resultCode, resultData);
            // result code sent by DownloadService for progress updates
            if (resultCode == 8344) {
                // The position, sender and file type are the values downloadFile put in the
                // intent, echoed back. Missing strings default to "", which matches no case.
                int position = resultData.getInt("position");
                int progress = resultData.getInt("progress");
                String from = resultData.getString("from", "");
                String fileType = resultData.getString("file_type", "");
                // Progress values below 100 are ignored; only completion changes the UI.
                if (progress == 100) {
                    // The from and file_type values choose which holder class to cast the map
                    // entry to, matching the types getItemViewType gave that message.
                    switch (from) {
                        case "user":
                            switch (fileType) {
                                case "image":
                                    ((UserImageViewHolder) holders.get(position))
                                            .downloadProgress.setVisibility(View.GONE);
                                    break;

                                case "audio":
                                    ((UserAudioViewHolder) holders.get(position))
                                            .downloadProgress.setVisibility(View.GONE);
                                    break;
                            }

                            break;

                        case "consultant":
                            switch (fileType) {
                                case "image":
                                    ((ConsultantImageViewHolder) holders.get(position))
                                            .downloadProgress.setVisibility(View.GONE);
                                    break;

                                case "audio":
                                    ((ConsultantAudioViewHolder) holders.get(position))
                                            .downloadProgress.setVisibility(View.GONE);
                                    break;
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * True from the start of a feedback request until its callback runs; checked by
     * submitFeedback.
     */
    private boolean feedbackSubmitting = false;
}
