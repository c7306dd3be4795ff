/*
 * Stand-in for speedviewlib's ImageLinearGauge (com.github.anastr:speedviewlib, which no reachable
 * registry serves): a bar filled to its value out of 100, with the value as plain text.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ImageLinearGauge extends Gauge {

    private final Paint fondo = new Paint();
    private final Paint barra = new Paint();

    public ImageLinearGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        fondo.setColor(0xFF37474F);
        barra.setColor(0xFF43A047);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), fondo);
        // The scale is fixed at 100, and the library's image is not drawn.
        canvas.drawRect(0, 0, getWidth() * Math.min(getSpeed(), 100f) / 100f, getHeight(), barra);
        super.onDraw(canvas);
    }
}
