/*
 * Shows toasts from any thread by posting the work to a Handler made in the constructor. That
 * Handler binds to the constructing thread's Looper, so the object must be built on a thread that
 * has one, such as the main thread.
 */
package com.welrevio.flygo;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastHandler {

    private Handler mHandler;
    private Context mContext;

    public ToastHandler(Context context) {
        mContext = context;
        mHandler = new Handler();
    }
    private void runRunnable(final Runnable _runnable){
        Thread _thread = new Thread() {
            @Override
            public void run() {
                // The Runnable runs later on the Handler's thread, not on this short-lived thread.
                mHandler.post(_runnable);
            }
        };
        _thread.start();
        _thread.interrupt();
    }

    public void showToast(final int _resID, final int _duration){
        runRunnable(new Runnable() {
            @Override
            public void run() {
                // The resource text is resolved when the Runnable runs on the Handler's thread,
                // not when showToast is called.
                String _text = mContext.getResources().getString(_resID);
                Toast.makeText(mContext, _text, _duration).show();
            }
        });
    }

    public void showToast(final CharSequence _text, final int _duration){
        runRunnable(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, _text, _duration).show();
            }
        });
    }
}
