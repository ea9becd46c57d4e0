package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.document.ConnectivityHelper;

/**
 * Told of android.net.conn.CONNECTIVITY_CHANGE; passes the new connected state to its listener.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityReceiver";

    private ConnectivityListener listener;

    /**
     * Receives whether a network is connected after each change.
     */
    public interface ConnectivityListener {
        void onConnectionChange(boolean isConnected);
    }

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = ConnectivityHelper.isConnected(context);
        Log.e(TAG, "onReceive: connected = " + connected);
        if (listener != null) {
            listener.onConnectionChange(connected);
        }
    }
}
