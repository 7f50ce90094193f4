/*
 * Holds a user's first name, last name and image reference for JSON exchange through Jackson. The
 * number, state and contExtId fields are marked @JsonIgnore on both fields and accessors, so they
 * stay local and are never read from or written to JSON.
 */
package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Profile {
    String firstName;
    String lastName;
    String img;
    @JsonIgnore
    private String number;
    @JsonIgnore
    int state = 0;
    @JsonIgnore
    private Long contExtId = 0l;

    public Long getContExtId() {
        return contExtId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getImg() {
        return img;
    }

    public String getLastName() {
        return lastName;
    }

    @JsonIgnore
    public String getNumber() {
        return number;
    }

    @JsonIgnore
    public int getState() {
        return state;
    }

    public void setContExtId(Long contExtId) {
        this.contExtId = contExtId;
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

    @JsonIgnore
    public void setNumber(String number) {
        this.number = number;
    }

    @JsonIgnore
    public void setState(int state) {
        this.state = state;
    }
}
