/*
 * Shows the user's stored chats from the default Realm as a vertical list, newest first, or an
 * empty-state layout when there are none. onCreateView finds the list and the message view once.
 * loadChats runs from onResume, so every return to the fragment queries Realm again and builds a
 * new adapter. The two views are switched as a pair, so after a load with views present exactly
 * one of them is visible.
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

public class AllChatListFragment extends Fragment {


    /**
     * Set in onCreateView; loadChats treats null here as "views not inflated yet".
     */
    private RecyclerView recyclerView;
    private RelativeLayout emptyMessage;


    @Override
    public void onResume() {
       super.onResume();
       loadChats();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_open, container, false);
        recyclerView  = (RecyclerView)view.findViewById(R.id.open_recycle);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        emptyMessage = (RelativeLayout)view.findViewById(R.id.empty_chat_message);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
       super.onViewCreated(view,savedInstanceState);

    }

   /**
    * Runs again on every onResume() call. recyclerView stays null until onCreateView has run, so an
    * earlier call queries but touches no views.
    */
   public void loadChats(){
       Realm realm = Realm.getDefaultInstance();
       // Sorting descending on updatedTimestamp puts the most recently updated chat at position 0.
       RealmResults<ChatListModel> allChats = realm.where(ChatListModel.class)
               .sort("updatedTimestamp", Sort.DESCENDING).findAll();

       if (recyclerView!=null) {

           // With no results the list is hidden and the message shown; otherwise the reverse, plus
           // a fresh adapter over these results.
           if (allChats.isEmpty()) {
               recyclerView.setVisibility(View.GONE);
               emptyMessage.setVisibility(View.VISIBLE);
           } else {
               recyclerView.setVisibility(View.VISIBLE);
               emptyMessage.setVisibility(View.GONE);
               recyclerView.setAdapter(new ChatListAdapter(getContext(), allChats));
           }
       }
   }
}
