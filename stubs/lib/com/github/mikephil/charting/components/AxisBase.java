/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.PhilJay:MPAndroidChart, which no reachable
 * registry serves): an axis whose ends are set by the caller or, when not set, taken from the data.
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {

    private Float minimo;
    private Float massimo;

    public void setAxisMinimum(float min) {
        minimo = min;
    }

    public void setAxisMaximum(float max) {
        massimo = max;
    }

    /** The minimum set, or the data's own when none was. */
    public float getAxisMinimum(float datoMinimo) {
        return minimo != null ? minimo : datoMinimo;
    }

    /** The maximum set, or the data's own when none was. */
    public float getAxisMaximum(float datoMassimo) {
        return massimo != null ? massimo : datoMassimo;
    }
}
