/*
 * Stand-in for the old support library's ViewCompat (com.android.support:support-v4), which no registry here serves
 * and GraphView still calls. It keeps only the member GraphView calls, handing it to the platform's View.
 */
package android.support.v4.view;

import android.view.View;

/**
 * Calls on views that older platforms lacked.
 */
public class ViewCompat {

    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
