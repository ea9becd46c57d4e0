/*
 * Runs on the UI thread after the delete save succeeds and reloads the bike list, finishing in
 * DeleteSuccessAction.
 */
package my.com.valletra.fobobike2.activities;

import app.document.DocumentHelper;

class DeleteSuccessTask implements Runnable {

    final DeleteCallback callback;

    DeleteSuccessTask(DeleteCallback deleteCallback) {
        this.callback = deleteCallback;
    }

    @Override
    public void run() {
        DocumentHelper.getBikeList(new DeleteSuccessAction(this));
    }
}
