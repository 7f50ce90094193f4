/*
 * Drives registration: fetching config, checking credentials, verification codes, registering a
 * number and checking the version. Each of these calls one ZangiHttpService method. saveIdentity
 * runs synchronously instead: it writes the identity and server values into the config service,
 * then derives the messaging credentials through saveCredentials. The only shared state is
 * mainHandler. There is no pooling, so overlapping calls run in parallel, and their callbacks may
 * interleave.
 */
package com.zalrebex.zangi.core.audio;

import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.callback.AsyncCallback;
import com.zalrebex.zangi.core.model.account.AccountSettings;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.RegistrationService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.StringUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Registration flow against the HTTP service. Each async method runs its request on a new thread
 * and posts onPreExecute, then onPostExecute, to the main thread. With a null callback the request still
 * runs, but nothing is reported.
 */
public class RegistrationServiceImpl implements RegistrationService {

    /**
     * Log tag; only fetchConfig's IOException path uses it here.
     */
    private final String tag = RegistrationServiceImpl.class.getCanonicalName();
    /**
     * Bound to the main looper, so callbacks always reach the UI thread. Posts run in order, so
     * onPreExecute always precedes onPostExecute.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public String generateRandomString() {
        // Always produces a string of length 8.
        return StringUtils.randomString(8);
    }

    @Override
    public void fetchConfig(final AsyncCallback callback) {
        // A new plain thread per call. Two quick calls run at the same time, and their
        // onPostExecute order follows whichever request finishes first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // onPreExecute is posted rather than called directly, so it runs on the main thread
                // even though this code runs on the worker thread.
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPreExecute();
                        }
                    });

                }
                // Starts as null so that an IOException is reported to onPostExecute as a null
                // result. Callbacks must handle null.
                ServiceResult<Map<String, String>> serviceResult = null;
                try {
                    serviceResult = ZangiHttpService.getInstance().getLocation(false);
                } catch (IOException e) {
                    serviceResult = null;
                    Logger.error(tag, e.getMessage());
                }
                if (callback != null) {
                    // serviceResult is reassigned in the catch block, so it is not effectively
                    // final. The anonymous Runnable needs this final copy.
                    final ServiceResult finalServiceResult = serviceResult;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPostExecute(finalServiceResult);
                        }
                    });
                }
            }
        }
        ).start();
    }

    @Override
    public void saveIdentity(AccountSettings accountSettings, String phoneNumber, String zipCode, String countryName, boolean isFromFirstLogin) {
        // Each identity value goes to the config service under its own key. Both the username and
        // display-name keys are filled from accountSettings.getUsername().
        ServiceEngine.getInstance().getConfigService().setValue("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", phoneNumber, true);
        ServiceEngine.getInstance().getConfigService().setValue("IDENTITY_USERNAME.com.beint.zangi.core.c.b", accountSettings.getUsername(), true);
        ServiceEngine.getInstance().getConfigService().setValue("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", accountSettings.getPassword(), true);
        ServiceEngine.getInstance().getConfigService().setValue("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", accountSettings.getUsername(), true);
        ServiceEngine.getInstance().getConfigService().setValue("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", zipCode, true);
        ServiceEngine.getInstance().getConfigService().setValue("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", countryName, true);
        ServiceEngine.getInstance().getConfigService().setValue("SIP_HOST.com.beint.zangi.core.c.b", "sip2.chat.example", true);
        // These two calls use the two-argument setValue form, unlike the keys above.
        ServiceEngine.getInstance().getConfigService().setValue("continue", true);
        ServiceEngine.getInstance().getConfigService().setValue("IS_DUMMY_USER.com.beint.zangi.core.c.b", false);
        // Runs after the identity keys are written, reusing the same username and password for the
        // messaging login.
        saveCredentials(accountSettings.getUsername(), accountSettings.getPassword());
        // The first-login and registered flags change only on the first-login path. Later saves
        // leave them as they are.
        if (isFromFirstLogin) {
            ServiceEngine.getInstance().getConfigService().setValue("IS_FROM_FIRST_LOGIN", false, true);
            ServiceEngine.getInstance().getConfigService().setValue("isRegistred", true, true);
        }
        isSupported();
    }

    private void saveCredentials(String number, String pass) {
        ServiceEngine.getInstance().getConfigService().setValue("prefJabberIdKey", number + "@msg.chat.example", true);
        ServiceEngine.getInstance().getConfigService().setValue("prefPasswordKey", pass, true);
        ServiceEngine.getInstance().getConfigService().setValue("prefServerKey", "msg.chat.example", true);
    }

    @Override
    public void checkCredentials(final String number, final String pass, final AsyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPreExecute();
                        }
                    });

                }
                // No try/catch here, unlike fetchConfig. The result goes to onPostExecute exactly as
                // returned.
                final ServiceResult serviceResult = ZangiHttpService.getInstance().checkNumber(number, pass, false);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPostExecute(serviceResult);
                        }
                    });

                }
            }
        }).start();
    }

    @Override
    public void registerNumber(final String number, final String pass, final String zipCode, final AsyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPreExecute();
                        }
                    });

                }
                // No try/catch. If an unchecked exception escapes, the thread ends after
                // onPreExecute was posted, and no onPostExecute follows.
                final ServiceResult serviceResult = ZangiHttpService.getInstance().setVerify(number, pass, zipCode, false);
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPostExecute(serviceResult);
                        }
                    });

                }
            }
        }).start();
    }

    @Override
    public void requestVerificationCode(final String number, final String zipCode, final boolean isByCall, final AsyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPreExecute();
                        }
                    });

                }
                // isByCall picks the call-based request with "audio". Otherwise the language-based
                // request is used. Both results reach the callback the same way.
                final ServiceResult<String> serviceResult = isByCall ? ZangiHttpService.getInstance().getVerifyCode(number, zipCode, "audio", false)
                        : ZangiHttpService.getInstance().getVerifyByLanguage(number, zipCode, false);

                if (callback != null) {
                    final ServiceResult finalServiceResult = serviceResult;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPostExecute(finalServiceResult);
                        }
                    });

                }
            }
        }).start();
    }

    @Override
    public void registerWithoutPassword(String number, String zipCode, AsyncCallback callback) {
        // Same flow as registerNumber, with an empty string as the password.
        registerNumber(number, "", zipCode, callback);
    }

    @Override
    public boolean isReady() {
        // Always true; no setup is tracked.
        return true;
    }

    public boolean isSupported() {
        return true;
    }

    @Override
    public void checkVersion(final String number, final String pass, final AsyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPreExecute();
                        }
                    });

                }
                // Sends the fixed version "4.0.0", the same string SettingsServiceImpl passes to
                // getSettings.
                final ServiceResult serviceResult = ZangiHttpService.getInstance().register(number, pass, "4.0.0");
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPostExecute(serviceResult);
                        }
                    });

                }
            }
        }).start();

    }
}
