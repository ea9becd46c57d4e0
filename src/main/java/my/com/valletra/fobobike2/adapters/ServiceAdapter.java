/*
 * Shows Service records in a RecyclerView, one row per item, with the service name, its
 * next-service date and an alarm icon. RecyclerView calls onCreateViewHolder to inflate a row,
 * then onBindViewHolder, which goes through bindItemAt to the holder's bind method. A long press
 * on a row opens an action dialog; the chosen action leads to an edit dialog or a delete
 * confirmation, and the result goes to the ServiceActionListener. The item list is the caller's
 * own list, and updateItems replaces its contents in place.
 */
package my.com.valletra.fobobike2.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.dialogs.AddServiceDialog;
import app.dialogs.ChoiceDialog;

import my.com.valletra.fobobike2.models.Service;

import app.document.DialogHelper;

public class ServiceAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private boolean editMode;
    private ServiceActionListener listener;
    /**
     * Replaced by the caller's list in the constructor, so the adapter and the caller share one
     * list.
     */
    private List<Service> items = new ArrayList();
    /**
     * Formats next-service dates as day/month/year in the device's default time zone.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Receives the edit or delete the user picked; the adapter only collects the choice and hands
     * the service over.
     */
    public interface ServiceActionListener {
        void onServiceEdit(Service service);

        void onServiceDelete(Service service);
    }

    public class ServiceViewHolder extends RecyclerView.ViewHolder {

        @BindView(2131297255)
        RelativeLayout rlServiceItem;
        @BindView(2131297537)
        TextView tvServiceName;
        @BindView(2131297538)
        TextView tvServiceData;
        @BindView(2131296726)
        ImageView ivAlarmAlert;

        public ServiceViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bind(Service service) {
            if (service != null) {
                // getNextService is read as seconds and multiplied by 1000 for Date's
                // milliseconds, e.g. 86400 becomes 86400000; zero or a negative value leaves the
                // date text empty.
                String date = service.getNextService() > 0 ? dateFormat.format(new Date(service.getNextService() * 1000)) : "";
                tvServiceName.setText(service.getItem());
                tvServiceData.setText(date);
                // The alarm icon shows only when a next-service date exists and alertBefore is
                // zero or more; INVISIBLE keeps its space so the row layout does not shift.
                if (service.getNextService() <= 0 || service.getAlertBefore() < 0) {
                    ivAlarmAlert.setVisibility(View.INVISIBLE);
                } else {
                    ivAlarmAlert.setVisibility(View.VISIBLE);
                }

                rlServiceItem.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        // Offers the choices from the array resource with the service name as
                        // title; index 0 means edit and any other index means delete.
                        DialogHelper.showActionDialog(activity, service.getItem(), 2130903058, new ChoiceDialog.ChoiceListener() {
                            public void onItemSelected(int i) {
                                if (i == 0) {
                                    DialogHelper.showAddServiceDialog(activity, false, service, new AddServiceDialog.OnServiceAddedListener() {
                                        // Reports the service the edit dialog returns, which
                                        // shadows the row's own service.
                                        public void onServiceAdded(Service service) {
                                            listener.onServiceEdit(service);
                                        }
                                    });
                                } else {
                                    // Deletion is reported only from the confirm dialog's click
                                    // listener, not when the delete choice is made.
                                    DialogHelper.showConfirmDialog(activity, activity.getString(2131886305), activity.getString(2131886282), activity.getString(2131886255), activity.getString(2131886204), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            listener.onServiceDelete(service);
                                        }
                                    }, null);
                                }
                            }
                        });
                        // Returning false leaves the long press unconsumed.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public ServiceAdapter(Activity activity, ArrayList list, boolean editMode, ServiceActionListener listener) {
        items = list;
        this.activity = activity;
        this.listener = listener;
        this.editMode = editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Every row is rebound after the flag changes.
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list and refills it from the argument, then redraws every row; the log is
     * written at error level on each call.
     */
    public void updateItems(ArrayList list) {
        Log.e("ServiceAdapter", "updateAdapter: triggered mServiceList size = " + list.size());
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void bindItemAt(ServiceViewHolder serviceViewHolder, int i) {
        serviceViewHolder.bind((Service) items.get(i));
    }

    public ServiceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without attaching to the parent because RecyclerView adds the row itself.
        return new ServiceViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(2131493001, viewGroup, false));
    }

    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ServiceViewHolder.
        bindItemAt((ServiceViewHolder) holder, position);
    }
}
