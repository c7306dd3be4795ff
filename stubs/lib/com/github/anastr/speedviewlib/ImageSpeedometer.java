/*
 * Stand-in for speedviewlib's ImageSpeedometer (com.github.anastr:speedviewlib, which no reachable
 * registry serves): a round gauge face with its value as plain text.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class ImageSpeedometer extends Gauge {

    private final Paint quadrante = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImageSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        quadrante.setColor(0xFF37474F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A plain circle stands in for the library's image face.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, quadrante);
        super.onDraw(canvas);
    }
}
