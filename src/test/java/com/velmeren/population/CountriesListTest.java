/*
 * Checks the countries list of MainActivity under Robolectric, reading row names and flags after a
 * forced layout. It covers the population order and the running date, the reverse and A-Z sorts,
 * the continent, region and data-type spinners, and recreation. It also checks that the search
 * field filters rows and disappears on the map tab.
 */
package com.velmeren.population;

import android.app.DatePickerDialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountriesListTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // The controller is kept so a test can recreate the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<TextView> nameViews() {
        // Idling first applies pending list updates. The fixed layout then binds every row.
        idle();
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            views.add(list.getChildAt(i).findViewById(R.id.pays_data_nom));
        }
        return views;
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (TextView view : nameViews()) names.add(view.getText().toString());
        return names;
    }

    /** The resource id of each row's flag, 0 for a row without one. */
    private List<Integer> flags() {
        List<Integer> flags = new ArrayList<>();
        for (TextView view : nameViews()) {
            Drawable left = view.getCompoundDrawables()[0];
            // getCreatedFromResId gives the resource id the drawable was loaded from.
            flags.add(left == null ? 0 : shadowOf(left).getCreatedFromResId());
        }
        return flags;
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    @Test
    public void listShowsWorldThenCountriesByPopulationAndItsDateRuns() {
        // World comes first, then the countries by falling population. The World row has no flag.
        assertEquals(List.of("World", "China", "Japan", "Germany", "France"), rows());
        assertEquals(List.of(0, R.drawable.f156, R.drawable.f392, R.drawable.f276, R.drawable.f250), flags());
        TextView date = activity.findViewById(R.id.date_text);
        String before = date.getText().toString();
        // Advancing the clock by just over a second lets the running date change its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNotEquals(before, date.getText().toString());

        activity.findViewById(R.id.play_pause).performClick();
        date.performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1950, ((SeekBar) activity.findViewById(R.id.seek_annee)).getProgress());
    }

    @Test
    public void sortButtonsSpinnersAndFilterChangeTheRows() {
        activity.findViewById(R.id.liste_sort).performClick();
        // The reverse sort and the A-Z sort both keep World first.
        assertEquals(List.of("World", "France", "Germany", "Japan", "China"), rows());
        activity.findViewById(R.id.liste_sort_alpha).performClick();
        assertEquals(List.of("World", "China", "France", "Germany", "Japan"), rows());
        select(R.id.filtre_continent_spinner, 1);
        // Continent position 1 leaves only its countries, and World drops out.
        assertEquals(List.of("France", "Germany"), rows());
        select(R.id.region_spinner, 1);
        // Region position 1 lists continents and position 2 lists regions. These rows have no
        // flags, as the next check shows.
        assertEquals(List.of("World", "Asia", "Europe"), rows());
        select(R.id.region_spinner, 2);
        assertEquals(List.of("World", "Eastern Asia", "Western Europe"), rows());
        assertEquals(List.of(0, 0, 0), flags());
        select(R.id.region_spinner, 0);
        select(R.id.spinner_data_type, 23);
        // With the A-Z sort still on, the data type at position 23 leaves only the four countries.
        assertEquals(List.of("China", "France", "Germany", "Japan"), rows());
        select(R.id.filtre_continent_spinner, 1);
        // After recreation the continent filter and the countries tab are still in force.
        activity = controller.recreate().get();
        assertEquals(List.of("France", "Germany"), rows());
        assertTrue(activity.isOnCountriesTab());
    }

    @Test
    public void searchFieldFiltersTheRowsByNameOnTheCountriesTabOnly() {
        // The search button expands the SearchView, so its text field is shown.
        activity.findViewById(androidx.appcompat.R.id.search_button).performClick();
        EditText search = activity.findViewById(androidx.appcompat.R.id.search_src_text);
        assertTrue(search.isShown());
        search.setText("an");
        // "an" keeps the three names that contain it, still in population order; an empty text
        // brings back every row.
        assertEquals(List.of("Japan", "Germany", "France"), rows());
        search.setText("zz");
        assertEquals(List.of(), rows());
        search.setText("");
        assertEquals(List.of("World", "China", "Japan", "Germany", "France"), rows());
        shadowOf(activity).clickMenuItem(R.id.action_map);
        idle();
        // On the map tab the search item is hidden, so its field is no longer in the view tree.
        assertNull(activity.findViewById(androidx.appcompat.R.id.search_src_text));
    }
}
