package my.com.valletra.fobobike2.adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract row holder for BikeAdapter. Its binding class looks up the tvName view.
 */
public abstract class BikeAdapter$BikeViewHolder extends RecyclerView.ViewHolder {

    protected BikeAdapter$BikeViewHolder() {
        super(null);
    }
}
