/*
 * Stand-in for speedviewlib's Gauge (com.github.anastr:speedviewlib, which no reachable registry
 * serves): a view that keeps the value it is sent and shows it as plain text.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public abstract class Gauge extends View {

    private final Paint testo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float speed;

    public Gauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        testo.setColor(Color.WHITE);
        testo.setTextAlign(Paint.Align.CENTER);
        testo.setTextSize(24 * getResources().getDisplayMetrics().density);
    }

    /** This stand-in draws no needle, so there is no tremble to switch on or off. */
    public void setWithTremble(boolean withTremble) {
    }

    /** Goes to the value at once: this stand-in draws no needle, so it has nothing to animate. */
    public void speedTo(float speed, long moveDuration) {
        this.speed = speed;
        invalidate();
    }

    public float getSpeed() {
        return speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText(String.valueOf((int) speed), getWidth() / 2f, (getHeight() + testo.getTextSize()) / 2f, testo);
    }
}
