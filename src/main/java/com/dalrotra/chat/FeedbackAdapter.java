/*
 * Shows consultant feedback as rows of text with a star rating. The RecyclerView creates rows
 * through createRowHolder and fills them through bindFeedback, and each row reads one entry of the
 * constructor's list by position. The list is held by reference, so the count and contents follow
 * whatever that list holds at each call.
 */
package com.dalrotra.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.adevole.customresources.CustomTextView;
import com.dalrotra.Model.ConsultantFeedback;
import com.dalrotra.R;

import java.util.List;

public class FeedbackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<ConsultantFeedback> feedbacks;
    Context context;

    public FeedbackAdapter(Context context, List<ConsultantFeedback> feedbacks) {
        this.context = context;
        this.feedbacks = feedbacks;
    }

    @Override
    public int getItemCount() {
        return feedbacks.size();
    }

    @Override
    public FeedbackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    public FeedbackViewHolder createRowHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(context).inflate(R.layout.row_consul_feedback, null);
        FeedbackViewHolder viewHolder = new FeedbackViewHolder(layoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a FeedbackViewHolder.
        bindFeedback((FeedbackViewHolder) holder, position);
    }


    public void bindFeedback(FeedbackViewHolder holder, int position) {
        ConsultantFeedback feedback = feedbacks.get(position);
        holder.feedbackText.setText(feedback.getFeedback());
        // setRating takes a float, and the bar draws it against the star count and step size its
        // layout defines.
        holder.ratingBar.setRating(feedback.getRating());

    }

    protected class FeedbackViewHolder extends RecyclerView.ViewHolder {

        CustomTextView feedbackText;
        RatingBar ratingBar;

        /**
         * Both views are looked up once here, so bindFeedback only sets values.
         */
        public FeedbackViewHolder(View itemView) {
            super(itemView);
            feedbackText = itemView.findViewById(R.id.feedback_text);
            ratingBar = itemView.findViewById(R.id.feedback_rating);

        }
    }
}
