/*
 * Stand-in for MPAndroidChart's YAxis (com.github.PhilJay:MPAndroidChart, which no reachable
 * registry serves): a vertical axis.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
