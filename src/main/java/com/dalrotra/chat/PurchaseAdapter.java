/*
 * Lists credit transactions as rows with an order id, a credit amount, a date, a title and an
 * optional payment status. The transaction's message decides the title and whether the status
 * shows. Known messages map to string resources, and any other message is shown as given.
 */
package com.dalrotra.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adevole.customresources.CustomTextView;
import com.dalrotra.Model.CreditTransaction;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;

import java.util.ArrayList;
import java.util.List;

public class PurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<CreditTransaction> purchases = new ArrayList<>();
    Context context;
    boolean showActions = false;

    public PurchaseAdapter(Context context, List<CreditTransaction> transactions, boolean showActions) {
        this.context = context;
        this.purchases = transactions;
        this.showActions = showActions;
    }

    @Override
    public int getItemCount() {
        return purchases.size();
    }

    @Override
    public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    public PurchaseViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(context).inflate(R.layout.row_purchase, null);
        PurchaseViewHolder viewHolder = new PurchaseViewHolder(layoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a PurchaseViewHolder.
        bindPurchase((PurchaseViewHolder) holder, position);
    }


    public void bindPurchase(PurchaseViewHolder holder, int position) {
        CreditTransaction purchase = purchases.get(position);
        // Each label is a string resource joined to its value with one space, with the credits
        // number placed before its resource.
        holder.orderId.setText(context.getText(R.string.order_id) + " " + purchase.getTransaction_id());
        holder.credits.setText(purchase.getCredits_amount() + " " + context.getText(R.string.credits));
        // Only the text before the first space of the date reaches reverseDate; a value with no
        // space is passed whole.
        holder.date.setText(AppUtilities.reverseDate(purchase.getDate().split(" ")[0]));

        // A switch on a String compares with equals, so matches are exact and case-sensitive: "New
        // User" falls to default and is shown as written. A null message makes the switch throw a
        // NullPointerException.
        switch (purchase.getMessage()) {
            case "new user":
                holder.title.setText(context.getString(R.string.new_user));
                holder.paymentStatus.setVisibility(View.GONE);
                break;
            case "by consultant":
                holder.title.setText(context.getString(R.string.free_credit));
                holder.paymentStatus.setVisibility(View.GONE);
                break;
            // These two messages share one title and are the only cases that show the payment
            // status.
            case "for sale":
            case "expired":
                holder.title.setText(context.getString(R.string.purchased_online));
                holder.paymentStatus.setVisibility(View.VISIBLE);
                break;
            // Any unmatched message becomes the title itself, with the status hidden.
            default:
                holder.title.setText(purchase.getMessage());
                // Each branch sets the status visibility, so a recycled row never keeps the
                // previous transaction's status.
                holder.paymentStatus.setVisibility(View.GONE);

        }
    }

    protected class PurchaseViewHolder extends RecyclerView.ViewHolder {

        CustomTextView orderId, title, paymentStatus, date, credits;

        /**
         * Looks up the row's five text views once, so bindPurchase only sets text and visibility.
         */
        public PurchaseViewHolder(View itemView) {
            super(itemView);
            orderId = itemView.findViewById(R.id.orderid);
            title = itemView.findViewById(R.id.title);
            paymentStatus = itemView.findViewById(R.id.payment_status);
            date = itemView.findViewById(R.id.date);
            credits = itemView.findViewById(R.id.credits);
        }
    }
}
