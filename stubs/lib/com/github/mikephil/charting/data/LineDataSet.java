/*
 * Stand-in for MPAndroidChart's LineDataSet (com.github.PhilJay:MPAndroidChart, which no reachable
 * registry serves): the points of one line, its label, colour and width. This stand-in joins the
 * points with straight segments and draws no circles or values, whatever the mode.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {

    public enum Mode {
        HORIZONTAL_BEZIER
    }

    private final List<Entry> values;
    private final String label;
    private int color = Color.CYAN;
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> values, String label) {
        // A null list is kept as null here; the library puts an empty list in its place.
        this.values = values;
        this.label = label;
    }

    public List<Entry> getValues() {
        return values;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setValueTextColor(int color) {
    }

    public void setMode(Mode mode) {
    }
}
