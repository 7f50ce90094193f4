/*
 * Holds a user's first name, last name and an image string as plain mutable fields with getters
 * and setters; no value is checked, derived or defaulted.
 */
package com.zalrebex.zangi.core.model.http;

public class UserProfileObject {

    String firstName;
    String lastName;
    String img;

    public String getFirstName() {
        return firstName;
    }

    public String getImg() {
        return img;
    }

    public String getLastName() {
        return lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
