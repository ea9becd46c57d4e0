/*
 * Shows a list of bike types. Each is backed by a map holding an int "type", a boolean "selected"
 * and a String "typeString". getView draws the type's label and thumbnail and highlights the card
 * when "selected" is true. A tap hands the row's position and details to the OnTypeClickListener
 * given to the constructor. Selection is only read here; passing a new list to updateTypes is what
 * changes the highlighted row.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import com.google.android.material.color.MaterialColors;

public class BikeTypeAdapter extends BaseAdapter {

    private Context context;
    private ArrayList types;
    private ArrayList<Integer> bikeColours = new ArrayList<Integer>();
    private OnTypeClickListener listener;

    public BikeTypeAdapter(Context context, ArrayList types, OnTypeClickListener listener) {
        this.context = context;
        // Stored without copying, whereas updateTypes copies its argument.
        this.types = types;
        this.listener = listener;
        Log.e("checkk", "BikeTypesAdapter: mTypeList = "+types);
    }

    public void updateTypes(ArrayList types) {
        Log.e("checkk", "updateAdapter: mTypeList = "+types);
        // A shallow copy: the list is new, but the maps inside are still shared with the caller.
        this.types = new ArrayList(types);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public Object getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.bike_type_item_card, null);
        }

        TextView label = convertView.findViewById(R.id.bike_label);
        ImageView thumbnail = convertView.findViewById(R.id.type_thumbnail);
        ImageView indicator = convertView.findViewById(R.id.selection_indicator);
        MaterialCardView card = convertView.findViewById(R.id.bike_card);

        Map<String,Object> typeMap = (Map<String,Object>) types.get(position);
        Log.e("checkk", "updateAdapter: typeMap = "+typeMap);
        // Each map must hold all three keys with these types; a missing "type" or "selected" entry
        // makes the unboxing casts throw.
        final int type = (int) typeMap.get("type");
        final boolean selected = (boolean) typeMap.get("selected");
        final String typeString = (String) typeMap.get("typeString");

        label.setText(Bike.convertTypeIntToLabel(type));
        // The drawable name is built from the type number, e.g. type 3 looks up "bike_type_3".
        Drawable dr = FoboApplication.getDrawableByName("bike_type_"+type);
        thumbnail.setImageDrawable(dr);

        if (selected) {
            indicator.setVisibility(View.VISIBLE);
            // Selected rows get the theme's translucent primary colour. Unselected rows are reset
            // to transparent so a recycled view drops an old highlight.
            card.setCardBackgroundColor(MaterialColors.getColor(convertView, R.attr.primaryColorTransparent, Color.BLACK));
        } else {
            indicator.setVisibility(View.GONE);
            card.setCardBackgroundColor(Color.TRANSPARENT);
        }

        // A new listener is set on every bind, so the captured position and type match the row now
        // shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typeNum string is one-based, e.g. position 0 sends "fobo_1".
                listener.onTypeSelected(position, type, "fobo_"+(position+1), typeString);
            }
        });

        return convertView;
    }

    public interface OnTypeClickListener {
        void onTypeSelected(int position, int type, String typeNum, String typeString);
    }

}
