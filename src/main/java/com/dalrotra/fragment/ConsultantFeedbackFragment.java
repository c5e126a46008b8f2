/*
 * Lists feedback for one consultant, whose id comes from the "id" argument. onViewCreated
 * registers a status listener, then asks ChatApi to fetch the feedback when the network is up, or
 * shows an internet error when it is not. On a successful "consultant_feedback" status the
 * listener reads the matching rows from Realm and sets them on the list. The list is therefore
 * filled from Realm only after the fetch reports back.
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
import android.widget.LinearLayout;

import com.dalrotra.Activities.Consultant;
import com.dalrotra.Model.ConsultantFeedback;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.api.ChatApi;
import com.dalrotra.chat.FeedbackAdapter;

import io.realm.Realm;
import io.realm.RealmResults;

public class ConsultantFeedbackFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Not created here: taken from the static Consultant.frameLayout and passed to the fetch and
     * to the internet-error call.
     */
    LinearLayout frameLayout;
    int consultantId ;


    public ConsultantFeedbackFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_consul_feedback, container, false);
        recyclerView = (RecyclerView)view.findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        frameLayout = Consultant.frameLayout;
        // A missing "id" gives 0, which is then used both for the fetch and for the Realm filter.
        consultantId = getArguments().getInt("id", 0);
        ChatApi chatApi = new ChatApi();
        chatApi.setStatusListener(new ChatApi.StatusCallback() {
            @Override
            public void onApiStatus(boolean status, String message) {

                if(status){
                    if (message.equals("consultant_feedback")) {
                        // Realm is initialised inside the callback before the default instance is
                        // requested.
                        Realm.init(getContext());
                        Realm realm = Realm.getDefaultInstance();
                        RealmResults<ConsultantFeedback> feedbacks = realm.where(ConsultantFeedback.class)
                                .equalTo("consultantId",consultantId)
                                .findAll();

                        recyclerView.setAdapter(new FeedbackAdapter(getContext(), feedbacks));
                    }
                }

            }
        });
        if( NetworkUtils.isNetworkAvailable(getContext())){
        ChatApi.fetchConsultantFeedback(frameLayout,getContext(),consultantId);}
        else{
            // Offline, nothing is read from Realm, so the list stays empty.
            AppUtilities.showInternetError(frameLayout, getContext());
        }


    }
}
