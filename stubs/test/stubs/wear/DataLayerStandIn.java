/*
 * Stand-in for Play services' Wearable data layer (DataClient) and the paired watch, which can't be had here.
 * Phone and watch run in one process under Robolectric, so one shared store carries the data items that either
 * side puts to every registered listener, as the data layer syncs them between the nodes: an item whose bytes
 * changed is delivered as a changed event on the main looper. Written from the app's own calls.
 */
package stubs.wear;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.PutDataRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The data layer shared by the phone and the watch side of the app. */
public class DataLayerStandIn extends DataClient {

    private static DataLayerStandIn instance;

    private final Map<String, Item> items = new LinkedHashMap<>();
    private final List<OnDataChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private DataLayerStandIn(Context context) {
        super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /** The one data layer of this run. */
    public static synchronized DataLayerStandIn get(Context context) {
        if (instance == null) {
            instance = new DataLayerStandIn(context.getApplicationContext());
        }
        return instance;
    }

    /** Forgets the items and listeners, for the next test. */
    public static synchronized void reset() {
        instance = null;
    }

    /** The item stored at a path, or null. */
    public DataItem item(String path) {
        synchronized (items) {
            return items.get(path);
        }
    }

    @Override
    public Task<Void> addListener(OnDataChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        return Tasks.forResult(null);
    }

    @Override
    public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filterType) {
        return addListener(listener);
    }

    @Override
    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(listeners.remove(listener));
    }

    @Override
    public Task<DataItem> putDataItem(PutDataRequest request) {
        Item item = new Item(request.getUri(), request.getData());
        Item old;
        synchronized (items) {
            old = items.put(item.uri.getPath(), item);
        }
        if (old == null || !Arrays.equals(old.data, item.data)) {
            deliver(new Event(DataEvent.TYPE_CHANGED, item));
        }
        return Tasks.forResult(item);
    }

    @Override
    public Task<Integer> deleteDataItems(Uri uri) {
        Item old;
        synchronized (items) {
            old = items.remove(uri.getPath());
        }
        if (old != null) {
            deliver(new Event(DataEvent.TYPE_DELETED, old));
        }
        return Tasks.forResult(old == null ? 0 : 1);
    }

    @Override
    public Task<Integer> deleteDataItems(Uri uri, int filterType) {
        return deleteDataItems(uri);
    }

    @Override
    public Task<DataItem> getDataItem(Uri uri) {
        return Tasks.forResult(item(uri.getPath()));
    }

    @Override
    public Task<DataItemBuffer> getDataItems() {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public Task<DataItemBuffer> getDataItems(Uri uri) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public Task<DataItemBuffer> getDataItems(Uri uri, int filterType) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) {
        throw new UnsupportedOperationException("not used by the app");
    }

    private void deliver(Event event) {
        main.post(() -> {
            for (OnDataChangedListener listener : listeners) {
                listener.onDataChanged(Events.of(Collections.singletonList(event)));
            }
        });
    }

    /** A stored data item: its path and the data map's bytes. */
    private static final class Item implements DataItem {
        final Uri uri;
        byte[] data;

        Item(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public DataItem setData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public Map<String, DataItemAsset> getAssets() {
            return Collections.emptyMap();
        }

        @Override
        public DataItem freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    /** One change of an item. */
    private static final class Event implements DataEvent {
        final int type;
        final DataItem item;

        Event(int type, DataItem item) {
            this.type = type;
            this.item = item;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public DataEvent freeze() {
            return this;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }

    /**
     * The events handed to a listener at once. Play services' DataHolder, which the buffer's constructor wants,
     * does not pass the JVM's bytecode verifier, so the buffer is made without running a constructor.
     */
    private static final class Events extends DataEventBuffer {
        List<DataEvent> events;

        private Events() {
            super(null);
        }

        static Events of(List<DataEvent> events) {
            try {
                java.lang.reflect.Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                field.setAccessible(true);
                sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
                Events buffer = (Events) unsafe.allocateInstance(Events.class);
                buffer.events = new ArrayList<>(events);
                return buffer;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Status getStatus() {
            return Status.RESULT_SUCCESS;
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public Iterator<DataEvent> iterator() {
            return events.iterator();
        }

        @Override
        public void release() {
        }
    }
}
