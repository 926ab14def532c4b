/*
 * Runs the app end to end rather than asserting. It serves the pyramid data from a local server,
 * launches MainActivity under Robolectric, prints the title and the list rows, then opens one
 * country page and prints its figures.
 */
package com.velmeren.population;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import pyramidserver.PyramidServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: starts the pyramid server stand-in on 127.0.0.1, points PyramidApi.BASE_URL at
 * it, launches MainActivity in Robolectric, prints its countries list, then opens the first
 * country's page and prints it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = PyramidServer.start(0, Paths.get(PyramidServer.DATA));
        // BASE_URL is static and is set before the activity starts, so every pyramid request goes
        // to this server.
        PyramidApi.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + PyramidServer.PATH;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(activity.getTitle() + ", " + text(activity.findViewById(R.id.date_text)));
        RecyclerView list = activity.findViewById(R.id.list);
        // Robolectric does not lay out views on its own; the 480 × 4000 layout gives the
        // RecyclerView room to bind all rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row.findViewById(R.id.pays_data_rank)) + " " + text(row.findViewById(R.id.pays_data_nom))
                    + " " + text(row.findViewById(R.id.pays_data_nombre)));
        }

        // Row 1 is clicked because row 0 is the World row.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View progress = activity.findViewById(R.id.fiche_pyramide_progress);
        // Polls for up to 10 s, idling the main looper so Volley's answer can be delivered and
        // hide the progress view.
        for (long end = System.currentTimeMillis() + 10000; progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println(activity.getTitle() + ": " + text(activity.findViewById(R.id.fiche_pays_superficie)) + ", "
                + text(activity.findViewById(R.id.fiche_graph).findViewById(R.id.pop_graph_valeur)) + ", "
                + text(activity.findViewById(R.id.pyramide_titre))
                + (activity.findViewById(R.id.fiche_pyramide_chart).getVisibility() == View.VISIBLE ? " shown" : " hidden"));
        server.stop(0);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
