package com.tallarix.ellcie_mobile_app_driver.utils;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static cache of country names. It is built once with the first locale passed and reused, even
 * when later calls pass another locale.
 */
public class Country {

    private static HashMap<String, String>  mCountries = null; // Filled lazily the first time the list is accessed.
    private static ArrayList<String>        mCountriesName = null;

    private static void initCountries(Locale mainLocale) {
        String[] countries = Locale.getISOCountries(); // ISO name look : FR, IT, CH, CA, ...

        // LinkedHashMap keeps the ISO list order. Keys are names in mainLocale and values are ISO
        // codes.
        mCountries = new LinkedHashMap<String, String>();
        mCountriesName = new ArrayList<>();

        // Set the first elements in the list : France then Switzerland
        Locale locale = new Locale("", "FR");

        // France and Switzerland are named in mainLocale and get their map entries below. They
        // appear again below in ISO order, so the list holds each of them twice.
        mCountriesName.add(locale.getDisplayCountry(mainLocale));
        locale = new Locale("", "CH");
        mCountriesName.add(locale.getDisplayCountry(mainLocale));

        // Add all other countries.
        for (String country : countries) {
            locale = new Locale("", country);

            mCountriesName.add(locale.getDisplayCountry(mainLocale));
            // If two codes share a display name, the later code replaces the earlier one in the
            // map.
            mCountries.put(locale.getDisplayCountry(mainLocale), locale.getCountry());
        }
    }

    /**
     * Returns the list of countries in the phone's language.
     *
     * @param mainLocale  Phone's language.
     * @return  List of countries' name.
     */
    public static List<String> getListOfCountries(Locale mainLocale) {
        if (mCountries == null) {
            initCountries(mainLocale);
        }
        // This returns the cached list itself, so a caller that modifies it changes every later
        // result.
        return mCountriesName;
    }

    /**
     * Give the ISO name by giving the country name (name in phone's language).
     *
     * @param mainLocale    Phone's language.
     * @param countryName   Country name.
     * @return  Country ISO name, null if the name does not exist.
     */
    @Nullable
    public static String getIsoCodeByCountryName(Locale mainLocale, String countryName) {

        if (mCountries == null) {
            initCountries(mainLocale);
        }
        // The match is exact and case-sensitive against names in the locale used when the cache
        // was built.
        if (mCountries.containsKey(countryName)) {
            return (mCountries.get(countryName));
        }
        else {
            return (null);
        }
    }

    /**
     * Get the country name (in the default locale's language) by using the ISO country name.
     *
     * @param countryISOCode    ISO country name.
     * @return  Name of the country in the default locale's language.
     */
    @Nullable
    public static String getCountryNameByIsoCode(String countryISOCode) {
        Locale  locale = new Locale("", countryISOCode);

        // This uses the default locale at call time, not the locale the cache was built with.
        return (locale.getDisplayCountry());
    }
}
