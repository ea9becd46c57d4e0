/*
 * Stand-in for the wearable support library's WearableListView (com.google.android.support:wearable), which no
 * registry here serves. It keeps only the nested types the watch list uses: its adapter and view holder, which are
 * RecyclerView's, and the listener that items implement to be told whether they are in the centre.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical list for round and square watch screens.
 */
public class WearableListView extends RecyclerView {

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** An adapter of the list's view holders. */
    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    /** A view holder of the list. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /** Implemented by item views that change their look when they come to or leave the centre. */
    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }
}
