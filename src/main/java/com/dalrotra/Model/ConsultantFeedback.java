/*
 * Realm record of one feedback text, rating and date linked to a consultant id; only feedback and
 * rating have getters.
 */
package com.dalrotra.Model;

import io.realm.RealmObject;

/**
 * One feedback entry given to a consultant.
 */
public class ConsultantFeedback extends RealmObject {

    private int id;
    private int consultantId;
    private String feedback;
    private String date;
    private float rating;

    /**
     * Realm needs a public no-argument constructor.
     */
    public ConsultantFeedback() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setConsultantId(int consultantId) {
        this.consultantId = consultantId;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }
}
