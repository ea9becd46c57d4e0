/*
 * Runs the follow-up action when an overlay animation ends, chosen by the interaction type fixed
 * at construction. A swipe away sends message 22 with an empty Bundle through the service client,
 * but only while the connection state is MYSPIN_CONNECTED. A swipe back posts the controller's
 * timeoutRunnable 15 seconds later, and a touch down restores brightness. The listener must be a
 * SwipeOverlayController, since each of these branches casts it to that type.
 */
package com.bosch.myspin.serversdk.utils.connectedwindow;

import android.animation.Animator;
import android.os.Bundle;

import com.bosch.myspin.serversdk.ServiceClient;
import com.bosch.myspin.serversdk.SwipeOverlayController;
import com.bosch.myspin.serversdk.ConnectionManager;
import com.bosch.myspin.serversdk.ConnectionState2;
import com.bosch.myspin.serversdk.service.client.ProxyServiceCaller;

public final class SwipeAnimationListener implements Animator.AnimatorListener {

    public final SwipeableOverlay$InteractionType interactionType;
    public final SwipeOverlayListener target;

    public SwipeAnimationListener(
            final SwipeableOverlay$InteractionType interactionType,
            final SwipeOverlayListener listener) {
        this.interactionType = interactionType;
        this.target = listener;
    }

    @Override
    public void onAnimationStart(final Animator animator) {
    }

    @Override
    public void onAnimationEnd(final Animator animator) {
        // Android's Animator calls onAnimationEnd after cancel() as well, so a cancelled animation
        // takes the same branch as a finished one.
        switch (interactionType) {
            case SWIPED_AWAY: {
                final ConnectionManager connectionManager =
                        (ConnectionManager) ((SwipeOverlayController) target).connectionManager;
                // In any other connection state the swipe away ends without sending anything.
                if (connectionManager.connectionState.get() == ConnectionState2.MYSPIN_CONNECTED) {
                    final ServiceClient serviceClient = connectionManager.serviceClient;
                    final Bundle bundle = new Bundle();
                    ((ProxyServiceCaller) serviceClient).sendMessage(22, bundle);
                }
                break;
            }
            case SWIPED_BACK: {
                final SwipeOverlayController controller = (SwipeOverlayController) target;
                controller.handler.postDelayed(controller.timeoutRunnable, 15000L);
                break;
            }
            case TOUCHED_DOWN:
                ((SwipeOverlayController) target).restoreBrightness();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAnimationCancel(final Animator animator) {
    }

    @Override
    public void onAnimationRepeat(final Animator animator) {
    }
}
