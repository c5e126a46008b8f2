/*
 * Shows the user's credit transactions in a vertical list, read from the default Realm into a
 * PurchaseAdapter. When the view is ready it registers itself as the purchase callback. If the
 * network is up it asks ChatApi to fetch purchases; offline it shows an error on the wallet's
 * frame layout and lists what Realm already holds. A later successful "purchase" status rereads
 * Realm, so the list then shows whatever the fetch stored.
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
import com.dalrotra.Model.CreditTransaction;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.NetworkUtils;
import com.dalrotra.api.ChatApi;
import com.dalrotra.chat.PurchaseAdapter;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class PurchasesFragment extends Fragment implements ChatApi.PurchaseCallback {
	List<ChatCreditUsage> purchases = new ArrayList<>();
	RecyclerView recyclerView;

	private void loadPurchases() {
		// Takes every CreditTransaction with no filter or sort, and each call sets a fresh adapter
		// in place of the previous one.
		RealmResults<CreditTransaction> purchases = Realm.getDefaultInstance().where(CreditTransaction.class)
				.findAll();
		recyclerView.setAdapter(new PurchaseAdapter(getContext(),
				purchases, false));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_purchases, container,
				false);
		recyclerView = (RecyclerView) v.findViewById(R.id.recycle);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(
				getContext());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		new ChatApi().setPurchaseListener(this);
		if (NetworkUtils.isNetworkAvailable(getContext()))
			ChatApi.fetchPurchases(Wallet.frameLayout, getContext());
		else {
			// Offline, the stored transactions are still listed right after the error is shown, so
			// the screen is never left empty for lack of a connection.
			AppUtilities.showInternetError(Wallet.frameLayout, getContext());
			loadPurchases();
		}
	}

	@Override
	public void onPurchaseStatus(boolean success, String action) {
		// Only a successful status for the "purchase" action reloads; any other action or a
		// failure leaves the list as it is.
		if (success && action.equals("purchase"))
			loadPurchases();
	}
}
