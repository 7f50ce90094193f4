package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.account.AccountSettings;
import com.zalrebex.zangi.core.model.country.Country;

import java.util.List;

/**
 * Country lookups plus account settings storage. Items returned here are Country objects, while
 * saveItem and getAccount work with AccountSettings.
 */
public interface ItemService extends ServiceState {

    /**
     * Should be used to get list of all available items
     * <p/>
     *
     */
    public List<Country> getItems();

    /**
     * Use this method to get item by it's id.
     * <p/>
     *
     * @param id The tag uniquely identify item domain object
     */
    public Country getItem(String id);

    /**
     * Store or update given item
     * <p/>
     *
     * @param accountSettings Item object to create/update
     */
    public void saveItem(AccountSettings accountSettings);

    /**
     * Get all items of particular type
     * <p/>
     *
     * @param type Type of items that will be returned by implementation
     */
    public List<Country> getItemsByType(int type);

    /**
     * Get all Jid items
     * <p/>
     *
     */
    public List<Country> getItemsByJid(String type);

    /**
     * Get Country by Number
     * <p/>
     *
     */
    public Country getItemByNumber(String type);

    /**
     * Looks up the stored account settings for a jid.
     */
    public AccountSettings getAccount(String jid);
}
