package my.com.valletra.fobobike2.adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract row holder for GroupRideAdapter. Its binding class looks up the tagGroupNameLabel view.
 */
public abstract class GroupRideAdapter$GroupRideViewHolder extends RecyclerView.ViewHolder {

    protected GroupRideAdapter$GroupRideViewHolder() {
        super(null);
    }
}
