/*
 * Shows the user's chat credit usage records, read from Realm, in a list. When online it asks
 * ChatApi to fetch expenses and waits for onExpenseStatus with "expenses" before reading Realm.
 * When offline it shows an internet error in the Wallet layout and lists whatever records Realm
 * already holds.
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

import com.dalrotra.Activities.Wallet;
import com.dalrotra.Model.ChatCreditUsage;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.api.ChatApi;
import com.dalrotra.chat.ExpenseAdapter;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ExpensesFragment extends Fragment implements ChatApi.ExpenseCallback {

    RecyclerView recyclerView;
    List<ChatCreditUsage> expenses = new ArrayList<>();


    /**
     * Reads every ChatCreditUsage row, unfiltered and unsorted, and replaces the list's adapter
     * each time it runs.
     */
    private void loadExpenses(){
        Realm realm = Realm.getDefaultInstance();
        RealmResults<ChatCreditUsage> expenses = realm.where(ChatCreditUsage.class).findAll();
        recyclerView.setAdapter(new ExpenseAdapter(getContext(), expenses, true));
    }


    public ExpensesFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_expenses, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.recycle);




        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ChatApi chatApi = new ChatApi();
        chatApi.setExpenseListener(this);

        if(NetworkUtils.isNetworkAvailable(getContext())){
            // The list is not filled here; it waits for the status callback.
            ChatApi.fetchExpenses(Wallet.frameLayout,getContext());

        }else{
            AppUtilities.showInternetError(Wallet.frameLayout,getContext());
            loadExpenses();

        }

    }

    @Override
    public void onExpenseStatus(boolean result, String message) {
        // Only a successful result with the message "expenses" reloads the list; anything else is
        // ignored.
        if (result) {
            if (message.equals("expenses")) {

                loadExpenses();

            }
        }
    }
}
