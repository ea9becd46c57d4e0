/*
 * Abstract RecyclerView row holder for group rides that only passes its row view up to the base
 * holder class.
 */
package my.com.valletra.fobobike2.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class GroupRideAdapter$GroupRideViewHolder extends RecyclerView.ViewHolder {

    protected GroupRideAdapter$GroupRideViewHolder(View itemView) {
        super(itemView);
    }
}
