/*
 * Lists bikes as selectable cards for the home screen widget. Each bind reads the saved widget
 * bike id from preferences and checks and tints the card whose id matches. It shows a share icon
 * when the bike's sharee list contains the session's user id, and it reports taps to the listener
 * by bike id. The adapter never writes that preference. For the highlight to move after a pick,
 * the stored id must change and the rows must rebind.
 */
package my.com.valletra.fobobike2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;

import app.document.UserSession;

public class WidgetVehicleAdapter extends RecyclerView.Adapter {

    public interface OnVehicleSelectedListener {
        void onVehicleSelected(final String bikeId);
    }

    private Context context;
    private List<Bike> bikes = new ArrayList<>();
    private OnVehicleSelectedListener listener;

    public WidgetVehicleAdapter(Context context, List<Bike> bikes, OnVehicleSelectedListener listener) {
        this.context = context;
        // The caller's list object is kept as is, and updateVehicles clears and refills that same
        // list.
        this.bikes = bikes;
        this.listener = listener;

        Log.e("checkk", "InCarAdapter: start wheelchairList size = " + bikes.size());
    }

    public class VehicleViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.rl_select_widget_bike)
        RelativeLayout rlSelectWidgetBike;
        @BindView(R.id.tag_name_label)
        TextView tagNameLabel;
        @BindView(R.id.iv_image)
        ImageView ivImage;
        @BindView(R.id.iv_share)
        ImageView ivShare;
        @BindView(R.id.cb_select)
        MaterialCheckBox cbSelect;
        @BindView(R.id.rl_bike_item)
        RelativeLayout rlBikeItem;

        public VehicleViewHolder(@NonNull View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
        public void bind(final Bike bike, final OnVehicleSelectedListener listener) {
            final String bikeId = bike.getBikeId();
            final String bikeName = bike.getName();

            // Read on every bind, so a rebind picks up a changed preference.
            String widgetBikeId = FoboApplication.instance.getStringPreference("WIDGET_BIKE_ID", "");

            tagNameLabel.setText(bikeName);

            // getSharees must return a non-null collection. INVISIBLE, unlike GONE, keeps the
            // icon's space, so card layouts stay aligned.
            if (bike.getSharees().contains(UserSession.getUserId())) {
                ivShare.setVisibility(View.VISIBLE);
            } else {
                ivShare.setVisibility(View.INVISIBLE);
            }

            // Highlight the bike currently shown on the widget
            if (bikeId.equals(widgetBikeId)) {
                // Both branches set the check state and background, because a recycled holder
                // keeps its previous bike's values. In "#CCFFFFFF" the leading CC is alpha in
                // AARRGGBB form, 204 of 255, or about 80% opaque white.
                cbSelect.setChecked(true);
                rlSelectWidgetBike.setBackgroundColor(Color.parseColor("#E5F1FF"));
            } else {
                cbSelect.setChecked(false);
                rlSelectWidgetBike.setBackgroundColor(Color.parseColor("#CCFFFFFF"));
            }

            rlBikeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap only reports the id. The checkbox is not toggled here, so the card
                    // looks unchanged until it is rebound.
                    if (listener != null) {
                        listener.onVehicleSelected(bikeId);
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindVehicle((VehicleViewHolder) holder, position);
    }

    public void bindVehicle(VehicleViewHolder holder, int position) {
        holder.bind(bikes.get(position), listener);
    }

    @NonNull
    @Override
    public VehicleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_card_select_widget_bike, parent, false);
        return new VehicleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return bikes != null ? bikes.size() : 0;
    }

    public void updateVehicles(List<Bike> list) {
        Log.e("checkk", "updateAdapter: triggered mWheelchairList size = " + list.size());

        bikes.clear();
        bikes.addAll(list);

        // Rebinding every row also re-reads the widget preference, so the checked card is
        // refreshed too.
        notifyDataSetChanged();

        Log.e("WidgetWheelchairAdapter", "updateAdapter: end");
    }
}
