/*
 * Runnable that only calls showKeyboard on the given KeyboardHandler, so showing the keyboard can
 * be deferred to whatever runs the task.
 */
package com.bosch.myspin.serversdk;

/** Runnable that shows the keyboard. */
public final class KeyboardRefreshTask implements Runnable {

    public final KeyboardHandler keyboardHandler;

    public KeyboardRefreshTask(KeyboardHandler keyboardHandler) {
        this.keyboardHandler = keyboardHandler;
    }

    @Override
    public void run() {
        keyboardHandler.showKeyboard();
    }
}
