/*
 * Lists the credit packages stored in Realm. onViewCreated asks ChatApi to fetch packages when the
 * network is up. loadPackages runs only once onApiStatus reports success with "packageList".
 * Offline, an internet error is shown in the fragment's own layout and no list is loaded.
 */
package com.dalrotra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dalrotra.Model.CreditPackage;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.api.ChatApi;
import com.dalrotra.chat.PackageAdapter;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * A simple {@link Fragment} subclass.
 */
public class PackagesFragment extends Fragment implements ChatApi.StatusCallback {

    private RecyclerView recyclerView;
    /**
     * The layout's R.id.frame, not the parent passed to onCreateView; it is handed to the adapter,
     * the fetch and the error display.
     */
    private LinearLayout container;

    private void loadPackages(){
        Realm realm = Realm.getDefaultInstance();
        RealmResults<CreditPackage> packages = realm.where(CreditPackage.class).findAll();
        // Reads every CreditPackage row and replaces the adapter each time a matching status
        // arrives.
        recyclerView.setAdapter(new PackageAdapter(container, getActivity(), getContext(), packages));
    }


    public PackagesFragment() {
    }

    /**
     * Tells Wallet whether this page is the one shown in its container.
     */
    public boolean isBuyCreditsShown() {
        return isVisible();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_packages, container, false);
        recyclerView = (RecyclerView)view.findViewById(R.id.recycle);
        // "this." is needed because the onCreateView parameter is also named container.
        this.container = (LinearLayout)view.findViewById(R.id.frame);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ChatApi chatApi = new ChatApi();
        chatApi.setStatusListener(this);
        if(NetworkUtils.isNetworkAvailable(getActivity())){
            ChatApi.fetchPackages(container,getContext());
        }else{
            AppUtilities.showInternetError(container,getActivity());
        }



    }

    @Override
    public void onApiStatus(boolean result, String message) {
        // Failed results and other messages leave the list as it is.
        if(result){
            if (message.equals("packageList")) {


                loadPackages();


            }
        }
    }
}
