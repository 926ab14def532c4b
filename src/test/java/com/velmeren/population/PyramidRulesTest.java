/*
 * Robolectric tests of the age pyramid. The first parses AgeGroup objects from JSON with the keys
 * sexe, deb, fin and pc, and checks that a missing key yields null. The second feeds a
 * PyramidBarChart groups for several years and calls showYear. It checks that only the chosen
 * year's groups filed under 1 become bars, ordered by age and split by sex, and that a year
 * without data clears the chart.
 */
package com.velmeren.population;

import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PyramidRulesTest {

    private static AgeGroup group(String json) throws Exception {
        return AgeGroup.parse(new JSONObject(json));
    }

    @Test
    public void ageGroupNeedsSexStartEndAndPercent() throws Exception {
        // "pop" may be present but is not among the parsed fields checked here.
        AgeGroup full = group("{\"sexe\":2,\"deb\":20,\"fin\":24,\"pop\":5,\"pc\":\"3.5\"}");
        assertEquals(2, full.sex);
        assertEquals(20, full.startAge);
        assertEquals(24, full.endAge);
        assertEquals(3.5, full.percent, 0);
        // An empty "pc" reads as 0 percent, not as a missing group.
        assertEquals(0, group("{\"sexe\":1,\"deb\":0,\"fin\":4,\"pc\":\"\"}").percent, 0);
        // Dropping any one of sexe, deb, fin or pc makes parse return null.
        assertNull(group("{\"deb\":0,\"fin\":4,\"pc\":\"1\"}"));
        assertNull(group("{\"sexe\":1,\"fin\":4,\"pc\":\"1\"}"));
        assertNull(group("{\"sexe\":1,\"deb\":0,\"pc\":\"1\"}"));
        assertNull(group("{\"sexe\":1,\"deb\":0,\"fin\":4}"));
    }

    @Test
    public void chartShowsOneYearsBandsInAgeOrderWithMenAgainstWomen() throws Exception {
        PyramidBarChart pyramid = new PyramidBarChart(RuntimeEnvironment.getApplication(), null);
        for (String json : List.of(
                "{\"sexe\":2,\"deb\":5,\"fin\":9,\"pc\":\"4\"}",
                "{\"sexe\":1,\"deb\":5,\"fin\":9,\"pc\":\"3\"}",
                "{\"sexe\":2,\"deb\":0,\"fin\":4,\"pc\":\"2\"}",
                "{\"sexe\":1,\"deb\":0,\"fin\":4,\"pc\":\"1\"}")) {
            // The four 2020 groups are added with 5–9 before 0–4, so the age order below comes
            // from the chart, not from insertion.
            pyramid.addEntry(1, 2020, group(json));
        }
        // A 1950 group and a group filed under 2 do not appear among the 2020 bars.
        pyramid.addEntry(1, 1950, group("{\"sexe\":1,\"deb\":0,\"fin\":4,\"pc\":\"9\"}"));
        pyramid.addEntry(2, 2020, group("{\"sexe\":1,\"deb\":90,\"fin\":94,\"pc\":\"9\"}"));
        pyramid.showYear(2020);
        HorizontalBarChart chart = pyramid.findViewById(R.id.pyramide_chart);
        List<BarEntry> bars = chart.getData().getDataSetByIndex(0).getValues();
        assertEquals(2, bars.size());
        // Each bar sits at its band's midpoint, (0+4)/2 = 2 and (5+9)/2 = 7. Sex 1 is plotted
        // positive and sex 2 negative: {1, -2} and {3, -4}.
        assertEquals(2f, bars.get(0).getX(), 0);
        assertArrayEquals(new float[]{1f, -2f}, bars.get(0).getYVals(), 0);
        assertEquals(7f, bars.get(1).getX(), 0);
        assertArrayEquals(new float[]{3f, -4f}, bars.get(1).getYVals(), 0);
        // The legend's first entry is Women.
        assertEquals("Women", chart.getLegend().getEntries()[0].label);

        // A year without data changes the title and clears the bars.
        pyramid.showYear(1990);
        assertEquals("Age pyramid 1990", ((TextView) pyramid.findViewById(R.id.pyramide_titre)).getText().toString());
        assertNull(chart.getData());
    }
}
