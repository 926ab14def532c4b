/*
 * Robolectric tests of MainActivity's map tab. Before each test, start launches the activity,
 * opens the map from the menu and waits until the world line reads 2025, which shows the
 * asynchronous load has finished. The tests read the fragment's markers through reflection on
 * markerData, and change the mode and data-type spinners and the seek bar. They run the play timer
 * with idleFor and detach and reattach the fragment. The last test calls the companion's
 * drawMarkerBitmap directly to check marker sizes and colours.
 */
package com.velmeren.population;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTabTest {
    private MainActivity activity;
    private PopMapFragment map;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_map);
        map = (PopMapFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
        // Markers and texts exist only after the load ends on the main looper, so every test
        // depends on this wait.
        await(() -> text(R.id.carte_tv_world_pop).startsWith("2025 : "));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, where the load task ends, until the condition holds or 10 s pass. */
    private void await(BooleanSupplier condition) {
        // Each pass idles the main looper and then sleeps 10 ms so background work can post its
        // result. If 10 s pass, the final assert fails the test.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    static Map<Marker, CountryYear> markers(PopMapFragment map) throws ReflectiveOperationException {
        // markerData is private, so reflection reads the fragment's own map of markers to rows.
        Field field = PopMapFragment.class.getDeclaredField("markerData");
        field.setAccessible(true);
        return (Map<Marker, CountryYear>) field.get(map);
    }

    private TreeSet<String> shown() throws ReflectiveOperationException {
        TreeSet<String> names = new TreeSet<>();
        for (Map.Entry<Marker, CountryYear> marker : markers(map).entrySet()) {
            // Only visible markers count. The TreeSet sorts the names so the set comparisons
            // ignore marker order.
            if (marker.getKey().isVisible()) names.add(marker.getValue().country.name);
        }
        return names;
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Idling lets the spinner's selection listener run before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void seek(int progress) {
        SeekBar seekBar = activity.findViewById(R.id.carte_seek_bar);
        // Calls the listener directly with fromUser true, as a user drag would. The SeekBar's own
        // progress is not set by this call.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    @Test
    public void mapShowsMarkersByLevelAndYearAndPlays() throws Exception {
        assertEquals(activity.getString(R.string.population), activity.getTitle());
        assertFalse(activity.isOnCountriesTab());
        // Four of the six markers are countries and show in mode 0. The other two are the regions
        // that mode 1 shows.
        assertEquals(new TreeSet<>(java.util.List.of("China", "France", "Germany", "Japan")), shown());
        assertEquals(6, markers(map).size());
        select(R.id.carte_mode, 1);
        assertEquals(new TreeSet<>(java.util.List.of("Eastern Asia", "Western Europe")), shown());
        select(R.id.carte_mode, 0);

        SeekBar seekBar = activity.findViewById(R.id.carte_seek_bar);
        // Population spans 31 positions (max 30) and births one fewer (max 29).
        assertEquals(30, seekBar.getMax());
        select(R.id.carte_data_type, 1);
        assertEquals(29, seekBar.getMax());
        // Each step is five years: progress 6 gives 1980 and 15 gives 2025, as the other tests
        // show.
        seek(6);
        await(() -> text(R.id.carte_tv_world_pop).startsWith("1980 : "));
        // The world line is the year and World's (900) births, with grouping separators.
        assertEquals("1980 : " + String.format("%,d", (long) activity.getStat(1980, "900").getValue(CountryYear.Indicator.BIRTHS)),
                text(R.id.carte_tv_world_pop));

        // Play moves one step about every 2 s: after 2.1 s the year is 1985.
        activity.findViewById(R.id.carte_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        await(() -> text(R.id.carte_tv_world_pop).startsWith("1985 : "));
        // While the countries tab shows for 4.1 s the year does not move. Back on the map, one
        // more 2.1 s step reaches 1990.
        shadowOf(activity).clickMenuItem(R.id.action_countries);
        assertTrue(activity.isOnCountriesTab());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        shadowOf(activity).clickMenuItem(R.id.action_map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        await(() -> text(R.id.carte_tv_world_pop).startsWith("1990 : "));
        // The fragment manager destroys and rebuilds the view; the fragment hands back the one it keeps.
        activity.getSupportFragmentManager().beginTransaction().detach(map).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(map).commitNow();
        // The reattached fragment must give back the very same seek bar instance.
        assertEquals(seekBar, activity.findViewById(R.id.carte_seek_bar));
    }

    @Test
    public void countryPageMapActionOpensItsInfoWindowWhoseClickReturnsToAPage() throws Exception {
        // Opens China's page for 2020 and then uses that page's map action.
        activity.onPaysSelected(activity.getStat(2020, "156"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.fiche_action_carte);
        shadowOf(Looper.getMainLooper()).idle();
        MapView mapView = activity.findViewById(R.id.carte_mapview);
        // The info window is the MapView's last child.
        View window = mapView.getChildAt(mapView.getChildCount() - 1);
        String info = ((TextView) window.findViewById(R.id.info_pop)).getText().toString();
        assertEquals("China", ((TextView) window.findViewById(R.id.info_pays)).getText().toString());
        // The info shows the map's year, 2025, not the page's 2020.
        assertTrue(info, info.startsWith("2025 : Population: 1,"));
        window.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the window leads back to a page titled China.
        assertEquals("China", activity.getTitle());
    }

    @Test
    public void markersNeedTheIndicatorAndTheRangeEndsAt2095ForBirths() throws Exception {
        // Germany without births in 2025: its marker hides when births are chosen.
        activity.getStat(2025, "276").values.remove(CountryYear.Indicator.BIRTHS);
        SeekBar seekBar = activity.findViewById(R.id.carte_seek_bar);
        // At 2100 with population shown, switching to births clamps the year to 2095, the new
        // maximum.
        seek(30);
        await(() -> text(R.id.carte_tv_world_pop).startsWith("2100 : "));
        select(R.id.carte_data_type, 1);
        assertEquals(29, seekBar.getMax());
        await(() -> text(R.id.carte_tv_world_pop).startsWith("2095 : "));
        seek(15);
        await(() -> text(R.id.carte_tv_world_pop).startsWith("2025 : "));
        // Going through type 2 and back to 1 makes the map apply births again at 2025. Germany,
        // now without births, is hidden.
        select(R.id.carte_data_type, 2);
        select(R.id.carte_data_type, 1);
        assertEquals(new TreeSet<>(java.util.List.of("China", "France", "Japan")), shown());
        select(R.id.carte_data_type, 0);
        // Back on population, the maximum returns to 30.
        assertEquals(30, seekBar.getMax());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void markerDiscsGrowWithTheValueAboveTheThreshold() throws Exception {
        // drawMarkerBitmap(value, step) lives on the Kotlin companion and is read through
        // reflection.
        Method draw = PopMapFragment.Companion.getClass().getDeclaredMethod("drawMarkerBitmap", Double.class, int.class);
        draw.setAccessible(true);
        // 500000 gives an 8 px yellow disc and 4000000 an 11 px red one. 1500000 still gives 8 px,
        // so the size stays minimal up to at least that value.
        Bitmap small = (Bitmap) draw.invoke(PopMapFragment.Companion, 500000d, 1);
        assertEquals(8, small.getWidth());
        assertTrue("yellow", Color.red(small.getPixel(4, 4)) > 200 && Color.green(small.getPixel(4, 4)) > 150);
        Bitmap big = (Bitmap) draw.invoke(PopMapFragment.Companion, 4000000d, 1);
        assertEquals(11, big.getWidth());
        assertTrue("red", Color.red(big.getPixel(5, 5)) > 200 && Color.green(big.getPixel(5, 5)) < 100);
        assertEquals(8, ((Bitmap) draw.invoke(PopMapFragment.Companion, 1500000d, 1)).getWidth());
        // Births use step 5: a fifth of the threshold, five times the size.
        assertEquals(17, ((Bitmap) draw.invoke(PopMapFragment.Companion, 400000d, 5)).getWidth());
        // 900M gives a 169 px bitmap. The 0xE0E0E0 mask counts pixels whose three channels are
        // each at least 224, so near-white label pixels.
        Bitmap labelled = (Bitmap) draw.invoke(PopMapFragment.Companion, 900000000d, 1);
        assertEquals(169, labelled.getWidth());
        int white = 0;
        for (int x = 0; x < 169; x++) for (int y = 0; y < 169; y++) if ((labelled.getPixel(x, y) & 0xE0E0E0) == 0xE0E0E0) white++;
        assertTrue("the label \"900M\" is drawn", white > 0);
        // A null value gives no bitmap.
        assertEquals(null, draw.invoke(PopMapFragment.Companion, null, 1));
    }
}
