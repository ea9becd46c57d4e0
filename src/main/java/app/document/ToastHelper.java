/*
 * Keeps at most one toast on screen: showToast cancels the toast it showed last, held in a static
 * field, before showing a new one. A null context is ignored, and any current toast stays up.
 */
package app.document;

import android.content.Context;
import android.widget.Toast;

public abstract class ToastHelper {

    private static Toast toast;

    public static void showToast(Context context, String message, boolean isLong) {

        if(context==null) return;
        if(toast != null) toast.cancel();

        if(isLong) {

            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);


        }
        else {

            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

        }
        toast.show();

    }

}
