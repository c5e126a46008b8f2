/*
 * Plain bean into which Firebase maps one message. Its public no-argument constructor and matching
 * getter and setter pairs are what Firebase's bean mapping uses to fill and read the fields.
 */
package com.dalrotra.Model;

/**
 * One chat message as read from Firebase (messages/<chat_id>/<key>). id is not stored in the
 * message: Chat sets it from the snapshot key.
 */
public class ChatMessageModel {

    private String message;
    private String from;
    private String type;
    /**
     * length is kept as text, not a number.
     */
    private String length;
    private boolean seen;
    /**
     * status is a flag separate from seen; each field has its own getter and setter.
     */
    private boolean status;
    /**
     * time is a long, so the full value of a millisecond timestamp fits.
     */
    private long time;
    private String id;

    /**
     * Firebase's mapping needs the no-argument constructor to create an instance before filling
     * its fields.
     */
    public ChatMessageModel() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
