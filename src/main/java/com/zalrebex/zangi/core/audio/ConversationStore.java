/*
 * Exposes country lookups and account-settings storage as an ItemService by delegating to
 * CountryStore and UserCredentialsStore. Every lookup and write is synchronized on this instance,
 * and isEnabled closes the shared AccountDatabaseHelper.
 */
package com.zalrebex.zangi.core.audio;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.db.AccountDatabaseHelper;
import com.zalrebex.zangi.core.database.CountryStore;
import com.zalrebex.zangi.core.database.UserCredentialsStore;
import com.zalrebex.zangi.core.model.account.AccountSettings;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.service.ItemService;

import java.util.List;

public class ConversationStore extends CoreServiceBase implements ItemService {

	CountryStore messageDao = null;
	private UserCredentialsStore chatDao = null;
	Country current = null;

	/**
	 * Both stores are created once, from the application context, and reused for every call.
	 */
	public ConversationStore() {
		context = ZangiApplication.getContext();
		messageDao = new CountryStore(context);
		chatDao = new UserCredentialsStore(context);
	}

	@Override
	public boolean isAvailable() {
		// The helper returned by getInstance is discarded; the method always returns true.
		AccountDatabaseHelper.getInstance(context);
		return true;
	}

	/**
	 * Closes the helper returned by getInstance and always returns true. The lookups below share
	 * this instance's lock, because CountryStore and UserCredentialsStore close the same database.
	 */
	@Override
	public synchronized boolean isEnabled() {
		AccountDatabaseHelper.getInstance(context).close();
		return true;
	}

	@Override
	public synchronized List<Country> getAllCountries() {
		return messageDao.getAllCountries();
	}

	@Override
	public synchronized Country getCountryByTitle(String title) {
		return messageDao.findByTitle(title);

	}

	@Override
	public synchronized Country getCountryByIso(String iso) {
		return messageDao.findByIso(iso);
	}
	
	@Override
	public synchronized List<Country> searchCountries(String number) {
		// The argument is passed unchanged to searchByName.
		return messageDao.searchByName(number);
	}

	@Override
	public synchronized List<Country> getCountriesByCode(int code) {
		return messageDao.findByCode(code);
	}

	@Override
	public synchronized AccountSettings getAccountSettings(String jid) {
		return chatDao.findCredentials(jid);
	}
	
	@Override
	public synchronized void saveAccountSettings(AccountSettings accountSettings) {
		// The lock is reentrant, so calling getAccountSettings here is allowed. The lookup and the
		// write then happen under one lock, so two saves for the same jid through this instance
		// cannot both take the insert path.
		AccountSettings account = getAccountSettings(accountSettings.getJid());
		if(account == null) {
			chatDao.saveCredentials(accountSettings);
		} else {
			chatDao.updateCredentials(accountSettings);
		}
	}
}
