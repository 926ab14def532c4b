/*
 * Retained fragment that survives configuration changes and exposes the data held by a
 * MainActivity.CountryIndex given through setListener; until a listener is set, each getter
 * returns null and filterStats returns false.
 */
package com.velmeren.population;

import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

public class PopulationDataFragment extends Fragment {

    /**
     * Source of every collection returned here; the getters return its fields directly.
     */
    private MainActivity.CountryIndex listener;

    /**
     * True only when a listener is set and it reports data for that code and indicator.
     */
    public boolean filterStats(String code, CountryYear.Indicator theFilter) {
        return listener != null && listener.hasDataFor(code, theFilter);
    }

    public void setListener(MainActivity.CountryIndex listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the listener reference, across activity recreation.
        setRetainInstance(true);
    }

    public ArrayList<Country> getCountries() {
        if (listener == null) {
            return null;
        }

        return listener.continents;
    }

    public SparseArray<HashMap<String, CountryYear>> getStatsByYear() {
        if (listener == null) {
            return null;
        }

        return listener.itemsByYearAndCode;
    }

    public HashMap<Integer, ArrayList<CountryYear>> getGroupedStats() {
        if (listener == null) {
            return null;
        }

        return listener.itemsByYear;
    }

    public HashMap<String, ArrayList<CountryYear>> getStatsByCategory() {
        if (listener == null) {
            return null;
        }

        return listener.itemsByCode;
    }
}
