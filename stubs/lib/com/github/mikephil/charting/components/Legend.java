/*
 * Stand-in for MPAndroidChart's Legend (com.github.PhilJay:MPAndroidChart, which no reachable
 * registry serves): the chart's legend, which the app switches off.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
