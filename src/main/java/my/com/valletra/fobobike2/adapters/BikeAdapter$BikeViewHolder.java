/*
 * Abstract RecyclerView row holder that only passes its row view up to the base holder class.
 */
package my.com.valletra.fobobike2.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BikeAdapter$BikeViewHolder extends RecyclerView.ViewHolder {

    protected BikeAdapter$BikeViewHolder(View itemView) {
        super(itemView);
    }
}
