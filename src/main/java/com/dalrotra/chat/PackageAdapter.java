/*
 * Lists credit packages for sale, each row showing its price and credit count with a buy button.
 * Tapping buy opens the payment activity with the package id and amount when a network is
 * available. Otherwise it shows an internet error on Wallet's static frameLayout.
 */
package com.dalrotra.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adevole.customresources.CustomTextView;
import com.dalrotra.Activities.PayUMoney;
import com.dalrotra.Activities.Wallet;
import com.dalrotra.Model.CreditPackage;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;
import com.dalrotra.Utilities.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<CreditPackage> packages = new ArrayList<>();
    Context context;
    Activity activity;
    LinearLayout container;

    public PackageAdapter(LinearLayout container, Activity activity, Context context, List<CreditPackage> packages) {
        this.activity = activity;
        this.context = context;
        this.packages = packages;
        this.container = container;
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    public PackageViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(context).inflate(R.layout.row_packages, null);
        PackageViewHolder viewHolder = new PackageViewHolder(layoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a PackageViewHolder.
        bindPackage((PackageViewHolder) holder, position);
    }


    public void bindPackage(PackageViewHolder holder, int position) {
        CreditPackage pkg = packages.get(position);
        // Texts are built here, so an amount of 500 with 10 credits reads "Rs. 500" and "Package
        // of 10 credits".
        holder.packageCost.setText("Rs. " + pkg.getAmount());
        holder.packageTitle.setText("Package of " + pkg.getCredit() + " credits");

        // Each bind sets a new listener that replaces the old one, so a recycled row's button
        // always acts on the package the row now shows.
        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked when the button is tapped, not when the row is bound.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    Intent intent = new Intent(activity, PayUMoney.class);
                    // The intent is built with the activity but started from the stored context,
                    // and FLAG_ACTIVITY_NEW_TASK lets that start work from a context that is not
                    // an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The extras keys "creditId" and "amt" must match the keys the payment
                    // activity reads.
                    intent.putExtra("creditId", pkg.getId());
                    intent.putExtra("amt", pkg.getAmount());
                    context.startActivity(intent);
                } else {
                    // The error always goes to Wallet's static frameLayout, whichever screen holds
                    // this list.
                    AppUtilities.showInternetError(Wallet.frameLayout, context);
                }
            }
        });
    }

    public class PackageViewHolder extends RecyclerView.ViewHolder {

        CustomTextView buyButton, packageTitle, packageCost;

        /**
         * Looks up the buy button and both labels once, so bindPackage only sets text and the
         * listener.
         */
        public PackageViewHolder(View itemView) {
            super(itemView);
            buyButton = itemView.findViewById(R.id.buy);
            packageTitle = itemView.findViewById(R.id.package_title);
            packageCost = itemView.findViewById(R.id.package_cost);
        }
    }
}
