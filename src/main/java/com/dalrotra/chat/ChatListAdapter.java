/*
 * Shows chats as rows with a title, a description, an unread count, a date and an image, and opens
 * the Chat activity when a row is tapped. onCreateViewHolder and onBindViewHolder hand off to
 * createRowHolder and bindChat. Each row's holder handles its own taps and reads the chat id from
 * the shared chats list at its current adapter position.
 */
package com.dalrotra.chat;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adevole.customresources.CustomTextView;
import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.dalrotra.Activities.Chat;
import com.dalrotra.Model.ChatListModel;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<ChatListModel> chats;
    Context context;

    public ChatListAdapter(Context context, List<ChatListModel> chatList) {
        this.context = context;
        this.chats = chatList;
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    public ChatViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(context).inflate(R.layout.row_request, null);
        ChatViewHolder viewHolder = new ChatViewHolder(layoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a ChatViewHolder.
        bindChat((ChatViewHolder) holder, position);
    }

    public void bindChat(ChatViewHolder holder, int position) {
        ChatListModel model = chats.get(position);
        holder.descView.setText(model.getDesc());
        holder.titleView.setText(model.getTitle());

        // The badge shows only for counts above zero. Both branches set visibility because a
        // recycled row still has the previous chat's badge state.
        if (model.getNotificationCount() > 0) {
            holder.countView.setVisibility(View.VISIBLE);
            holder.countView.setText(String.valueOf(model.getNotificationCount()));
        } else {
            holder.countView.setVisibility(View.GONE);
        }

        // Only the text before the first space of the created date is passed on, so anything after
        // a space is dropped; a value with no space is passed whole.
        holder.dateView.setText(AppUtilities.fixMalformedDate(model.getCreatedDate().split(" ")[0]));

        // The image field holds a JSON array; the first entry's "0" key is the picture to show.
        // Without one the default shows, not the picture of the chat the row showed before.
        Glide.with(context).clear(holder.imageView);
        holder.imageView.setImageResource(R.drawable.user);
        if (!model.getImage().isEmpty()) {
            JsonParser parser = new JsonParser();
            // The parse treats the whole image text as a JSON array.
            JsonArray images = parser.parse(model.getImage()).getAsJsonArray();
            if (!images.isEmpty()) {
                // Only the first array entry is read; any later entries are ignored.
                String imageUrl = images.get(0).getAsJsonObject().get("0").getAsString();
                Glide.with(context).load(imageUrl).into(holder.imageView);
            }
        }
    }

    protected class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CustomTextView titleView, descView, dateView, countView;
        CircleImageView imageView;

        /**
         * The holder registers itself as the row's click listener, so the whole row responds to
         * taps.
         */
        public ChatViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.chat_title);
            descView = itemView.findViewById(R.id.chat_desc);
            dateView = itemView.findViewById(R.id.date);
            imageView = itemView.findViewById(R.id.image);
            countView = itemView.findViewById(R.id.tv_notification);

        }

        @Override
        public void onClick(View v) {
            // The chat id is looked up when the row is tapped, via getAdapterPosition, so it
            // follows the row's current place in the list rather than the position it was bound
            // at.
            Intent intent = new Intent(context, Chat.class);
            intent.putExtra("chat_id", chats.get(getAdapterPosition()).getId());
            // FLAG_ACTIVITY_NEW_TASK lets startActivity run from the stored context even when that
            // context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
