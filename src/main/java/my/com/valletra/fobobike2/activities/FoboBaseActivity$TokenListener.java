package my.com.valletra.fobobike2.activities;

import h2.c_2;
import h2.g_2;

/**
 * Handles completion of the g_2 task. All further work is moved onto the owning activity's UI
 * thread.
 */
class FoboBaseActivity$TokenListener implements c_2 {

    final FoboBaseActivity activity;

    FoboBaseActivity$TokenListener(FoboBaseActivity foboActivity) {
        this.activity = foboActivity;
    }

    @Override
    public void a(g_2 task) {
        // Posting to the UI thread lets this runnable, and every step it starts, touch the
        // activity.
        activity.runOnUiThread(new FoboBaseActivity$TokenFetchRunnable(this, task));
    }
}
