/*
 * Reads one value from the Wearable Data Layer on an AsyncTask worker thread. It takes a path and
 * a key, fetches the data items at that path and returns the key's value from the first item
 * through GetDataCallback, or a Status on failure. Both callbacks run on the worker thread.
 */
package com.norrarix.bike.helpers;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

public class GetDataHelper extends AsyncTask<String, Void, Void> {

    private GoogleApiClient apiClient;
    /**
     * Static, so every instance shares it, and each new constructor call replaces it.
     */
    static GetDataCallback callback;

    public interface GetDataCallback {
        void onSuccess(Object result);
        void onFailed(com.google.android.gms.common.api.Status status);
    }

    public GetDataHelper(GetDataCallback callback, GoogleApiClient apiClient) {
        GetDataHelper.callback = callback;
        this.apiClient = apiClient;
    }

    @Override
    protected Void doInBackground(String... params) {
        // With fewer than two params the task reports failure with its own Status and makes no
        // Data Layer call.
        if(params.length < 2) { // Needs at least path and key
            callback.onFailed(new com.google.android.gms.common.api.Status(99, "Insufficient parameter!"));
            return null;
        }

        String path = params[0];
        String key = params[1];

        // Blocks the worker thread for at most 10 seconds.
        DataItemBuffer dataItems = Wearable.DataApi.getDataItems(
                apiClient, Uri.parse("wear:" + path))
                .await(10, TimeUnit.SECONDS);
        if(dataItems.getStatus().isSuccess()) {
            if(dataItems.getCount() > 0) {
                Object something = DataMapItem.fromDataItem(dataItems.get(0))
                        .getDataMap().get(key);
                callback.onSuccess(something);
            }
            else
                callback.onSuccess(null);
        }
        else {
            callback.onFailed(dataItems.getStatus());
        }
        // Runs after either callback, so the buffer is closed on both the success and failure
        // paths.
        dataItems.close();
        return null;
    }

}
