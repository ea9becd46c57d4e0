package my.com.valletra.fobobike2.activities;

/**
 * Stores the token that was just sent, reaching the activity through the callback chain.
 */
class FoboBaseActivity$TokenSuccessRunnable implements Runnable {

    final FoboBaseActivity$TokenSendCallback sendCallback;

    FoboBaseActivity$TokenSuccessRunnable(FoboBaseActivity$TokenSendCallback tokensendcallback) {
        sendCallback = tokensendcallback;
    }

    public void run() {
        sendCallback.tokenFetchRunnable.tokenListener.activity.saveNotificationToken(sendCallback.token);
    }
}
