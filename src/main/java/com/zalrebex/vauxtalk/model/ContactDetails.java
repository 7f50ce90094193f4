/*
 * Plain mutable holder for a contact's phone, email and address strings, each null until set; the
 * setters store values without any format checks.
 */
package com.zalrebex.vauxtalk.model;

public class ContactDetails {
    String phone;
    String email;
    String address;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
