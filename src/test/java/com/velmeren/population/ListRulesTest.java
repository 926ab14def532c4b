/*
 * Three Robolectric tests. The first loads the index through MainActivity.CountryIndex and checks
 * its grouping and year range, and the yearly and daily change each row takes from the next
 * five-year row. The second walks a CountryAdapter over six hand-made rows through area-type,
 * sort, region, search and indicator changes. The third formats one row's figures under the US
 * locale and checks that a per-second rate survives Java serialization. The row helper builds the
 * rows, and names reads the adapter's order back through its item ids.
 */
package com.velmeren.population;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the countries list rests on: the index and its rates, the adapter's filter and sort, the figures' format. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    /**
     * The Robolectric application, which both the index load and the adapter need.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Parses the area line into a Country and then overwrites its name, so the rows' names come
     * only from the test and not from the data.
     */
    private static CountryYear row(String areaLine, String name, String figures) {
        Country country = Country.parse(areaLine);
        country.name = name;
        // The -1 limit keeps trailing empty fields, so every column keeps its position:
        // "250;2020;1234.5;;;365" still has 6 fields.
        return new CountryYear(country, figures.split(";", -1));
    }

    @Test
    public void indexGroupsTheFiguresAndRunsEachToTheNextRow() throws Exception {
        MainActivity.CountryIndex index = MainActivity.CountryIndex.load(context);
        List<String> continents = new ArrayList<>();
        for (Country continent : index.continents) continents.add(continent.name);
        // Exactly two continents are loaded, Europe and Asia.
        assertTrue(continents.containsAll(List.of("Europe", "Asia")) && continents.size() == 2);
        // Code 926 is a region: in 2020 it is Western Europe with two children.
        Country westernEurope = index.itemsByYearAndCode.get(2020).get("926").country;
        assertEquals("Western Europe", westernEurope.name);
        assertEquals(2, westernEurope.children.size());
        // 2095 is the last loaded year and 2100 is absent. Code 250 has one row for each of the 30
        // loaded years.
        assertTrue(index.itemsByYear.containsKey(2095));
        assertNull(index.itemsByYear.get(2100));
        assertEquals(30, index.itemsByCode.get("250").size());

        CountryYear y2020 = index.itemsByYearAndCode.get(2020).get("250");
        CountryYear y2025 = index.itemsByYearAndCode.get(2025).get("250");
        // The yearly change is the five-year population difference over 5. If 2025 were 500 above
        // 2020, POP_VAR_YEAR would be 100 and POP_VAR_DAY 100/365.
        double perYear = (y2025.getValue(CountryYear.Indicator.POPULATION) - y2020.getValue(CountryYear.Indicator.POPULATION)) / 5;
        assertEquals(perYear, y2020.getValue(CountryYear.Indicator.POP_VAR_YEAR), 1e-6);
        assertEquals(perYear / 365, y2020.getValue(CountryYear.Indicator.POP_VAR_DAY), 1e-6);
        // Calendar.set leaves the current milliseconds in place, which the tolerance of 1 covers.
        // The 2020 figure is read as standing on 1 July 2020, so one year on it has grown by one
        // year's change.
        Calendar yearLater = Calendar.getInstance();
        yearLater.set(2021, Calendar.JULY, 1, 0, 0, 0);
        assertEquals(y2020.getValue(CountryYear.Indicator.POPULATION) + perYear,
                y2020.getValueAt(CountryYear.Indicator.POPULATION, yearLater), 1);
        // 2095 still gets its change from the 2100 row that is not loaded.
        assertTrue(index.itemsByYearAndCode.get(2095).get("250").hasIndicator(CountryYear.Indicator.POP_VAR_YEAR));

        // hasDataFor is false for the World row's area, which is empty, and for an unknown code.
        assertTrue(index.hasDataFor("250", CountryYear.Indicator.SUPERFICIE));
        assertFalse(index.hasDataFor("900", CountryYear.Indicator.SUPERFICIE));
        assertFalse(index.hasDataFor("999", CountryYear.Indicator.POPULATION));
    }

    @Test
    public void adapterFiltersByTypeTextRegionAndIndicatorAndSortsWithTheWorldFirst() {
        // World and Europe have empty region fields. Égypte, Espagne and Allemagne have an area
        // and Japon has none, which the SUPERFICIE filter later relies on.
        ArrayList<CountryYear> items = new ArrayList<>(List.of(
                row("900;;;;;;;", "World", "900;2020;7800000"),
                row("818;2;2;15;;1001450;;", "Égypte", "818;2020;102000"),
                row("724;150;150;39;;505990;;", "Espagne", "724;2020;47000"),
                row("276;150;150;155;;357588;;", "Allemagne", "276;2020;83000"),
                row("392;142;142;30;;;;", "Japon", "392;2020;126000"),
                row("150;;;;;;;", "Europe", "150;2020;747000")));
        CountryAdapter adapter = new CountryAdapter(context, R.layout.affichage_pays_data, items, null, Calendar.getInstance());
        adapter.setAreaType(Country.AreaType.PAYS);
        // The default order is World first, then the largest population first: 126000, 102000,
        // 83000, 47000.
        adapter.filter();
        assertEquals(List.of("World", "Japon", "Égypte", "Allemagne", "Espagne"), names(adapter, items));
        // DOWN gives ascending populations, with World still first.
        adapter.setSortOrder(CountryAdapter.SortOrder.DOWN);
        adapter.resort();
        assertEquals(List.of("World", "Espagne", "Allemagne", "Égypte", "Japon"), names(adapter, items));
        // Égypte sorts between Allemagne and Espagne, so É is compared as E (Eg before Es). A raw
        // char compare would put it after Japon.
        adapter.setSortOrder(CountryAdapter.SortOrder.ALPHA_UP);
        adapter.resort();
        assertEquals(List.of("World", "Allemagne", "Égypte", "Espagne", "Japon"), names(adapter, items));
        adapter.setSortOrder(CountryAdapter.SortOrder.ALPHA_DOWN);
        adapter.resort();
        assertEquals(List.of("World", "Japon", "Espagne", "Égypte", "Allemagne"), names(adapter, items));

        // setRegionFilter refilters without a call to filter(). Only the two rows whose region
        // fields are 150 stay, and World goes too.
        adapter.setRegionFilter("150");
        assertEquals(List.of("Espagne", "Allemagne"), names(adapter, items));
        adapter.setRegionFilter(null);
        // Matching ignores case: "MAGNE" finds Allemagne.
        adapter.setSearchText("MAGNE");
        assertEquals(List.of("Allemagne"), names(adapter, items));
        adapter.setSearchText(null);
        adapter.setIndicator(CountryYear.Indicator.SUPERFICIE);
        adapter.filter();
        // Only rows that have an area stay: Égypte, Espagne and Allemagne. World and Japon drop
        // out.
        assertEquals(3, adapter.getItemCount());
        adapter.setIndicator(CountryYear.Indicator.POPULATION);
        adapter.setAreaType(Country.AreaType.CONTINENT);
        adapter.filter();
        // The continent type keeps World and Europe, with World first.
        assertEquals(List.of("World", "Europe"), names(adapter, items));
    }

    /** The rows' names, by the stable ids (codes) the adapter gives its rows. */
    private static List<String> names(CountryAdapter adapter, List<CountryYear> items) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            for (CountryYear item : items) {
                // Item ids are the codes read as longs. The codes here are unique, so each adapter
                // row adds exactly one name.
                if (Long.parseLong(item.country.code) == adapter.getItemId(i)) names.add(item.country.name);
            }
        }
        return names;
    }

    @Test
    public void figuresAreFormattedByKindAndMoveWithTheirRate() throws Exception {
        // The US locale fixes the comma for grouping and the dot for decimals that the expected
        // strings use.
        Locale.setDefault(Locale.US);
        CountryYear year = row("250;150;150;155;;551695;;", "France",
                "250;2020;1234.5;;;365;1.834;;;;;;;;12.34");
        // The population column holds thousands: 1234.5 shows as 1,234,500.
        assertEquals("1,234,500", year.getFormatted(CountryYear.Indicator.POPULATION));
        // The 365 in column 5 shows as 1,000 a day, and fertility keeps two decimals.
        assertEquals("1,000", year.getFormatted(CountryYear.Indicator.BIRTHS_DAY));
        assertEquals("1.83", year.getFormatted(CountryYear.Indicator.FERTILITY));
        // Birth rate 12.34 shows as 1.23%, and the area comes from the area line. The empty deaths
        // column gives an empty string.
        assertEquals("1.23%", year.getFormatted(CountryYear.Indicator.BIRTH_RATE));
        assertEquals("551,695", year.getFormatted(CountryYear.Indicator.SUPERFICIE));
        assertEquals("", year.getFormatted(CountryYear.Indicator.DEATHS));
        // Positive changes get an explicit "+" and negative ones keep their "-".
        year.setValue(CountryYear.Indicator.POP_VAR_YEAR, 1200);
        assertEquals("+1,200", year.getFormatted(CountryYear.Indicator.POP_VAR_YEAR));
        year.setValue(CountryYear.Indicator.POP_VAR_DAY, -35);
        assertEquals("-35", year.getFormatted(CountryYear.Indicator.POP_VAR_DAY));

        // A yearly rate of the number of seconds in 365 days is one person a second. Ten seconds
        // past 1 July 2020 gives 1,234,500 + 10.
        year.getEstimate(CountryYear.Indicator.POPULATION).setYearlyRate(365 * 24 * 60 * 60);
        Calendar tenSecondsOn = Calendar.getInstance();
        tenSecondsOn.set(2020, Calendar.JULY, 1, 0, 0, 10);
        assertEquals(1234510, year.getValueAt(CountryYear.Indicator.POPULATION, tenSecondsOn), 1.5);
        // The copy made through Java serialization must keep the rate, or its estimate would stay
        // at 1,234,500.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(year);
        CountryYear copy = (CountryYear) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(1234510, copy.getValueAt(CountryYear.Indicator.POPULATION, tenSecondsOn), 1.5);
    }
}
