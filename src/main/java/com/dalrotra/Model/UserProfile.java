/*
 * Realm record of a profile: id, name, e-mail, image and about text. E-mail has a setter but no
 * getter.
 */
package com.dalrotra.Model;

import io.realm.RealmObject;

/**
 * A consultant's public profile.
 */
public class UserProfile extends RealmObject {

    private int id;
    private String name;
    private String email;
    /**
     * The image is stored as a string, not as image data.
     */
    private String profileImage;
    private String about;

    /**
     * Realm needs a public no-argument constructor.
     */
    public UserProfile() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }
}
