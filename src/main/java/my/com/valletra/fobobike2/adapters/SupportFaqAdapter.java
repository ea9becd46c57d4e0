/*
 * Shows a list of FAQ entries. Each entry is a map whose "item" value is the label and whose "url"
 * value goes to a listener when the row is tapped. RecyclerView creates holders from the FAQ row
 * layout and binds each position's map. The adapter does no navigation itself; it only forwards
 * the url.
 */
package my.com.valletra.fobobike2.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import my.com.valletra.fobobike2.R;

public class SupportFaqAdapter extends RecyclerView.Adapter {

    private static final String TAG = "SupportFaqAdapter";

    private Context context;
    private List<HashMap<String, String>> items = new ArrayList<>();
    private OnFaqItemClickListener listener;

    /**
     * The caller's list itself is kept, so later changes to it appear only after the caller
     * notifies the adapter.
     */
    public SupportFaqAdapter(Context context, List<HashMap<String, String>> items, OnFaqItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public interface OnFaqItemClickListener {
        void onItemClick(final String url);
    }

    public class SupportFaqViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_item)
        TextView tvItem;
        @BindView(R.id.rl_item)
        RelativeLayout rlItem;

        public SupportFaqViewHolder(@NonNull View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bind(final HashMap<String, String> item) {
            // A null entry leaves the row with the text and click listener the recycled holder
            // already had.
            if (item != null) {
                tvItem.setText(item.get("item"));
                rlItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e(TAG, "onClick: " + item.get("url"));
                        // The url is null if the map lacks that key and is passed on unchanged.
                        // The listener itself must be non-null.
                        listener.onItemClick(item.get("url"));
                    }
                });
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindFaqItem((SupportFaqViewHolder) holder, position);
    }

    public void bindFaqItem(SupportFaqViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public SupportFaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_adapter_support_faq, parent, false);
        return new SupportFaqViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }
}
