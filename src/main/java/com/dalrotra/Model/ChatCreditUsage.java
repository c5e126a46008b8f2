/*
 * Realm record of the credits used by one chat, with the chat title and creation date, through
 * plain getters and setters.
 */
package com.dalrotra.Model;

import io.realm.RealmObject;

/**
 * Credits spent on one chat.
 */
public class ChatCreditUsage extends RealmObject {

    private int id;
    private int credits_used;
    private String chat_title;
    /**
     * The date is stored as text and not parsed here.
     */
    private String created_date;

    /**
     * Realm needs a public no-argument constructor to build instances.
     */
    public ChatCreditUsage() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCredits_used() {
        return credits_used;
    }

    public void setCredits_used(int credits_used) {
        this.credits_used = credits_used;
    }

    public String getChat_title() {
        return chat_title;
    }

    public void setChat_title(String chat_title) {
        this.chat_title = chat_title;
    }

    public String getCreated_date() {
        return created_date;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }
}
