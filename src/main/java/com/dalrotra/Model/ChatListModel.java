/*
 * Realm record for one chat, the rows that the chat-list fragments query. They filter it on status
 * and sort it by updatedTimestamp. Fields are set through setters. userId, cost and
 * updatedTimestamp have setters but no getters, so they are read only through Realm queries.
 */
package com.dalrotra.Model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One chat (query) of the user as stored in Realm. The server row replaces a stored chat with the
 * same id, so id is the primary key. image holds JSON text such as [{"0":url},{"1":url}].
 */
public class ChatListModel extends RealmObject {

    @PrimaryKey
    private int id;
    private int userId;
    private int consId;
    private int cost;
    /**
     * The chat lists filter on this value: OpenChatListFragment shows status 1 and
     * ClosedChatListFragment shows status 0.
     */
    private int status;
    private int chatFeedback;
    private int notificationCount;
    private String image;
    private String title;
    private String desc;
    private String createdDate;
    /**
     * Held as text, so Realm's sort on this field follows the string's order.
     */
    private String updatedTimestamp;
    private String feedback;
    /**
     * The rating is a float, so fractional values are kept.
     */
    private float rating;

    /**
     * Realm needs a public no-argument constructor to build instances.
     */
    public ChatListModel() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getConsId() {
        return consId;
    }

    public void setConsId(int consId) {
        this.consId = consId;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getChatFeedback() {
        return chatFeedback;
    }

    public void setChatFeedback(int chatFeedback) {
        this.chatFeedback = chatFeedback;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setUpdatedTimestamp(String updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }
}
