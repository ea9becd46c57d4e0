/*
 * Lists bike types as icon cards in a RecyclerView, with a case-insensitive prefix filter and at
 * most one selected row. Labels and icons come from two parallel resource arrays. They are copied
 * into two lists that are kept the same length and rebuilt from the full arrays by filter. Tapping
 * a row moves the selection and reports it to the ItemListener. The button, shown only on the
 * selected row, reports the item and then that the selection was cleared. The TypedArray stays
 * open for filter and is recycled when the adapter is detached.
 */
package adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class IconListAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final ItemListener listener;

    private final String[] allLabels;
    /**
     * Kept open for the adapter's lifetime because filter reads it again; it is released in
     * onDetachedFromRecyclerView.
     */
    private final TypedArray iconArray;
    private final List<String> labels = new ArrayList<>();
    private final List<Integer> icons = new ArrayList<>();
    /**
     * -1 means no row is selected.
     */
    private int selectedPosition = -1;

    public IconListAdapter(Context context, ItemListener listener) {
        this.context = context;
        this.listener = listener;

        allLabels = context.getResources().getStringArray(R.array.bike_types_array);
        iconArray = context.getResources().obtainTypedArray(R.array.bike_type_icons);

        for (int i = 0; i < allLabels.length; i++) {
            labels.add(allLabels[i]);
            // Icon entry i belongs to label i; an entry with no resource falls back to the default
            // bicycle icon.
            icons.add(iconArray.getResourceId(i, R.drawable.bicycle_128));
        }
    }

    public static class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;
        View indicator;
        Button button;

        public IconViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon_thumbnail);
            label = itemView.findViewById(R.id.type_label);
            indicator = itemView.findViewById(R.id.item_indicator);
            button = itemView.findViewById(R.id.button);
        }
    }

    /**
     * A null or empty query restores every label. Otherwise a label is kept when it starts with
     * the query, ignoring case, e.g. "ro" keeps "Road" but not "Gravel Road".
     */
    public void filter(String query) {
        labels.clear();
        icons.clear();

        if (query == null || query.isEmpty()){
            for (int i = 0; i < allLabels.length; i++){
                labels.add(allLabels[i]);
                icons.add(iconArray.getResourceId(i, R.drawable.bicycle_128));
            }
        } else {
            for (int i = 0; i < allLabels.length; i++){
                if (allLabels[i].toLowerCase().startsWith(query.toLowerCase())){
                    labels.add(allLabels[i]);
                    icons.add(iconArray.getResourceId(i, R.drawable.bicycle_128));
                }
            }
        }

        // Positions shift after filtering, so the old selection is dropped instead of landing on a
        // different item.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void bindItem(IconViewHolder holder, int position) {
        String label = labels.get(position);
        int icon = icons.get(position);

        holder.label.setText(label);
        holder.icon.setImageResource(icon);
        holder.indicator.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);

        // Posted so the line count is read after the label has been laid out with its new text.
        holder.label.post(() -> adjustTextSize(holder));

        ImageView dropdownIcon =  holder.itemView.findViewById(R.id.dropdown_icon);
        int theme = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
        // Theme id 0 picks the blue arrow and 1 the green one; any other value leaves the recycled
        // view's arrow unchanged.
        switch (theme) {
            case 0:
                dropdownIcon.setImageResource(R.drawable.blue_arrowdown);
                break;
            case 1:
                dropdownIcon.setImageResource(R.drawable.green_arrowdown);
                break;
        }

        holder.button.setVisibility(selectedPosition == position? View.VISIBLE: View.GONE);
        holder.button.setOnClickListener(v -> onButtonClick(label, icon, v));
        // The listener captures the bind-time position; filter and the notifications in
        // onItemClick rebind rows, so the captured value tracks the current list.
        holder.itemView.setOnClickListener(v -> onItemClick(position, label, icon, v));
    }

    private static void adjustTextSize(IconViewHolder holder) {
        int lineCount = holder.label.getLineCount();
        // A label that wraps onto more than one line drops to 12sp, while a single-line label uses
        // 16sp.
        holder.label.setTextSize(lineCount > 1 ? 12f : 16f);
    }

    private void onItemClick(int position, String label, int icon, View v1) {
        int previousPosition = selectedPosition;
        selectedPosition = position;
        // Rebinding both the old and the new row moves the indicator and button to the newly
        // selected row.
        notifyItemChanged(previousPosition);
        notifyItemChanged(selectedPosition);
        listener.onItemSelected(label, icon);
    }

    /**
     * Reports the item before the clear, so the listener sees the final choice and then the reset;
     * selectedPosition itself is left unchanged.
     */
    private void onButtonClick(String label, int icon, View v) {
        listener.onItemSelected(label, icon);
        listener.onSelectionCleared();
    }

    public interface ItemListener {
        void onItemSelected(String label, int icon);
        void onSelectionCleared();
    }

    @NonNull
    @Override
    public IconListAdapter.IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_item_card, parent, false);
        return new IconViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((IconViewHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Once recycled, the TypedArray must not be read, so filter cannot run after the adapter
        // is detached.
        iconArray.recycle();
    }
}
