package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.account.AccountSettings;
import com.zalrebex.zangi.core.model.country.Country;

import java.util.List;

/**
 * Country lookups plus account settings storage. Items returned here are Country objects, while
 * saveAccountSettings and getAccountSettings work with AccountSettings.
 */
public interface ItemService extends ServiceState {

    /**
     * Should be used to get list of all available items
     * <p/>
     *
     */
    public List<Country> getAllCountries();

    /**
     * The country with that ISO code, e.g. "AM".
     */
    public Country getCountryByIso(String iso);

    /**
     * Store or update given item
     * <p/>
     *
     * @param accountSettings Item object to create/update
     */
    public void saveAccountSettings(AccountSettings accountSettings);

    /**
     * The countries with that phone code.
     */
    public List<Country> getCountriesByCode(int code);

    /**
     * The country with that exact title.
     */
    public Country getCountryByTitle(String title);

    /**
     * Countries whose title or phone code starts with the text.
     */
    public List<Country> searchCountries(String text);

    /**
     * Looks up the stored account settings for a jid.
     */
    public AccountSettings getAccountSettings(String jid);
}
