/*
 * Turns backend calls for verification, registration, contacts, stickers, roaming numbers,
 * payments and push tokens into typed Java methods, each returning a ServiceResult decoded by
 * Jackson. Each public method fills a string map or builds a JSON body, then calls
 * requestWithParams or requestWithBody with a TypeReference naming the reply type.
 * requestWithParams takes one of two paths. With isFramework false it sends a form POST through
 * the shared Apache client. With isFramework true it hands the request to the wrapper under a
 * unique id, then blocks until ResponseReceiver fills that id's holder in pendingResponses or 20 s
 * pass. All direct calls share one client, context and cookie store; setCookieFromHeader fills the
 * store, and clearCookies and stop empty it. Inside the two request helpers every failure is
 * logged and turned into a null result.
 */
package com.zalrebex.zangi.core.audio;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.MissedCall;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.service.ServiceModule;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.RequestCallBack;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * One instance is meant to come from getInstance. Callers treat a null return from any request
 * method as "no usable reply", because the helpers swallow transport and parse errors.
 */
public class ZangiHttpService implements ServiceModule {

    /**
     * Shared by every direct request and never rebuilt. Several methods swap its parameter set
     * with setParams, which is why executeRawPost and executeFormPost put the cookie policy back
     * before each request. Its cookie store holds the session cookie, which is then sent on every
     * later direct call.
     */
    DefaultHttpClient httpClient;
    /**
     * The same context is passed to every execute call, so any per-request state the library keeps
     * in it carries over from one request to the next.
     */
    HttpContext httpContext;

    /**
     * volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see the reference before the constructor's writes are visible.
     */
    private static volatile ZangiHttpService instance = null;
    /**
     * Maps a request id to the holder its caller is waiting on. requestWithParams adds the entry
     * before sending. ResponseReceiver removes it when a reply arrives, and the finally block
     * removes it after a timeout. The map is synchronized because replies are delivered from a
     * different thread than the one waiting.
     */
    static Map<String, ResponseHolder> pendingResponses = Collections.synchronizedMap(new HashMap<String, ResponseHolder>());
    // Two requests in one millisecond must not share an id, or each would get the other's answer.
    private static final AtomicLong REQUEST_SEQUENCE = new AtomicLong();

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String logTag = ZangiHttpService.class.getCanonicalName();

