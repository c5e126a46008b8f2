/*
 * Lists closed chats from Realm in a RecyclerView. onCreateView wires the list and the empty-state
 * layout. onResume calls loadChats every time, so chats stored while the screen was away appear on
 * return. loadChats first queries all chats only to decide the empty state. It then queries chats
 * with status 0, newest updatedTimestamp first, for the adapter.
 */
package com.dalrotra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalrotra.Model.ChatListModel;
import com.dalrotra.R;
import com.dalrotra.chat.ChatListAdapter;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Lists chats with status 0, newest first.
 */
public class ClosedChatListFragment extends Fragment {

    private RecyclerView recyclerView;
    private RelativeLayout emptyMessage;

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume keeps the list in step with Realm.
        loadChats();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the open-chats layout and its view ids.
        View view  =inflater.inflate(R.layout.fragment_open, container, false);

        recyclerView  = (RecyclerView)view.findViewById(R.id.open_recycle);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        emptyMessage = (RelativeLayout)view.findViewById(R.id.empty_chat_message);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * The empty layout shows when no chat exists, and when chats exist but none has status 0.
     */
    public void loadChats() {
        // The default Realm comes from the calling thread, and the results given to the adapter
        // belong to it.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<ChatListModel> allChats = realm.where(ChatListModel.class)
                .findAll();

        // Before onCreateView runs, recyclerView is null, so the query runs but no view changes.
        if (recyclerView != null) {

            if (allChats.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyMessage.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyMessage.setVisibility(View.GONE);

                // Filtering first and then sorting gives only status 0 chats, with the largest
                // updatedTimestamp first.
                RealmResults<ChatListModel> closedChats = realm.where(ChatListModel.class)
                        .equalTo("status", 0)
                        .findAll()
                        .sort("updatedTimestamp", Sort.DESCENDING);

                if (!closedChats.isEmpty()) {
                    // A fresh adapter is set on each load that finds closed chats.
                    recyclerView.setAdapter(new ChatListAdapter(getContext(), closedChats));
                } else {
                    // The list was just made visible, so this branch hides it again: three stored
                    // chats that all have status 1 end here.
                    recyclerView.setVisibility(View.GONE);
                    emptyMessage.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
