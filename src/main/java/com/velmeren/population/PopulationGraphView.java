/*
 * Shows one indicator's yearly values as a line graph and lets the user pick a year. Callers set
 * the indicator with setDataType, the yearly list with setListePaysStats and the title visibility
 * with setShowTitle, then call renderGraph, which draws the line and fills maps of points and
 * records by year. selectYear, reached from a tap on the line or called directly, reads those maps
 * to place a single marker and show that year's formatted value; taps are also passed on to the
 * OnGraphTapListener.
 */
package com.velmeren.population;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.Series;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PopulationGraphView extends LinearLayout implements OnDataPointTapListener {

    /**
     * Yearly records to plot; only renderGraph reads them.
     */
    private ArrayList<CountryYear> countries;

    private TextView valueText;

    private GraphView graphView;

    private LineGraphSeries<DataPointInterface> series;

    /**
     * Single-point series used as the selection marker; the first selectYear with a matching year
     * creates it, and later calls reuse it.
     */
    private PointsGraphSeries<DataPoint> barSeries;

    private TextView titleText;

    private CountryYear.Indicator dataType;

    private boolean showTitle;

    private OnGraphTapListener listener;

    /**
     * Both maps are keyed by year and filled together in renderGraph, so any year found in
     * seriesById also has a record in statsById.
     */
    private SparseArray<DataPoint> seriesById;

    private SparseArray<CountryYear> statsById;

    public PopulationGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Every plotted value, extreme and axis bound goes through this, so changing dataType and
     * rendering again switches the indicator.
     */
    private double getValue(CountryYear item) {
        return item.getValue(dataType);
    }

    private void initViews() {
        inflate(getContext(), R.layout.population_graph, this);
        valueText = findViewById(R.id.pop_graph_valeur);
        titleText = findViewById(R.id.pop_titre);
        graphView = findViewById(R.id.pop_graph);
    }

    /**
     * Called only after seriesById held the year, which guarantees statsById has the record; the
     * text reads as the year, " : ", then the indicator's formatted value.
     */
    private void updateValueText(int year) {
        DataPoint point = seriesById.get(year);
        String valueString = statsById.get(year).getFormatted(dataType);
        valueText.setText(year + " : " + valueString);
    }

    private String getTitre() {
        return getContext().getString(CountryYear.getNameRes(dataType));
    }

    @Override
    public void onTap(Series series, DataPointInterface dataPoint) {
        // X values are years, so truncating the double gives the year key.
        int year = (int) dataPoint.getX();
        selectYear(year);
        if (listener != null) {
            listener.onPointTapped(year);
        }
    }

    public void selectYear(int year) {
        // Null until renderGraph has run with data, so selecting a year earlier does nothing.
        if (seriesById == null) {
            return;
        }
        DataPoint dataPoint = seriesById.get(year);
        // A year with no point clears the marker rather than leaving the previous one on screen.
        if ((dataPoint) == null) {
            if (barSeries != null) {
                barSeries.resetData(new DataPoint[0]);
            }
            return;
        }
        if (barSeries == null) {
            barSeries = new PointsGraphSeries<>(new DataPoint[]{dataPoint});
            graphView.addSeries(barSeries);
        } else {
            barSeries.resetData(new DataPoint[]{dataPoint});
        }
        barSeries.setShape(PointsGraphSeries.Shape.POINT);
        // The marker is twice the line stroke width so the dot stands out on the line.
        barSeries.setSize(getContext().getResources().getDimensionPixelSize(R.dimen.graph_stroke_width) * 2);
        updateValueText(year);
    }

    public void renderGraph() {
        if (graphView == null) {
            return;
        }

        // An empty or missing list leaves any previous graph untouched.
        if (countries == null || countries.size() == 0) {
            // rien a afficher...
            return;
        }

        // clean l'ancien graph
        if (series != null) {
            // Only the line series is replaced; the marker series stays and keeps its last point
            // until the next selectYear.
            graphView.removeSeries(series);
        }

        // Nouveau graph
        series = new LineGraphSeries<>();

        series.setThickness(getResources().getDimensionPixelSize(R.dimen.graph_stroke_width));
        series.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

        // Taps on the line go to onTap, which selects the tapped year.
        series.setOnDataPointTapListener(this);
        // Trouver l'annee avec les valeurs les plus hautes / basses pour ajuster l'affichage
        CountryYear yearMax = countries.get(0), yearMin = countries.get(0);

        // ajouter chaque donnee au graph
        seriesById = new SparseArray<>();
        statsById = new SparseArray<>();

        // Each record updates the running extremes, becomes a point at (year, value) and is
        // indexed by year; appendData is called without scrolling and keeps at most 200 points.
        for (CountryYear aStat : countries) {
            // With >= and <= ties go to the later record, which does not change the extreme value
            // itself.
            if (getValue(aStat) >= getValue(yearMax)) {
                yearMax = aStat;
            }

            if (getValue(aStat) <= getValue(yearMin)) {
                yearMin = aStat;
            }

            DataPoint point = new DataPoint(aStat.year, getValue(aStat));
            series.appendData(point, false, 200);
            seriesById.put(aStat.year, point);
            statsById.put(aStat.year, aStat);
        }

        // l'axe y va commencer a 0.9 * la plus basse valeur du graph (si positive)
        // ou a 1.1 * la plus basse valeur si elle est negative
        double yAxisMin = (getValue(yearMin) >= 0) ? getValue(yearMin) * 0.9 : getValue(yearMin) * 1.1;

        // Idem pour la date de fin de l'axe Y, mais avec la plus haute valeur:
        double yAxisMax = (getValue(yearMax) >= 0) ? getValue(yearMax) * 1.1 : getValue(yearMax) * 0.9;
        // The 10% padding widens the range away from the data unless an extreme is 0: values from
        // 200 to 1000 give bounds 180 and 1100, and a lowest value of -50 gives -55.
        graphView.getViewport().setYAxisBoundsManual(true);
        graphView.getViewport().setMinY(yAxisMin);
        graphView.getViewport().setMaxY(yAxisMax);

        // The X range is the same for every data set rather than fitted to the years present.
        graphView.getViewport().setXAxisBoundsManual(true);

        // Definir le viewport X de 1950 a 2095
        graphView.getViewport().setMinX(1950);
        graphView.getViewport().setMaxX(2095);

        // change la taille des axes
        graphView.getGridLabelRenderer().setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.graph_text_size));
        graphView.getGridLabelRenderer().setPadding(30);
        // Applies the text size and padding set just above.
        graphView.getGridLabelRenderer().reloadStyles();
        graphView.addSeries(series);
        // The title comes from the indicator's string resource through getTitre.
        if (showTitle) {
            titleText.setText(getTitre());
            titleText.setVisibility(VISIBLE);
        } else {
            titleText.setVisibility(GONE);
        }
    }

    public void setDataType(CountryYear.Indicator dataType) {
        this.dataType = dataType;
    }

    public void setListePaysStats(ArrayList<CountryYear> listePaysStats) {
        this.countries = listePaysStats;
    }

    public void setOnGraphTapListener(OnGraphTapListener listener) {
        this.listener = listener;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public interface OnGraphTapListener {

        void onPointTapped(int x);
    }
}
