package com.velmeren.population;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Horizontal bar chart of an age pyramid, shown one year at a time from entries grouped per year.
 */
public class PyramidBarChart extends LinearLayout {

    private HorizontalBarChart chart;

    private int manColor;
    private int womanColor;

    private SparseArray<ChartSeries> group1Series;
    private SparseArray<ChartSeries> group2Series;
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

    /**
     * Any groupNo other than 1 goes to group 2. Entries for a year accumulate until clearEntries
     * is called.
     */
    public void addEntry(int groupNo, int year, ChartEntry entry) {
        SparseArray<ChartSeries> series;
        if (groupNo == 1) {
            series = group1Series;
        } else {
            series = group2Series;
        }
        ChartSeries entries = series.get(year);
        if (entries == null) {
            entries = new ChartSeries();
            series.put(year, entries);
        }
        entries.add(entry);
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
     * The title is set before the early return. A year with no group 1 data updates the title but
     * keeps the old bars.
     */
    public void showYear(int year) {
        titleView.setText(getContext().getString(R.string.pyramid) + " " + year);
        ArrayList<c.b.a.a.d.c_2> values = new ArrayList<>();
        ChartSeries series = group1Series.get(year);
        if (series == null) {
            return;
        }
        // Sorts by start age, then kind, so within an age band the kind-1 entry comes before kind
        // 2 and lastM holds its percent.
        Collections.sort(series.entries, new Comparator<ChartEntry>() {
            @Override
            public int compare(ChartEntry o1, ChartEntry o2) {
                if (o1.startAge != o2.startAge) {
                    return o1.startAge - o2.startAge;
                } else {
                    return o1.kind - o2.kind;
                }
            }
        });
        ArrayList<String> labels = new ArrayList<>();

        float lastM = 0;
        for (ChartEntry entry : series.entries) {
            if (entry.kind == 1) {
                lastM = (float) entry.percent;
            }
            if (entry.kind == 2) {
                // Each kind-2 entry makes one stacked bar from the last kind-1 percent and its own
                // percent negated, so the two extend opposite ways. x is startAge + 2, e.g. band
                // 20-24 sits at 22.
                values.add(new c.b.a.a.d.c_2(entry.startAge + 2, new float[]{lastM, -(float) entry.percent}));
                String l = entry.startAge + "-" + entry.endAge;
                // Labels are deduplicated, and their count is passed to the x axis below.
                if (!labels.contains(l)) {
                    labels.add(l);
                }
            }
        }

        PyramidDataSet dataSet = new PyramidDataSet(values, "pyramide");
        dataSet.P(manColor, womanColor);
        dataSet.Q(false);


        c.b.a.a.d.a_2 data = new c.b.a.a.d.a_2(dataSet);

        data.u(4f);
        data.s(false);

        chart.getXAxis().K(false);
        chart.getXAxis().G(new c.b.a.a.e.e(labels) {
            @Override
            public String a(float value, c.b.a.a.c.a_2 axis) {
                int v = (int) value;
                // Example: a value of 22 gives "22-26".
                return (v) + "-" + (v + 4);
            }
        });

        chart.getAxisLeft().g(false);

        // Axe droite (gauche) en %
        chart.getAxisRight().G(new c.b.a.a.e.e(labels) {
            @Override
            public String a(float value, c.b.a.a.c.a_2 axis) {
                // The absolute value makes the negated side show a positive percent, e.g. -3.7
                // shows "3%".
                return Math.abs((int) value) + "%";
            }
        });


        chart.getXAxis().B(true);
        chart.setTouchEnabled(false);
        chart.getXAxis().C(1);
        chart.getXAxis().B(true);
        chart.getXAxis().D(labels.size());

        chart.setData(data);
        chart.getDescription().g(false);
        // retire le padding
        chart.O(0, 0, 0, 0);

        chart.getLegend().g(true);
        chart.getLegend().E(new c.b.a.a.c.f[]{
                new c.b.a.a.c.f(getContext().getString(R.string.woman), c.b.a.a.c.e.c_2.DEFAULT, Float.NaN, Float.NaN, null, womanColor),
                new c.b.a.a.c.f(getContext().getString(R.string.man), c.b.a.a.c.e.c_2.DEFAULT, Float.NaN, Float.NaN, null, manColor)
        });
        chart.invalidate();
    }

    @Override
    public void invalidate() {
        chart.invalidate();
    }

    public class PyramidDataSet extends c.b.a.a.d.b_2 {

        public PyramidDataSet(ArrayList<c.b.a.a.d.c_2> yVals, String label) {
            super(yVals, label);
        }

        @Override
        public int O(int index) {
            // Colors alternate by index parity and use only the first two entries of a.
            if (index % 2 == 0) {
                // index pair (barre 1: homme)
                return (Integer) a.get(0);
            } else {
                return (Integer) a.get(1);
            }
        }
    }
}
