/*
 * Realm record of one credit transaction: its id, date and message are stored as text and its
 * credit amount as an int.
 */
package com.dalrotra.Model;

import io.realm.RealmObject;

/**
 * One credit purchase (or grant) of the user.
 */
public class CreditTransaction extends RealmObject {

    private String transaction_id;
    private String date;
    private String message;
    /**
     * The credit count is an int, while the other fields are strings.
     */
    private int credits_amount;

    /**
     * Realm needs a public no-argument constructor.
     */
    public CreditTransaction() {
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCredits_amount() {
        return credits_amount;
    }

    public void setCredits_amount(int credits_amount) {
        this.credits_amount = credits_amount;
    }
}
