package com.zalrebex.zangi.core.model.account;

/**
 * Stored sign-in credentials of one account (the users table of AccountDatabaseHelper). The user
 * id is the account's username and chat id. generatedPassword is 1 when the app generated the
 * password (the user has none of their own), else 0; getPasswordMode/getPasswordType read it.
 */
public class AccountSettings {
    private String userId;
    private String password;
    private int generatedPassword;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getJid() {
        return userId;
    }

    public String getUsername() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getGeneratedPassword() {
        return generatedPassword;
    }

    public void setGeneratedPassword(int generatedPassword) {
        this.generatedPassword = generatedPassword;
    }

    public void setPasswordGenerated(int generatedPassword) {
        this.generatedPassword = generatedPassword;
    }

    public int getPasswordMode() {
        return generatedPassword;
    }

    public int getPasswordType() {
        return generatedPassword;
    }
}
