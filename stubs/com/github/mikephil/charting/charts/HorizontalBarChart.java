/* Stand-in for MPAndroidChart (not served here): only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Keeps the data, axes, legend and description it is given, and draws the bars plainly: x runs
 * upwards, each stack value from the middle line, positive to the right.
 */
public class HorizontalBarChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint();
    private BarData mData;
    private boolean mDrawValueAboveBar;
    private boolean mTouchEnabled = true;

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * MPAndroidChart keeps these as the chart's content offsets; this stub sets them as the view's
     * padding instead, each cut to whole pixels.
     */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        setPadding((int) left, (int) top, (int) right, (int) bottom);
    }

    public void setData(BarData data) {
        mData = data;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public BarData getData() {
        return mData;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Only the bars are drawn here, each stack value from the middle line; unlike MPAndroidChart,
     * the axes, grid, labels, values, legend and description are held but never drawn, and touch
     * does nothing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        float maxX = 1f;
        float maxY = 1f;
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry entry : set.getValues()) {
                maxX = Math.max(maxX, entry.getX() + mData.getBarWidth());
                for (float value : entry.getYVals()) {
                    maxY = Math.max(maxY, Math.abs(value));
                }
            }
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float middle = getPaddingLeft() + width / 2f;
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry entry : set.getValues()) {
                float top = getPaddingTop() + height * (1f - (entry.getX() + mData.getBarWidth() / 2f) / maxX);
                float bottom = top + height * mData.getBarWidth() / maxX;
                float[] values = entry.getYVals();
                for (int i = 0; i < values.length; i++) {
                    mPaint.setColor(set.getColor(i));
                    float end = middle + values[i] / maxY * width / 2f;
                    canvas.drawRect(Math.min(middle, end), top, Math.max(middle, end), bottom, mPaint);
                }
            }
        }
    }
}
