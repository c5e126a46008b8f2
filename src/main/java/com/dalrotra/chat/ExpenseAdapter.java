/*
 * Lists credit usage entries as rows showing an order id, the credits spent, the date and the chat
 * title. Rows are built through createRowHolder and filled through bindExpense. One flag passed at
 * construction hides or shows the payment status view on every row alike.
 */
package com.dalrotra.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adevole.customresources.CustomTextView;
import com.dalrotra.Model.ChatCreditUsage;
import com.dalrotra.R;
import com.dalrotra.Utilities.AppUtilities;

import java.util.ArrayList;
import java.util.List;

public class ExpenseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<ChatCreditUsage> expenses = new ArrayList<>();
    Context context;
    /**
     * Set only in the constructor, so every row the adapter binds uses the same value.
     */
    boolean hidePaymentStatus = false;

    public ExpenseAdapter(Context context, List<ChatCreditUsage> expenses, boolean hidePaymentStatus) {
        this.context = context;
        this.expenses = expenses;
        this.hidePaymentStatus = hidePaymentStatus;
    }

    @Override
    public int getItemCount() {
        return expenses.size();
    }

    @Override
    public ExpenseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    public ExpenseViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(context).inflate(R.layout.row_expenses, null);
        ExpenseViewHolder viewHolder = new ExpenseViewHolder(layoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns an ExpenseViewHolder.
        bindExpense((ExpenseViewHolder) holder, position);
    }


    public void bindExpense(ExpenseViewHolder holder, int position) {
        ChatCreditUsage expense = expenses.get(position);
        // Each label is a string resource joined to its value with one space, and the credits text
        // puts the number first, then the resource.
        holder.orderId.setText(context.getText(R.string.order_id) + " " + expense.getId());
        holder.credits.setText(expense.getCredits_used() + " " + context.getText(R.string.credits));
        // Only the text before the first space of the created date reaches reverseDate; a value
        // with no space is passed whole.
        holder.date.setText(AppUtilities.reverseDate(expense.getCreated_date().split(" ")[0]));
        holder.title.setText(expense.getChat_title());

        // Visibility is set on every bind from the constructor flag, so all rows agree regardless
        // of the layout's default.
        if (hidePaymentStatus) {
            holder.paymentStatus.setVisibility(View.GONE);
        } else {
            holder.paymentStatus.setVisibility(View.VISIBLE);
        }
    }

    protected class ExpenseViewHolder extends RecyclerView.ViewHolder {

        CustomTextView orderId, title, paymentStatus, date, credits;

        /**
         * Looks up the row's five text views once, so binding only sets their text and visibility.
         */
        public ExpenseViewHolder(View itemView) {
            super(itemView);
            orderId = itemView.findViewById(R.id.orderid);
            title = itemView.findViewById(R.id.title);
            paymentStatus = itemView.findViewById(R.id.payment_status);
            date = itemView.findViewById(R.id.date);
            credits = itemView.findViewById(R.id.credits);
        }
    }
}
