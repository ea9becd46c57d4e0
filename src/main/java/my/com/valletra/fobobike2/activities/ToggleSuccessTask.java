/*
 * Runs on the UI thread after the enable save succeeds and reloads the bike list, finishing in
 * ToggleSuccessAction.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DocumentHelper;

class ToggleSuccessTask implements Runnable {

    final ToggleCallback callback;

    ToggleSuccessTask(ToggleCallback toggleCallback) {
        this.callback = toggleCallback;
    }

    @Override
    public void run() {
        DocumentHelper.getBikeList(new ToggleSuccessAction(this));
    }
}
