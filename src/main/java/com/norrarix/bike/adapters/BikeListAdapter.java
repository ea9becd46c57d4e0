/*
 * Shows bikes in a Wear list built from four parallel string lists indexed by position. The status
 * list picks each row's icon, the name list fills its text, and the ID and type lists go into the
 * Intent that opens BikeMainActivity when a row is tapped. The item count comes from the ID list,
 * so the other lists must be at least as long. Each bound row gets a new click listener, and its
 * holder passes taps on with the row's layout position.
 */
package com.norrarix.bike.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrarix.bike.activities.BikeMainActivity;

import java.util.ArrayList;

import my.com.valletra.fobobike2.R;

public class BikeListAdapter extends WearableListView.Adapter {

    /**
     * Index i in each of these lists describes the same bike; the constructor stores the list
     * references it is given.
     */
    ArrayList<String> bikeIDList;
    ArrayList<String> bikeNameList;
    ArrayList<String> bikeTypeList;
    ArrayList<String> bikeStatusList;
    Context context;
    LayoutInflater layoutInflater;

    public BikeListAdapter(Context context, ArrayList<String> bikeIDList, ArrayList<String> bikeNameList, ArrayList<String> bikeTypeList, ArrayList<String> bikeStatusList) {
        this.context = context;
        this.bikeIDList = bikeIDList;
        this.bikeNameList = bikeNameList;
        this.bikeTypeList = bikeTypeList;
        this.bikeStatusList = bikeStatusList;
        // Built once from the context and reused for every row that onCreateViewHolder inflates.
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps one row's picture and name views, found once at creation, and turns a tap on the row
     * into an ItemClickListener call.
     */
    public static class BikeViewHolder extends WearableListView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;
        private TextView textView;
        private ItemClickListener itemClickListener;

        public BikeViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.bike_picture);
            textView = (TextView) itemView.findViewById(R.id.bike_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Relies on setItemClickListener having been called first, which onBindViewHolder does
            // for each bound row; the position is used as the index into the lists.
            itemClickListener.onItemClick(v, getLayoutPosition());
        }

        public void setItemClickListener(ItemClickListener ic) {
            this.itemClickListener = ic;
        }

        public interface ItemClickListener {
            public void onItemClick(View v, int pos);
        }

    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BikeViewHolder(layoutInflater.inflate(R.layout.list_item_bike, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {

        // This cast holds because onCreateViewHolder only creates BikeViewHolder instances.
        BikeViewHolder bikeHolder = (BikeViewHolder) holder;
        ImageView bikePicture = bikeHolder.imageView;
        TextView bikeNameView = bikeHolder.textView;

        // Set ImageView Bike Picture
        if(bikeStatusList.get(position).equals("0")) {
            // Status "0" shows status_ok and "1" shows alert_risky_tire; any other value, such as
            // "2", falls through to status_gok.
            bikePicture.setImageResource(R.mipmap.status_ok);
        }
        else if(bikeStatusList.get(position).equals("1")){
            bikePicture.setImageResource(R.mipmap.alert_risky_tire);
        }
        else {
            bikePicture.setImageResource(R.mipmap.status_gok);
        }

        // Set Bike Name
        bikeNameView.setText(bikeNameList.get(position));

        // Replaces the listener from the row's previous binding; tapping row 2, for example, sends
        // bikeIDList.get(2) as "bikeId" and bikeTypeList.get(2) as "bikeType".
        bikeHolder.setItemClickListener(new BikeViewHolder.ItemClickListener() {
            public void onItemClick(View v, int pos) {
                Intent i = new Intent(context, BikeMainActivity.class);
                i.putExtra("bikeId", bikeIDList.get(pos));
                i.putExtra("bikeType", bikeTypeList.get(pos));
                context.startActivity(i);
            }
        });

    }

    @Override
    public int getItemCount() {
        return bikeIDList.size();
    }

}
