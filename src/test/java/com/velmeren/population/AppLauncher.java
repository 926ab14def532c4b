package com.velmeren.population;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** The start command: launches MainActivity in Robolectric and prints what its list shows. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.list);
        System.out.println("Date: " + ((TextView) activity.findViewById(R.id.date_text)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.pays_data_rank)).getText() + " "
                    + ((TextView) row.findViewById(R.id.pays_data_nom)).getText() + " "
                    + ((TextView) row.findViewById(R.id.pays_data_nombre)).getText());
        }
    }
}
