/*
 * Builds a toast from the app's own toast layout and shows it on the main thread by posting to the
 * main looper's handler, so callers on any thread get the same result.
 */
package com.garraren.base.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garraren.base.R;

/**
 * Shows the app's own toast layout. Safe to call from any thread: the toast is posted to the main
 * looper.
 */
public class SpoolToast {

    public static void postToast(Context context, int resId, int duration) {
        // The resource is turned into text on the caller's thread, then handed to the posting
        // overload.
        postToast(context, context.getString(resId), duration);
    }

    public static void postToast(final Context context, final CharSequence text, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Inflated with no root, so the layout's own root is the toast's whole view.
                View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
                ((TextView) view.findViewById(R.id.toast_text)).setText(text);
                // Built on the application context, which outlives whatever context the caller
                // passed.
                Toast toast = new Toast(context.getApplicationContext());
                toast.setView(view);
                toast.setDuration(duration);
                toast.show();
            }
        });
    }
}
