/*
 * Checks the country page against a local pyramid server: its figures, flag, pyramid chart, graph
 * and seek bar. It also covers the mode spinner, the info dialog, refresh, the map item, an area
 * with no pyramid data, no connection, and screenshot mode. Each test starts a server on a free
 * port, points the static BASE_URL at it, and stops it afterwards.
 */
package com.velmeren.population;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.data.BarEntry;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import pyramidserver.PyramidServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountryPageTest {
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = PyramidServer.start(0, Paths.get(PyramidServer.DATA));
        PyramidApi.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + PyramidServer.PATH;
        // Static fields outlive each test, so both are set afresh before the activity starts.
        PyramidApi.lastToastTime = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Opens the page of the row with that name. */
    private void open(String name) {
        // Lays out the list so its rows exist, then clicks each row whose name matches.
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.pays_data_nom)).getText().toString().equals(name)) row.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets Volley's answer arrive on the main looper, or gives up after 10 s. */
    private void awaitPyramid() throws InterruptedException {
        View progress = activity.findViewById(R.id.fiche_pyramide_progress);
        for (long end = System.currentTimeMillis() + 10000; progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The live Volley network threads. */
    private static long volleyThreads() {
        // Used to check that a refresh starts no new Volley network threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void countryPageShowsFiguresGraphsAndThePyramidOfTheSelectedYear() throws Exception {
        open("France");
        assertEquals("France", activity.getTitle());
        assertEquals("France", text(R.id.fiche_pays_nom));
        assertEquals("551,695 km²", text(R.id.fiche_pays_superficie));
        ImageView flag = activity.findViewById(R.id.fiche_flag);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals(R.drawable.f250, shadowOf(flag.getDrawable()).getCreatedFromResId());
        awaitPyramid();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fiche_pyramide_chart).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fiche_pyramide_progress).getVisibility());
        HorizontalBarChart chart = activity.findViewById(R.id.pyramide_chart);
        // The pyramid has 20 five-year bands. Index 4 therefore covers ages 20 to 24 (0-4, 5-9,
        // 10-14, 15-19, 20-24).
        assertEquals(20, chart.getData().getDataSetByIndex(0).getValues().size());
        assertEquals("Age pyramid 2020", text(R.id.pyramide_titre));
        // The x-axis formatter is private in the chart library, so it is read by reflection.
        Field formatter = AxisBase.class.getDeclaredField("mAxisValueFormatter");
        formatter.setAccessible(true);
        float band20 = chart.getData().getDataSetByIndex(0).getValues().get(4).getX();
        assertEquals("20-24", ((ValueFormatter) formatter.get(chart.getXAxis())).getAxisLabel(band20, chart.getXAxis()));

        View graph = activity.findViewById(R.id.fiche_graph);
        TextView graphValue = graph.findViewById(R.id.pop_graph_valeur);
        assertTrue(graphValue.getText().toString().startsWith("2020 : 6"));
        assertEquals(View.GONE, graph.findViewById(R.id.pop_titre).getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.fiche_seek_bar);
        // 1970 lies between the server's 1950 and 1980 figures: each share lies between theirs too.
        List<List<BarEntry>> bars = new ArrayList<>();
        // The page's seek bar moves in five-year steps from 1950: progress 0, 4 and 6 give 1950,
        // 1970 and 1980 (1950 + 5 × 4 = 1970).
        for (int progress : new int[]{0, 4, 6}) {
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
            bars.add(chart.getData().getDataSetByIndex(0).getValues());
        }
        assertEquals(20, bars.get(1).size());
        for (int band = 0; band < 20; band++) {
            float[] before = bars.get(0).get(band).getYVals(), between = bars.get(1).get(band).getYVals(), after = bars.get(2).get(band).getYVals();
            for (int sex = 0; sex < 2; sex++) {
                assertTrue(Math.min(before[sex], after[sex]) <= between[sex] && between[sex] <= Math.max(before[sex], after[sex]));
            }
        }
        // Band 0 at 1970 differs from both neighbours, so it was computed between them rather than
        // copied from one.
        assertNotEquals(bars.get(0).get(0).getYVals()[0], bars.get(1).get(0).getYVals()[0], 0);
        assertNotEquals(bars.get(2).get(0).getYVals()[0], bars.get(1).get(0).getYVals()[0], 0);
        assertEquals("Age pyramid 1980", text(R.id.pyramide_titre));
        assertTrue(graphValue.getText().toString().startsWith("1980 : 5"));

        Spinner mode = activity.findViewById(R.id.fiche_spinner_mode);
        // The fertility mode is found by its label, not by a fixed position.
        for (int i = 0; i < mode.getCount(); i++) {
            if (mode.getItemAtPosition(i).equals(activity.getString(R.string.fertility))) mode.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(graphValue.getText().toString().startsWith("1980 : 1.9"));
        activity.findViewById(R.id.fiche_info_data).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.info_fertility), ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        info.dismiss();

        // Refresh shows the progress view at once. The thread count is the same afterwards, so no
        // new request queue was started.
        long threads = volleyThreads();
        shadowOf(activity).clickMenuItem(R.id.fiche_action_refresh);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fiche_pyramide_progress).getVisibility());
        awaitPyramid();
        assertEquals(threads, volleyThreads());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fiche_pyramide_chart).getVisibility());
        // The map item leaves the page for the map tab, whose title is the population string.
        shadowOf(activity).clickMenuItem(R.id.fiche_action_carte);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.population), activity.getTitle());
    }

    @Test
    public void anAreaWithoutDataOrNoConnectionLeavesTheChartHidden() throws Exception {
        open("Germany");
        awaitPyramid();
        // For Germany the server gives no pyramid, so the chart stays hidden and the progress view
        // goes away.
        assertEquals(View.GONE, activity.findViewById(R.id.fiche_pyramide_chart).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fiche_pyramide_progress).getVisibility());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // With no active network the page shows the no-connection toast, and neither the chart nor
        // the progress view is shown.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open("France");
        assertEquals(activity.getString(R.string.aucune_connexion), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.fiche_pyramide_chart).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fiche_pyramide_progress).getVisibility());
    }

    @Test
    public void screenshotModeSavesEachPyramidThenPopsThePage() throws Exception {
        // The flag is static, so it is reset in finally; otherwise later tests would run in
        // screenshot mode.
        MainActivity.initialized = true;
        try {
            open("France");
            assertTrue(new File(activity.getFilesDir(), "926_population.png").length() > 0);
            // One load and four refreshes, each awaited, come before the 1980 pyramid file is
            // checked. Then the page shows "OK" and pops back to the countries tab.
            for (int load = 0; load < 5; load++) {
                if (load > 0) shadowOf(activity).clickMenuItem(R.id.fiche_action_refresh);
                awaitPyramid();
            }
            assertTrue(new File(activity.getFilesDir(), "926pyramide_1980.png").length() > 0);
            assertEquals("OK", ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isOnCountriesTab());
        } finally {
            MainActivity.initialized = false;
        }
    }
}
