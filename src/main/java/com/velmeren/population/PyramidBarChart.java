/*
 * Draws an age pyramid for one year as a horizontal stacked bar chart. Callers fill per-year
 * age-group entries with addEntry, set the two colors with setColors, then call showYear, which
 * sorts that year's groups, pairs each age band's sex 1 and sex 2 percentages into one bar, and
 * sets up the axes and legend. Only group 1 data is drawn; group 2 entries are stored apart, and
 * clearEntries empties both.
 */
package com.velmeren.population;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PyramidBarChart extends LinearLayout {

    private HorizontalBarChart chart;

    private int manColor;
    private int womanColor;

    /**
     * Maps from year to Pyramid; addEntry sends groupNo 1 to the first map and any other number to
     * the second.
     */
    private SparseArray<Pyramid> group1Series;
    private SparseArray<Pyramid> group2Series;
    private TextView titleView;

    public PyramidBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChart();
    }

    private void initChart() {
        group1Series = new SparseArray<>();
        group2Series = new SparseArray<>();
        inflate(getContext(), R.layout.pyramide_layout, this);

        chart = findViewById(R.id.pyramide_chart);
        titleView = findViewById(R.id.pyramide_titre);
        chart.setDrawValueAboveBar(true);
    }

    public void addEntry(int groupNo, int year, AgeGroup entry) {
        SparseArray<Pyramid> series;
        if (groupNo == 1) {
            series = group1Series;
        } else {
            series = group2Series;
        }
        Pyramid entries = series.get(year);
        // The first entry for a year creates its Pyramid, so entries for that year pile up across
        // calls until clearEntries.
        if (entries == null) {
            entries = new Pyramid();
            series.put(year, entries);
        }
        entries.addAgeGroup(entry);
    }

    public void clearEntries() {
        group1Series.clear();
        group2Series.clear();
    }

    public void setColors(int manColor, int womanColor) {
        this.manColor = manColor;
        this.womanColor = womanColor;
    }

    /**
     * The title is set before the early return. A year with no group 1 data updates the title and
     * clears the old bars.
     */
    public void showYear(int year) {
        titleView.setText(getContext().getString(R.string.pyramid) + " " + year);
        ArrayList<BarEntry> values = new ArrayList<>();
        Pyramid series = group1Series.get(year);
        if (series == null) {
            chart.clear();
            return;
        }
        // Sorting by start age, then by sex, puts each band's sex 1 entry directly before its sex
        // 2 entry, which the pairing loop below relies on.
        Collections.sort(series.ageGroups, new Comparator<AgeGroup>() {
            @Override
            public int compare(AgeGroup o1, AgeGroup o2) {
                if (o1.startAge != o2.startAge) {
                    return o1.startAge - o2.startAge;
                } else {
                    return o1.sex - o2.sex;
                }
            }
        });
        ArrayList<String> labels = new ArrayList<>();

        // Percent of the latest sex 1 entry; a band with no sex 1 entry reuses the previous band's
        // value.
        float lastM = 0;
        for (AgeGroup entry : series.ageGroups) {
            if (entry.sex == 1) {
                lastM = (float) entry.percent;
            }
            if (entry.sex == 2) {
                // One stacked bar per band, placed at the band's midpoint, so startAge 20 gives x
                // 22; the sex 2 percent is negated so it extends to the other side of the axis,
                // and a band without a sex 2 entry produces no bar.
                values.add(new BarEntry(entry.startAge + 2, new float[]{lastM, -(float) entry.percent}));
                String l = entry.startAge + "-" + entry.endAge;
                if (!labels.contains(l)) {
                    labels.add(l);
                }
            }
        }

        PyramidDataSet dataSet = new PyramidDataSet(values, "pyramide");
        // The order matters: PyramidDataSet gives stack index 0 the first color, so the positive
        // sex 1 value is drawn in manColor.
        dataSet.setColors(manColor, womanColor);
        dataSet.setDrawValues(false);


        BarData data = new BarData(dataSet);

        // Bars are 4 units wide, and bands sit 5 apart on the x scale, leaving a 1-unit gap.
        data.setBarWidth(4f);
        data.setDrawValues(false);

        chart.getXAxis().setDrawGridLines(false);
        // The labels list is passed to the formatter, but the override builds each label from the
        // x value instead.
        chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(labels) {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                int v = (int) value;
                // Example: a value of 22 gives "20-24".
                return (v - 2) + "-" + (v + 2);
            }
        });

        chart.getAxisLeft().setEnabled(false);

        // Axe droite (gauche) en %
        chart.getAxisRight().setValueFormatter(new IndexAxisValueFormatter(labels) {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // Negative sex 2 values lose their sign, so -5 reads "5%".
                return Math.abs((int) value) + "%";
            }
        });


        chart.getXAxis().setGranularityEnabled(true);
        chart.setTouchEnabled(false);
        chart.getXAxis().setGranularity(1);
        chart.getXAxis().setGranularityEnabled(true);
        // One x label per distinct band found above.
        chart.getXAxis().setLabelCount(labels.size());

        chart.setData(data);
        chart.getDescription().setEnabled(false);
        // retire le padding
        chart.setViewPortOffsets(0, 0, 0, 0);

        chart.getLegend().setEnabled(true);
        // The custom legend lists woman first, each with the color of its side.
        chart.getLegend().setCustom(new LegendEntry[]{
                new LegendEntry(getContext().getString(R.string.woman), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, womanColor),
                new LegendEntry(getContext().getString(R.string.man), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, manColor)
        });
        chart.invalidate();
    }

    /**
     * Redirects to the inner chart instead of invalidating this layout.
     */
    @Override
    public void invalidate() {
        chart.invalidate();
    }

    /**
     * Bar data set whose color depends only on the index passed in, not on the bar's value.
     */
    public class PyramidDataSet extends BarDataSet {

        public PyramidDataSet(ArrayList<BarEntry> yVals, String label) {
            super(yVals, label);
        }

        @Override
        public int getColor(int index) {
            // Colors alternate by index parity and use only the first two entries of mColors.
            if (index % 2 == 0) {
                // index pair (barre 1: homme)
                return (Integer) mColors.get(0);
            } else {
                // Index 1 takes the second color, womanColor as set in showYear.
                return (Integer) mColors.get(1);
            }
        }
    }
}
