/*
 * Lists support cases in a RecyclerView, showing each case's id, title and content, and opens
 * SupportCaseActivity when a row is tapped. Rows are inflated in onCreateViewHolder and filled
 * through onBindViewHolder, bindCaseAt and the holder's bind method. The case list is the caller's
 * own list, which updateCases clears and refills in place before redrawing every row.
 */
package my.com.valletra.fobobike2.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.activities.SupportCaseActivity;
import my.com.valletra.fobobike2.models.Support;

public class SupportCaseAdapter extends RecyclerView.Adapter {
    private List<Support> cases;
    private Context context;

    public SupportCaseAdapter(Context context, List list) {
        new ArrayList<>();
        this.context = context;
        this.cases = list;
    }

    public void updateCases(List list) {
        // Logs the size and the whole list's text at error level on every update.
        Log.e("SupportCaseAdapter", "updateAdapter: mCaseList size = " + list.size() + " " + (list));
        this.cases.clear();
        this.cases.addAll(list);
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return this.cases.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates SupportCaseViewHolder.
        bindCaseAt((SupportCaseViewHolder) holder, position);
    }

    public void bindCaseAt(SupportCaseViewHolder supportCaseViewHolder, int i) {
        supportCaseViewHolder.bind((Support) this.cases.get(i));
    }

    public SupportCaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without attaching to the parent because RecyclerView adds the row itself.
        return new SupportCaseViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131493003, viewGroup, false));
    }

    public class SupportCaseViewHolder extends RecyclerView.ViewHolder {
        @BindView(2131297621)
        TextView tvId;
        @BindView(2131297629)
        TextView tvTitle;
        @BindView(2131297620)
        TextView tvContent;
        @BindView(2131297217)
        RelativeLayout rlItem;

        public SupportCaseViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bind(Support aCase) {
            // A null case leaves a recycled row's text and click listener as set by its earlier
            // binding.
            if (aCase != null) {
                Log.e("SupportCaseAdapter", "bind: " + aCase.getSupportId() + " " + aCase.getTitle());
                tvId.setText(String.valueOf(aCase.getSupportId()));
                tvTitle.setText(aCase.getTitle());
                tvContent.setText(aCase.getContent());
                rlItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The intent's source is the application's current activity, but it is
                        // started with the adapter's context; the case id travels as a String
                        // extra under the key "supportId".
                        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), SupportCaseActivity.class);
                        intent.putExtra("supportId", String.valueOf(aCase.getSupportId()));
                        context.startActivity(intent);
                    }
                });
            }
        }
    }
}
