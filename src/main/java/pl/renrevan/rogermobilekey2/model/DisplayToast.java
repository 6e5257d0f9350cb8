/*
 * A Runnable that shows a short toast when run, and does nothing when the context is null. It must
 * run on a thread with a Looper.
 */
package pl.renrevan.rogermobilekey2.model;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast when posted to the main thread's handler.
 */
public class DisplayToast implements Runnable {
    private final Context context;
    private final String text;

    public DisplayToast(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    @Override
    public void run() {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
