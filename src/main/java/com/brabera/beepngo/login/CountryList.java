/*
 * Builds, once per process, a list of every ISO country code paired with its name in the default
 * locale, sorted by that name, plus a map from code to country. getInstance creates the single
 * shared instance under a lock. Later calls return that instance whatever context they pass, so
 * names stay in the locale that was in force at the first call. indexOf relies on the list keeping
 * the same name order that Country.compareTo defines.
 */
package com.brabera.beepngo.login;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

public class CountryList {

    private static final Object lock = new Object[0];
    private static CountryList instance;

    private final List<Country> countries;
    private final Map<String, Country> countriesByCode = new HashMap<String, Country>();

    private CountryList(Context context) {
        context.getApplicationContext();

        List<Country> countryList = new ArrayList<Country>();

        String[] ISOCountries = Locale.getISOCountries();
        for (String countryCode : ISOCountries) {
            Locale locale = new Locale("", countryCode);
            String countryName = locale.getDisplayCountry();
            Country country = new Country(countryCode, countryName);
            countryList.add(country);
            countriesByCode.put(countryCode, country);
        }
        // Sorting by display name is what lets indexOf use a binary search; the list is then
        // wrapped read-only so that order cannot change afterwards.
        Collections.sort(countryList);
        countries = Collections.unmodifiableList(countryList);
    }

    public static CountryList getInstance(@NonNull Context context) {
        synchronized (lock) {
            if (context == null) {
                throw new NullPointerException("context");
            }
            if (instance == null) {
                instance = new CountryList(context);
            }
            return instance;
        }
    }

    public List<Country> getCountries() {
        return countries;
    }

    public Country getCountryByCode(String countryCode) {
        return countriesByCode.get(countryCode);
    }

    /**
     * Returns the position in the name-sorted list, or a negative value if no country with that
     * name is present; matching is by name only, so a different Country object with an equal name
     * finds the same index.
     */
    public int indexOf(Country country) {
        return Collections.binarySearch(countries, country);
    }

    public static class Country implements Comparable<Country> {

        private final String code;
        private final String name;

        public Country(String countryCode, String countryName) {
            this.code = countryCode;
            this.name = countryName;
        }

        public String getCode() {
            return code;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int compareTo(Country o) {
            return compareByName(o);
        }

        public int compareByName(Country other) {
            return name.compareTo(other.name);
        }
    }
}
