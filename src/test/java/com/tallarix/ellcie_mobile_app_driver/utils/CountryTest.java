package com.tallarix.ellcie_mobile_app_driver.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

/**
 * The profile's country list on a phone that is not in English.
 */
public class CountryTest {

    @Test
    public void theCountriesListedFirstHaveTheirIsoCodeInThePhonesLanguage() {
        List<String> countries = Country.getListOfCountries(Locale.FRANCE);
        assertEquals("FR", Country.getIsoCodeByCountryName(Locale.FRANCE, countries.get(0)));
        assertEquals("CH", Country.getIsoCodeByCountryName(Locale.FRANCE, countries.get(1)));
    }
}
