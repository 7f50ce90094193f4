/*
 * Mutable holder for a profile's name, email and phone strings; each starts null, and the setters
 * store whatever they are given, null included.
 */
package com.zalrebex.vauxtalk.model;

public class ProfileInfo {
    String name;
    String email;
    String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

}