    /**
     * The fast path reads the volatile field once into a local and returns it without locking.
     * Only the first callers pay for the lock. The first construction also registers
     * ResponseReceiver with the wrapper.
     */
    static public ZangiHttpService getInstance() {
        ZangiHttpService localInstance = instance;
        if (localInstance == null) {
            synchronized (ZangiHttpService.class) {
                // Read again under the lock, because another thread may have created the instance
                // between the unlocked check and entering this block.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ZangiHttpService();
                }
            }
        }
        return localInstance;
    }

    /**
     * Callback the wrapper invokes with the id and raw reply text of a framework request. It only
     * touches the static map, so any instance of it can serve all requests.
     */
    static class ResponseReceiver implements RequestCallBack {

        @Override
        public void onResponse(String requestId, String responseString) {
            // remove, not get, so each id is answered at most once. A reply that arrives after its
            // caller timed out finds no entry (the finally block already removed it) and is
            // dropped.
            ResponseHolder holder = pendingResponses.remove(requestId);
            if (holder != null) {
                // The body is stored before the wake-up. The waiting thread reads holder.body
                // again after wait returns, so it sees this value whether it woke from the notify
                // or from the timeout.
                holder.body = responseString;
                // notifyAll must be called while holding the holder's monitor, or it throws
                // IllegalMonitorStateException. The waiter in requestWithParams locks the same
                // object.
                synchronized (holder) {
                    holder.notifyAll();
                }
            }
        }

    }

    /**
     * Protected so that getInstance and subclasses control creation. Builds the direct HTTP
     * client, then registers the reply callback for the framework path.
     */
    protected ZangiHttpService() {
        HttpParams params = new BasicHttpParams();
        // 20 000 ms is used both as connect timeout and socket read timeout, and it equals the
        // wait limit on the framework path.
        int timeout = 20 * 1000;
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        httpClient = new DefaultHttpClient(params);
        httpContext = new BasicHttpContext();

        // Without this registration no framework reply could reach pendingResponses, and every
        // framework request would wait the full 20 s and return null.
        ZangiWrapper.setRequestCallBack(new ResponseReceiver());
    }

    /**
     * Sends username, language and audio. Both branches of resellerEnabled post the same map to
     * the same getverify endpoint and decode a String result.
     */
    public ServiceResult<String> getVerifyCode(String number, String lang, String audio, boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", number);
        params.put("language", lang);
        params.put("audio", audio);

        ServiceResult<String> result = null;
        if (AppConstants.resellerEnabled) {
            result = requestWithParams("https://api.voip.example/protimeSipVT/v2/getverify", params, new TypeReference<ServiceResult<String>>() {}, isFramework);
        } else {
            result = requestWithParams("https://api.voip.example/protimeSipVT/v2/getverify", params, new TypeReference<ServiceResult<String>>() {}, isFramework);
        }
        return result;
    }

    /**
     * Always uses the direct HTTP path (isFramework false), so it works even when the audio
     * service is not registered. setCookieFromHeader also calls it to log in again with stored
     * credentials.
     */
    public ServiceResult<LoginResultItem> register(String username, String password, String version) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("password", password);
        params.put("version", version);
        params.put("username", username);
        ServiceResult<LoginResultItem> result;
        if (AppConstants.resellerEnabled) {
            // In reseller mode a "reseller" key is added with an empty value; the other branch
            // sends only password, version and username.
            params.put("reseller", "");
            result = requestWithParams("https://api.voip.example/protimeSipVT/v2/register", params, new TypeReference<ServiceResult<LoginResultItem>>() {}, false);
        } else {
            result = requestWithParams("https://api.voip.example/protimeSipVT/v2/register", params, new TypeReference<ServiceResult<LoginResultItem>>() {}, false);
        }
        return result;
    }

    /**
     * Same endpoint as getVerifyCode but without the "audio" key, so only the number and language
     * are sent.
     */
    public ServiceResult<String> getVerifyByLanguage(String number, String language, boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", number);
        params.put("language", language);
        ServiceResult<String> result = null;
        if (AppConstants.resellerEnabled) {
            result = requestWithParams("https://api.voip.example/protimeSipVT/v2/getverify", params, new TypeReference<ServiceResult<String>>() {}, isFramework);
        } else {
            result = requestWithParams("https://api.voip.example/protimeSipVT/v2/getverify", params, new TypeReference<ServiceResult<String>>() {}, isFramework);
        }

        return result;
    }

    /**
     * The number goes under the key "number", unlike most other calls here, which use "username".
     */
    public ServiceResult<Boolean> isUserRegistered(String number, boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("number", number);

        ServiceResult<Boolean> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/isuserregistered", params, new TypeReference<ServiceResult<Boolean>>() {
        }, isFramework);
        return result;
    }

    /**
     * countryCode is always sent, and the number is put under "username" in both branches. Both
     * branches call the same checknumber endpoint.
     */
    public ServiceResult<String> checkNumber(String number, String countryCode, boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("countryCode", countryCode);
        ServiceResult<String> result;
        if (AppConstants.resellerEnabled) {
            params.put("username", number);
            result = requestWithParams("https://api.voip.example/protimeSipVT/v2/checknumber", params, new TypeReference<ServiceResult<String>>() {}, isFramework);
        } else {
            params.put("username", number);
            result = requestWithParams("https://api.voip.example/protimeSipVT/v2/checknumber", params, new TypeReference<ServiceResult<String>>() {}, isFramework);
        }
        return result;
    }

    /**
     * Sends an empty map. The target is a bare endpoint name rather than a full URL, and it is
     * passed unchanged to whichever path isFramework selects.
     */
    public ServiceResult<ZangiUserBalance> getUserBalance(boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();

        ServiceResult<ZangiUserBalance> result = requestWithParams(
                "getuserbalance", params,
                new TypeReference<ServiceResult<ZangiUserBalance>>() {
                }, isFramework);

        return result;
    }

    /**
     * The phone number is concatenated into the path without encoding. For example, "123" makes
     * the path end in "/123". The country goes in the form body. The local mapper is not used.
     */
    public ServiceResult<CountryPriceItem> getCountryPrice(String country, String phoneNumber, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();

        params.put("country", country);

        ServiceResult<CountryPriceItem> result = requestWithParams(
                "https://www.voip.example/rates/getPrices_PhoneCountry/" + phoneNumber, params,
                new TypeReference<ServiceResult<CountryPriceItem>>() {
                }, isFramework);

        return result;
    }

    /**
     * The version argument is sent under the key "textId". The reply is decoded as a
     * string-to-string map of texts.
     */
    public ServiceResult<Map<String, String>> getText(String version, String language, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        params.put("textId", version);
        params.put("language", language);

        ServiceResult<Map<String, String>> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/text", params,
                new TypeReference<ServiceResult<Map<String, String>>>() {
                }, isFramework);

        return result;
    }

    /**
     * Sends only the version and decodes the settings as a flat string-to-string map.
     */
    public ServiceResult<Map<String, String>> getSettings(String version, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        params.put("version", version);

        ServiceResult<Map<String, String>> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/settings", params,
                new TypeReference<ServiceResult<Map<String, String>>>() {
                }, isFramework);

        return result;
    }

    /**
     * lastSync is sent as its decimal text under the key held in AppConstants.lastSyncTimeKey; for
     * example, 1500 becomes "1500". The reply is a contact set holding the differences.
     */
    public ServiceResult<ZangiContactsSet> getContactsDiff(long lastSync, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        params.put(AppConstants.lastSyncTimeKey, String.valueOf(lastSync));

        ServiceResult<ZangiContactsSet> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/diffcontacts2", params,
                new TypeReference<ServiceResult<ZangiContactsSet>>() {
                }, isFramework);

        return result;
    }

    /**
     * Installs a fresh parameter set with the same 20 s timeouts on the shared client before and
     * after the request. That replacement affects every thread using the client. The framework
     * path does not touch the client at all.
     */
    public ServiceResult<Map<String, String>> getLocation(boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        HttpParams httpParams = new BasicHttpParams();
        int timeout = 20 * 1000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        httpClient.setParams(httpParams);
        ServiceResult<Map<String, String>> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/location2", params,
                new TypeReference<ServiceResult<Map<String, String>>>() {
                }, isFramework);
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        httpClient.setParams(httpParams);

        return result;
    }

    /**
     * Serializes the whole collection to a JSON array and posts it as the raw body through
     * requestWithBody, so this call never uses the framework path. A serialization failure happens
     * before the helper and propagates as IOException.
     */
    public ServiceResult<ZangiContactsSet> importContacts(Collection<ZangiContact> numbers) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        String json = mapper.writeValueAsString(numbers);

        HttpParams httpParams = new BasicHttpParams();
        // Replaces the client's parameters with a fresh set carrying the same 20 s connect and
        // read timeouts as the constructor. executeRawPost and executeFormPost put the cookie
        // policy back on each call.
        HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
        httpClient.setParams(httpParams);

        ServiceResult<ZangiContactsSet> result = requestWithBody(
                "https://api.voip.example/protimeSipVT/v2/importcontacts", json,
                new TypeReference<ServiceResult<ZangiContactsSet>>() {
                });
        // Sets the same parameter object once more after the request returns.
        httpClient.setParams(httpParams);
        return result;
    }

    /**
     * Same pattern as importContacts: the contacts go as a raw JSON array over direct HTTP, and
     * the reply is decoded as the list of contacts.
     */
    public ServiceResult<List<ZangiContact>> addContacts(Collection<ZangiContact> contacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        String json = mapper.writeValueAsString(contacts);

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
        httpClient.setParams(httpParams);
        ServiceResult<List<ZangiContact>> result = requestWithBody(
                "https://api.voip.example/protimeSipVT/v2/addcontacts", json,
                new TypeReference<ServiceResult<List<ZangiContact>>>() {
                });
        httpClient.setParams(httpParams);

        return result;
    }

    /**
     * Identical to addContacts except for the endpoint; the raw JSON array is posted over direct
     * HTTP.
     */
    public ServiceResult<List<ZangiContact>> updateContacts(Collection<ZangiContact> contacts) throws IOException {
        ObjectMapper mapper = new ObjectMapper();

        String json = mapper.writeValueAsString(contacts);

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
        httpClient.setParams(httpParams);
        ServiceResult<List<ZangiContact>> result = requestWithBody(
                "https://api.voip.example/protimeSipVT/v2/updatecontacts", json,
                new TypeReference<ServiceResult<List<ZangiContact>>>() {
                });
        httpClient.setParams(httpParams);
        return result;
    }

    /**
     * The ids are JSON-encoded into one form field. For example, ids 5 and 7 give contacts=[5,7]
     * before URL encoding.
     */
    public ServiceResult<Boolean> deleteContacts(Collection<Long> contacts, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();

        String json = mapper.writeValueAsString(contacts);

        params.put("contacts", json);

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
        httpClient.setParams(httpParams);
        ServiceResult<Boolean> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/deletecontacts", params,
                new TypeReference<ServiceResult<Boolean>>() {
                }, isFramework);
        httpClient.setParams(httpParams);
        return result;
    }

    /**
     * The whole contact object is JSON-encoded into the single form field "contact".
     */
    public ServiceResult<String> addToFavorite(ZangiContact contact, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();

        String json = mapper.writeValueAsString(contact);

        params.put("contact", json);

        ServiceResult<String> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/addtofavorite2", params,
                new TypeReference<ServiceResult<String>>() {
                }, isFramework);

        return result;
    }

    /**
     * Posts the same endpoint and keys as blockContacts and differs only in decoding the reply as
     * a list of strings. A reply that does not fit that type makes Jackson throw inside the helper
     * and yields null.
     */
    public ServiceResult<List<String>> updateBlockedContacts(List<String> numbers, String action, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();

        String json = mapper.writeValueAsString(numbers);

        params.put("contacts", json);
        params.put("action", action);

        ServiceResult<List<String>> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/blockcontacts", params,
                new TypeReference<ServiceResult<List<String>>>() {
                }, isFramework);

        return result;
    }

    /**
     * Same request as updateBlockedContacts, with the reply decoded as a Boolean.
     */
    public ServiceResult<Boolean> blockContacts(List<String> numbers, String action, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(numbers);
        params.put("contacts", json);
        params.put("action", action);

        ServiceResult<Boolean> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/blockcontacts", params,
                new TypeReference<ServiceResult<Boolean>>() {
                }, isFramework);

        return result;
    }

    /**
     * "list" is sent as the JSON text of the integer 1, which is "1". If serialization fails, the
     * trace is printed and the request still goes out with only the keys already put; if the first
     * put fails, the map is empty.
     */
    public ServiceResult<List<String>> checkNumbers(List<String> numbers, boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();
        try {
            params.put("contacts", mapper.writeValueAsString(numbers));
            params.put("list", mapper.writeValueAsString(1));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        ServiceResult<List<String>> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/checkNumbers", params,
                new TypeReference<ServiceResult<List<String>>>() {
                }, isFramework);

        return result;
    }

    /**
     * Sends the number and decodes the price into the balance type. The local mapper is not used.
     */
    public ServiceResult<ZangiUserBalance> getCallPrice(String number, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();

        params.put("number", number);

        ServiceResult<ZangiUserBalance> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/getCallPrice", params,
                new TypeReference<ServiceResult<ZangiUserBalance>>() {
                }, isFramework);

        return result;
    }

    /**
     * The phone is appended to the path unencoded, and an empty form is posted.
     */
    public ServiceResult<RateRequestItem> getRatesForPhone(String phone, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();

        ServiceResult<RateRequestItem> result = requestWithParams(
                "https://www.voip.example/rates/getPrices_Phone/" + phone, params,
                new TypeReference<ServiceResult<RateRequestItem>>() {}, isFramework);

        return result;
    }

    /**
     * Device, model, brand and lastSync are sent under one-letter keys. The framework path is
     * fixed, so the result is null whenever the audio service is not registered.
     */
    public ServiceResult<AudioProcessSettings> getAudioSettings(long lastSync) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        params.put("d", ZangiApplication.getDevice());
        params.put("m", ZangiApplication.getModel());
        params.put("b", ZangiApplication.getBrand());
        params.put("t", String.valueOf(lastSync));

        ServiceResult<AudioProcessSettings> result = requestWithParams("getaudiosettings",
                params, new TypeReference<ServiceResult<AudioProcessSettings>>() {
        }, true);

        return result;
    }

    /**
     * Fixed to the framework path with an empty map. Like getUserBalance, it passes a bare
     * endpoint name rather than a full URL.
     */
    public ServiceResult<List<MissedCall>> getMissedCalls() throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        ServiceResult<List<MissedCall>> result = requestWithParams(
                "getmissedcalls", params,
                new TypeReference<ServiceResult<List<MissedCall>>>() {
                }, true);

        return result;
    }

    /**
     * Looks up the profile of the given username.
     */
    public ServiceResult<UserProfileObject> getProfile(String username, boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);

        ServiceResult<UserProfileObject> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/profileGet", params,
                new TypeReference<ServiceResult<UserProfileObject>>() {
                }, isFramework);

        return result;
    }

    /**
     * The os value is sent along with the package id and language.
     */
    public ServiceResult<StickerListItem> getStickerPackage(String packageId, String language, boolean framework, String os) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("stickerPackageId", packageId);
        params.put("language", language);
        params.put("os", os);

        ServiceResult<StickerListItem> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/getpackage", params,
                new TypeReference<ServiceResult<StickerListItem>>() {
                }, framework);

        return result;
    }

    /**
     * Shares its endpoint with getPackageByLanguage; only this variant sends "tab".
     */
    public ServiceResult<StickersServiceResultItem> getPackageByCountry(String tab, String os, String language, boolean framework) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("language", language);
        params.put("tab", tab);
        params.put("os", os);

        ServiceResult<StickersServiceResultItem> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/packagebycountryvirus", params,
                new TypeReference<ServiceResult<StickersServiceResultItem>>() {
                }, framework);

        return result;
    }

    /**
     * Same endpoint as getPackageByCountry without the "tab" key.
     */
    public ServiceResult<StickersServiceResultItem> getPackageByLanguage(String language, String os, boolean framework) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("language", language);
        params.put("os", os);

        ServiceResult<StickersServiceResultItem> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/packagebycountryvirus", params,
                new TypeReference<ServiceResult<StickersServiceResultItem>>() {
                }, framework);

        return result;
    }

    /**
     * img is passed through as the caller gave it; no encoding or upload happens here.
     */
    public ServiceResult<Boolean> editProfile(String fName, String lName, String img, boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("fName", fName);
        params.put("lName", lName);
        params.put("img", img);

        ServiceResult<Boolean> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/profileEdit", params,
                new TypeReference<ServiceResult<Boolean>>() {
                }, isFramework);

        return result;
    }

    /**
     * Decoded into a Set, so entries that are equal by ZangiRoamingNumber.equals collapse into
     * one.
     */
    public ServiceResult<Set<ZangiRoamingNumber>> getRoamingNumbers(boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        ServiceResult<Set<ZangiRoamingNumber>> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/getroaminglistiso", params,
                new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {
                }, isFramework);

        return result;

    }

    /**
     * Sends the reseller string as the only form field.
     */
    public ServiceResult<String> addReseller(String reseller, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();

        params.put("reseller", reseller);

        ServiceResult<String> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/addReseller", params,
                new TypeReference<ServiceResult<String>>() {
                }, isFramework);

        return result;

    }

    /**
     * Recipient and text are form fields; any escaping comes from the form encoding in
     * executeFormPost or from JSON on the framework path.
     */
    public ServiceResult<String> sendSms(String to, String message, boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("to", to);
        params.put("message", message);
        ServiceResult<String> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/sendsms", params,
                new TypeReference<ServiceResult<String>>() {
                }, isFramework);

        return result;
    }

    /**
     * Fixed to the framework path with no parameters.
     */
    public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ServiceResult<Boolean> purchasesLimit = requestWithParams("https://api.voip.example/protimeSipVT/v2/checkPurchasesLimit", params, new TypeReference<ServiceResult<Boolean>>() {
        }, true);
        return purchasesLimit;
    }

    /**
     * The friend list and the user item are each JSON-encoded into their own form field, and
     * promotionId is sent as plain text.
     */
    public ServiceResult<Boolean> shareWithFriends(List<ListItem> friendItems, ListItem userItem, String promotionId, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();

        params.put("friends", mapper.writeValueAsString(friendItems));
        params.put("user", mapper.writeValueAsString(userItem));
        params.put("promotionId", promotionId);
        ServiceResult<Boolean> result = requestWithParams(
                "https://voip.example/zangiServices/fb/share", params,
                new TypeReference<ServiceResult<Boolean>>() {
                }, isFramework);

        return result;
    }

    /**
     * Always uses direct HTTP. The token goes under "deviceID", and the platform flag is the
     * literal "true".
     */
    public ServiceResult<String> registerPush(String token) throws IOException {
        Logger.debug(logTag, "registerPushNotification");
        Map<String, String> params = new HashMap<String, String>();

        params.put("deviceID", token);
        params.put("android", "true");

        ServiceResult<String> result = null;
        result = requestWithParams("https://api.voip.example/protimeSipVT/v2/registerpushnotification", params, new TypeReference<ServiceResult<String>>() {
        }, false);
        return result;
    }

    /**
     * Same fields as registerPush, but the caller chooses the path.
     */
    public ServiceResult<String> unregisterPush(String token, boolean isFramework) {
        Logger.debug(logTag, "unRegisterPushNotification");
        Map<String, String> params = new HashMap<String, String>();

        params.put("deviceID", token);
        params.put("android", "true");

        ServiceResult<String> result = null;
        result = requestWithParams("https://api.voip.example/protimeSipVT/v2/unregistrpushnotification", params, new TypeReference<ServiceResult<String>>() {
        }, isFramework);
        return result;
    }

    /**
     * The target number is sent under the key "callee".
     */
    public ServiceResult<String> requestCallback(String toPhoneNumber, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        params.put("callee", toPhoneNumber);

        ServiceResult<String> result = null;
        result = requestWithParams("https://api.voip.example/protimeSipVT/v2/callback", params, new TypeReference<ServiceResult<String>>() {
        }, isFramework);
        return result;
    }

    /**
     * The roaming number object is JSON-encoded into the single "roamingNumber" field.
     */
    public ServiceResult<String> editRoamingNumber(ZangiRoamingNumber roamingNumber, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        ObjectMapper mapper = new ObjectMapper();

        params.put("roamingNumber", mapper.writeValueAsString(roamingNumber));

        ServiceResult<String> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/editroamingnumberiso", params,
                new TypeReference<ServiceResult<String>>() {
                }, isFramework);

        return result;

    }

    /**
     * The id argument is sent under the key "country", the same key setRoamingActive uses.
     */
    public ServiceResult<String> deleteRoamingNumber(String roamingNumberId, boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("country", roamingNumberId);

        ServiceResult<String> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/deleteroamingnumberiso", params,
                new TypeReference<ServiceResult<String>>() {
                }, isFramework);

        return result;

    }

    /**
     * Sends the country whose roaming number should become active.
     */
    public ServiceResult<String> setRoamingActive(String roamingNumberCountry, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        params.put("country", roamingNumberCountry);

        ServiceResult<String> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/setroamingactiveiso", params,
                new TypeReference<ServiceResult<String>>() {
                }, isFramework);

        return result;

    }

    /**
     * Posts an empty form; the reply is decoded as a Boolean.
     */
    public ServiceResult<Boolean> rateUser(boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();
        ServiceResult<Boolean> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/rateuser", params, new TypeReference<ServiceResult<Boolean>>() {
        }, isFramework);
        return result;
    }

    /**
     * The flag is mapped to text: true sends join=1 and false sends join=0. This call is fixed to
     * the framework path.
     */
    public ServiceResult<Boolean> setUserSettings(boolean setting) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        params.put("join", (setting) ? "1" : "0");

        ServiceResult<Boolean> result = requestWithParams(
                "https://api.voip.example/protimeSipVT/v2/setusersettings", params,
                new TypeReference<ServiceResult<Boolean>>() {
                }, true);
        return result;
    }

    /**
     * Posts no parameters and returns the reply as a String.
     */
    public ServiceResult<String> getUserMining(boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();
        ServiceResult<String> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/getUserMining", params, new TypeReference<ServiceResult<String>>() {
        }, isFramework);

        return result;
    }

    /**
     * Fixed to the framework path. amount and currency are sent only as a pair: if either is null,
     * neither key is added, while the other three keys are always sent.
     */
    public ServiceResult<Boolean> validatePurchase(String packageName, String productId, String token, String amount, String currency) throws IOException {
        Map<String, String> params = new HashMap<String, String>();

        params.put("packageName", packageName);
        params.put("productId", productId);
        params.put("token", token);
        if (amount != null && currency != null) {
            params.put("amount", amount);
            params.put("currency", currency);
        }
        ServiceResult<Boolean> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/androidPurchases", params,
                new TypeReference<ServiceResult<Boolean>>() {
                }, true);
        return result;
    }

    /**
     * The card number is the only form field. The local mapper is not used.
     */
    public ServiceResult<Boolean> chargeCard(String cardNumber, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();

        params.put("card", cardNumber);

        ServiceResult<Boolean> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/chargingCard", params, new TypeReference<ServiceResult<Boolean>>() {
        }, isFramework);

        return result;
    }

    /**
     * The single string argument, though named params, is sent as the form field "bucketId".
     */
    public ServiceResult<Boolean> getAndroidPayments(String params, boolean isFramework) {
        Map<String, String> data = new HashMap<String, String>();

        data.put("bucketId", params);

        ServiceResult<Boolean> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/androidpayments", data, new TypeReference<ServiceResult<Boolean>>() {
        }, isFramework);

        return result;
    }

    /**
     * Sends the username, action, sticker id under "stId" and fbId.
     */
    public ServiceResult<Boolean> shareSticker(String username, String action, String stickerId, String fbId, boolean isFramework) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        ObjectMapper mapper = new ObjectMapper();

        params.put("username", username);
        params.put("action", action);
        params.put("stId", stickerId);
        params.put("fbId", fbId);
        ServiceResult<Boolean> result = requestWithParams("https://api.voip.example/zangiServices/fb/stshare", params,
                new TypeReference<ServiceResult<Boolean>>() {
                }, isFramework);
        return result;
    }

    /**
     * The reply is decoded as a list of integer ids.
     */
    public ServiceResult<List<Integer>> getMyStickers(boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();

        ServiceResult<List<Integer>> result = requestWithParams("https://api.voip.example/protimeSipVT/v2/getmystickers", params,
                new TypeReference<ServiceResult<List<Integer>>>() {
                }, isFramework);
        return result;
    }

    /**
     * A non-empty password is sent; an empty one is left out of the map. password must not be
     * null, since length() is called before any request is made. Both resellerEnabled branches
     * post the same map to setverify.
     */
    public ServiceResult<String> setVerify(String username, String password, String verifyCode, boolean isFramework) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        if (password.length() != 0) {
            params.put("password", password);
        }
        params.put("verifycode", verifyCode);
        ServiceResult<String> result = null;
        if (AppConstants.resellerEnabled) {
            result = requestWithParams("https://api.voip.example/protimeSipVT/v2/setverify",
                    params, new TypeReference<ServiceResult<String>>() {
                    }, isFramework);
        } else {
            result = requestWithParams("https://api.voip.example/protimeSipVT/v2/setverify",
                    params, new TypeReference<ServiceResult<String>>() {
                    }, isFramework);
        }
        return result;
    }

    /**
     * Clears the cookie store, so the next direct request carries no session cookie. Reports
     * false.
     */
    @Override
    public boolean stop() {

        clearCookies();
        Logger.debug(logTag, "stop");
        return false;
    }

    /**
     * Always reports false, whatever the state of the client.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * T comes from the caller's TypeReference through an unchecked cast, so the reference must
     * describe the type the caller assigns the result to. Any exception on either path is logged
     * and leaves the result null. The one early exit, when the audio service is not registered,
     * also returns null.
     */
    protected <T> T requestWithParams(String url, Map<String, String> params, TypeReference reference, boolean isFramework) {
        T result = null;

        // Direct path: a form POST through executeFormPost, which is synchronized, so direct
        // requests from different threads run one at a time.
        if (!isFramework) {
            try {
                String responseString = "";
                byte[] response = null;
                ObjectMapper mapper = new ObjectMapper();
                // Reply fields with no matching property in the target type are skipped instead of
                // failing the decode.
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                Logger.debug(logTag, "!!!!!getResponse HTTP start URL=" + url);
                response = executeFormPost(url, params);
                // Converted to text only for the debug log, using the platform's default charset.
                responseString = new String(response);
                Logger.debug(logTag, "!!!!!getResponse HTTP end =" + responseString);
                result = (T) mapper.readValue(response, reference);
            } catch (Exception e) {
                String msg = e.getMessage();
                if (msg == null) {
                    msg = "NullPointerException";
                }
                Logger.error(logTag, msg);
                Logger.error(logTag, msg, e);
            }
        } else {
            // Combines the millisecond clock with the shared counter. Two requests in the same
            // millisecond, say 1000, get "1000.7" and "1000.8", so their replies cannot be mixed
            // up.
            String requestId = System.currentTimeMillis() + "." + REQUEST_SEQUENCE.incrementAndGet();

            try {
                // If the audio service is not registered, the method returns null at once without
                // sending. No map entry exists yet; the finally block's remove then does nothing.
                if (!ServiceEngine.getInstance().getAudioService().isRegistered()) {
                    Logger.debug(logTag, "!!!!!HTTP SERVICE  httpRequest engine is NOT CONNECTED skipping");
                    return result;
                }
                // One fresh holder per request. It serves both as the reply slot and as the
                // monitor that the receiver notifies.
                ResponseHolder holder = new ResponseHolder();
                ObjectMapper mapperParams = new ObjectMapper();
                // The form map is sent as a JSON object instead. For example, a map with
                // number=123 becomes {"number":"123"}.
                String requestJsonString = mapperParams.writeValueAsString(params);
                // The entry must exist before the wrapper is called. Otherwise a fast reply would
                // find no holder, be dropped, and the caller would wait the full 20 s.
                pendingResponses.put(requestId, holder);
                Logger.debug(logTag, "!!!!!getResponse RTMP start URL=" + url);
                // Hands the id, target and JSON parameters to the wrapper. The reply comes back
                // asynchronously through ResponseReceiver.onResponse.
                ZangiWrapper.httpRequest(requestId, url, requestJsonString);
                // Waits at most 20 s, matching the HTTP timeouts set in the constructor. The body
                // is checked after the wait whether or not notifyAll ran. A reply stored before
                // the wait began is used at once.
                synchronized (holder) {
                    if (holder.body == null) holder.wait(20000);
                }
                Logger.debug(logTag, "!!!!!getResponse RTMP end");
                ObjectMapper mapper = new ObjectMapper();
                mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                // A null body means no reply arrived within the wait, and the method returns null.
                if (holder.body == null) {
                    return result;
                }
                // Decodes the reply text into the requested type, ignoring unknown properties as
                // on the direct path.
                result = (T) mapper.readValue(holder.body, reference);
            } catch (Exception e) {
                String msg = e.getMessage();
                if (msg == null) {
                    msg = "NullPointerException";
                }
                Logger.error(logTag, msg);
                Logger.error(logTag, msg, e);
            } finally {
                // may have timed out, so remove the pending response holder if it
                // exists.
                pendingResponses.remove(requestId);
            }
        }

        return result;
    }

    /**
     * Direct-HTTP-only counterpart of requestWithParams that posts a prepared string as the whole
     * body. Failures are logged the same way and give null.
     */
    protected <T> T requestWithBody(String url, String body, TypeReference reference) {
        T result = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Logger.debug(logTag, "!!!!!getResponse HTTP start URL=" + url);
            // Shares the synchronized lock with executeFormPost, so raw-body and form requests do
            // not overlap.
            byte[] responseString = executeRawPost(url, body);
            Logger.debug(logTag, "!!!!!getResponse HTTP end =" + new String(responseString));
            result = (T) mapper.readValue(responseString, reference);
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "NullPointerException";
            }
            Logger.error(logTag, msg);
            Logger.error(logTag, msg, e);
        }

        return result;
    }

    /**
     * One per framework request. body stays null until ResponseReceiver stores the reply.
     */
    static class ResponseHolder {
        public String body = null;
    }

    /**
     * Expects text shaped like a small JSON object whose value is a Set-Cookie line. It stores one
     * cookie built from that line, with its domain forced to the fixed API host. Parse errors from
     * malformed input, such as a missing '=' or a non-numeric Max-Age, propagate to the caller.
     */
    public void setCookieFromHeader(String setCookieHeaderValue) {

        // Splits on the three-character sequence of quote, colon, quote. The text after the first
        // such separator is taken as the cookie line.
        String values[] = setCookieHeaderValue.split("\":\"");
        // check the cookie string for anything acceptable
        if (values.length < 2) {
            // no cookie in the value: log in again with the stored credentials
            register(
                    ServiceEngine.getInstance().getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""),
                    ServiceEngine.getInstance().getConfigService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PreferenceKeys.NULL_KEY),
                    "4.0.0");
        } else {
            // Drops the last two characters, the closing quote and brace. For the input
            // {"Set-Cookie":"sid=abc; Path=/; Secure"}, values[1] is sid=abc; Path=/; Secure"} and
            // becomes sid=abc; Path=/; Secure. values[1] needs at least two characters here.
            String trim = values[1].substring(0, values[1].length() - 2);
            String[] cookieStrings = trim.split(";");
            // The first ';' segment holds name=value; in the example above that gives name sid and
            // value abc. Later segments are attributes.
            String[] nameValueCookie = cookieStrings[0].split("=");
            // check for cookie name
            String cookieName = nameValueCookie[0].trim();

// check for cookie value
            String cookieValue = nameValueCookie[1].trim();

// construct cookie to store in store
            BasicClientCookie cookie = new BasicClientCookie(cookieName, cookieValue);

// set cookie attributes
            for (int i = 1; i < cookieStrings.length; ++i) {
                // In the example, " Path=/" gives attribute Path with value /, and " Secure" gives
                // a flag with no value. Attributes not handled below, such as Expires, are
                // ignored.
                String[] variables = cookieStrings[i].trim().split("=");
                String attribute = variables[0].trim();
// check for HTTPonly attribute
                if (attribute.equalsIgnoreCase("httponly")) {
                    // HttpOnly has no meaning for a client-side store, so it is skipped.
                    continue;
                } else if (attribute.equalsIgnoreCase("secure")) {
                    // Marks the cookie as secure, so it is sent only over HTTPS.
                    cookie.setSecure(true);
                } else if (variables.length == 2) {
                    String value = variables[1].trim();
// check for max-age attribute
                    if (attribute.equalsIgnoreCase("max-age")) {
                        // The number is added to the current time as a count of seconds:
                        // Max-Age=3600 sets the expiry 3600 s from now. A value that is not a
                        // whole number throws NumberFormatException out of this method.
                        long maxAge = Long.parseLong(value);
// set cookie expiry date
                        cookie.setExpiryDate(new Date((System.currentTimeMillis() + maxAge * 1000L)));
                    }
// check for domain attribute
                    else if (attribute.equalsIgnoreCase("domain")) {
                        // This Domain value is replaced a few lines below.
                        cookie.setDomain(value);
                    }
// check for path attribute
                    else if (attribute.equalsIgnoreCase("path")) {
                        // Path limits which request paths receive the cookie; in the example it is
                        // "/".
                        cookie.setPath(value);
                    }
// check for comment attribute
                    else if (attribute.equalsIgnoreCase("comment")) {
                        // Stored on the cookie but not used anywhere in this class.
                        cookie.setComment(value);
                    }
                }
            }
            // Whatever Domain the header gave, the cookie's domain is set to the fixed API host,
            // with any ":port" part cut off by the split.
            String[] domainArr = "api.voip.example".split(":");
            if (domainArr.length > 0) {
                String domainParse = domainArr[0];
                cookie.setDomain(domainParse);
            } else {
                cookie.setDomain("api.voip.example");
            }
            // The store is emptied first, so afterward it holds only this one cookie.
            clearCookies();
            httpClient.getCookieStore().addCookie(cookie);
            Logger.info(logTag, "Http cookie set");
        }

    }

    /**
     * Synchronized on the instance, so direct requests run one after another. Network errors and
     * the 20 s timeouts surface as IOException to requestWithBody. The reply body is returned
     * whatever the HTTP status is.
     */
    protected synchronized byte[] executeRawPost(final String url, final String body)
            throws IOException {
        // The cookie policy is set again on each call, because other methods replace the client's
        // parameter set with one that lacks it.
        httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.RFC_2109);
        HttpPost request = new HttpPost(url);
        request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        request.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        request.setHeader("Accept-Charset", "utf-8");
        // getBytes uses the platform's default charset, unlike the explicit utf-8 in
        // executeFormPost.
        byte[] entity = body.getBytes();
        request.setEntity(new ByteArrayEntity(entity));
        HttpResponse response = null;

        byte[] body2 = null;
        response = httpClient.execute(request, httpContext);
        if (response != null) {
            // Reads the whole entity into memory. An error page comes back as bytes too, makes the
            // JSON decode fail upstream, and so yields a null result.
            body2 = EntityUtils.toByteArray(response.getEntity());
        }

        return body2;
    }

    /**
     * Same locking, headers and cookie policy as executeRawPost, but the map is sent as a
     * URL-encoded form. Fields appear in HashMap iteration order, not in the order they were put.
     */
    protected synchronized byte[] executeFormPost(final String url, final Map<String, String> params)
            throws IOException {
        httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.RFC_2109);
        HttpPost request = new HttpPost(url);
        request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
        request.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        request.setHeader("Accept-Charset", "utf-8");

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Each map entry becomes one form field with its key and value unchanged; encoding happens
        // in the entity.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        // Encodes the fields as UTF-8 form data; for example, to = "a b" is sent as to=a+b.
        request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
        HttpResponse response = null;

        byte[] body = null;
        response = httpClient.execute(request, httpContext);
        if (response != null) {
            body = EntityUtils.toByteArray(response.getEntity());
        }

        return body;
    }

    /**
     * Empties the shared cookie store, so the next direct request goes out with no session cookie.
     * stop and setCookieFromHeader both call it.
     */
    public void clearCookies() {
        httpClient.getCookieStore().clear();
    }
}
