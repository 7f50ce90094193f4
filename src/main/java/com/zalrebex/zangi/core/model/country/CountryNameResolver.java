package com.zalrebex.zangi.core.model.country;

import java.util.Currency;
import java.util.Locale;

/**
 * Finds the ISO country code (the name of a flag) for a country name or a currency, using the
 * platform's locale data.
 */
public final class CountryNameResolver {
    private static final CountryNameResolver INSTANCE = new CountryNameResolver();

    private CountryNameResolver() {
    }

    public static CountryNameResolver getInstance() {
        return INSTANCE;
    }

    /**
     * The ISO code of the country whose English name the description starts with, e.g.
     * "Armenia Mobile" gives "AM"; "" when none matches.
     */
    public String getCountryCode(String description) {
        if (description != null) {
            String d = description.toLowerCase(Locale.US);
            String best = "";
            int bestLength = 0;
            for (String iso : Locale.getISOCountries()) {
                String name = new Locale("", iso).getDisplayCountry(Locale.US).toLowerCase(Locale.US);
                if (!name.isEmpty() && name.length() > bestLength && d.startsWith(name)) {
                    best = iso;
                    bestLength = name.length();
                }
            }
            return best;
        }
        return "";
    }

    /**
     * The ISO code of a country that uses the currency, e.g. "AMD" gives "AM"; null when none.
     */
    public String getCountryName(String currencyCode) {
        if (currencyCode == null) {
            return null;
        }
        for (String iso : Locale.getISOCountries()) {
            try {
                Currency c = Currency.getInstance(new Locale("", iso));
                if (c != null && c.getCurrencyCode().equalsIgnoreCase(currencyCode)) {
                    return iso;
                }
            } catch (IllegalArgumentException e) {
                // no currency for this region
            }
        }
        return null;
    }
}
