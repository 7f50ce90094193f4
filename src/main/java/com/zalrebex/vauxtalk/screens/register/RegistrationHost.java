/*
 * Defines the calls registration fragments use on their coordinator: setting the title and
 * toolbar, switching screens, and storing the number, password and user flags that later screens
 * read.
 */
package com.zalrebex.vauxtalk.screens.register;

interface RegistrationHost {
    void setTitle(int title);

    void setToolbarVisibility(boolean visible);

    void show(RegistrationActivity.RegistrationScreen screen);

    boolean goBackTo(RegistrationActivity.RegistrationScreen screen);

    void setCountryCode(String countryCode);

    void setUserNumber(String number);

    void setPassword(String password);

    String getCountryName();

    void setCountryName(String countryName);

    String getUserID();

    String getPassword();

    boolean isPasswordManuallyMode();

    void setIsNewUser(boolean isNewUser);

    boolean isNewUser();

    boolean getSignInWithPassword();

    void setSignInWithPassword(boolean signInWithPassword);

    void setIsGeneratedPassword(boolean isGeneratedPassword);

    /**
     * Called by the getting-started carousel when next is pressed on its last page.
     */
    void gettingStartedEnded();
}
