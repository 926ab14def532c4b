/*
 * Supplies the country list, per-country and per-year statistics, and whether an indicator has
 * data for a given country.
 */
package com.velmeren.population;

import java.util.ArrayList;

public interface IPaysStatsProvider {
    public ArrayList<Country> getAllPays();

    public ArrayList<CountryYear> getStatsFor(String codePays);

    public ArrayList<CountryYear> getStatsForYear(int year);

    public CountryYear getStat(int year, String codePays);

    public boolean isAvailable(String codePays, CountryYear.Indicator dataType);

}
