package my.com.valletra.fobobike2.activities;

import helpers.MessagingHelper;

/**
 * Receives the result of sending the token. Both outcomes are posted back to the UI thread before
 * they act.
 */
class FoboBaseActivity$TokenSendCallback implements MessagingHelper.SendTokenCallback {

    final FoboBaseActivity$TokenFetchRunnable tokenFetchRunnable;

    final String token;

    FoboBaseActivity$TokenSendCallback(FoboBaseActivity$TokenFetchRunnable someObject, String str) {
        this.tokenFetchRunnable = someObject;
        this.token = str;
    }

    @Override
    public void onError() {
        // On error the token is only logged, not saved, so the previously stored token stays in
        // place.
        tokenFetchRunnable.tokenListener.activity.runOnUiThread(new FoboBaseActivity$TokenErrorRunnable(this));
    }

    @Override
    public void onSuccess() {
        // The token is saved only after a successful send.
        tokenFetchRunnable.tokenListener.activity.runOnUiThread(new FoboBaseActivity$TokenSuccessRunnable(this));
    }
}
