/*
 * Mutable bundle of a share text, a subject and a shared flag; the strings start null and the flag
 * false, and the setters do no validation.
 */
package com.zalrebex.vauxtalk.model;

public class ShareInfo {
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    String text;
    String subject;
    boolean shared;
}
