/*
 * The registration calls, implemented by RegistrationServiceImpl. It does not extend ServiceState
 * and has its own isReady. The async methods report through AsyncCallback.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.callback.AsyncCallback;
import com.zalrebex.zangi.core.model.account.AccountSettings;

public interface RegistrationService {

    String generateRandomString();

    void fetchConfig(AsyncCallback callback);

    void saveIdentity(AccountSettings accountSettings, String phoneNumber, String zipCode, String countryName, boolean isFromFirstLogin);

    void checkCredentials(String number, String pass, AsyncCallback callback);

    void registerNumber(String number, String pass, String zipCode, AsyncCallback callback);

    void requestVerificationCode(String number, String zipCode, boolean isByCall, AsyncCallback callback);

    void registerWithoutPassword(String number, String zipCode, AsyncCallback callback);

    boolean isReady();

    void checkVersion(String number, String pass, AsyncCallback callback);
}
