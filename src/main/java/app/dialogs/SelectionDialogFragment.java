/*
 * Shows a grid for picking a bike or, in group mode, a group ride, and reports the tapped grid
 * position to OnSelectionListener. The grid always starts with a made-up entry whose id is add.
 * The stored items follow it, sorted by name ignoring case. Position 0 therefore means add and
 * position n means the nth sorted item. The sorted items stay in the bikes or groupRides field. A
 * tap on an item or the close button dismisses the dialog.
 */
package app.dialogs;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import adapters.BikeAdapter;
import adapters.GroupRideAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupRide;

public class SelectionDialogFragment extends DialogFragment {
    OnSelectionListener selectionListener;
    /**
     * Raw lists; each holds the sorted items from the last dialog build, without the add entry.
     */
    List bikes = new ArrayList();
    List groupRides = new ArrayList();
    private boolean isGroupMode = false;

    public SelectionDialogFragment() {
    }

    public interface OnSelectionListener {
        void onSelected(int pos);
    }

    private int computeDialogWidth() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        double percentageForDialogWidth = 0.9;

        return (int) (displayMetrics.widthPixels * percentageForDialogWidth);
    }

    /**
     * The mode and listener are kept only in fields; no arguments bundle is set.
     */
    public static SelectionDialogFragment newInstance(OnSelectionListener onSelection,boolean isGroup) {
        SelectionDialogFragment frag = new SelectionDialogFragment();
        frag.selectionListener = onSelection;
        frag.isGroupMode = isGroup;
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(computeDialogWidth(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.selection_dialog_grid_layout, null);

        AppCompatButton closeButton = dialogLayout.findViewById(R.id.close_edit_dialog);
        GridView bikeGridView = (GridView) dialogLayout.findViewById(R.id.bike_grid_view);
        // The group and bike branches build the grid the same way and differ only in model and
        // adapter.
        if(isGroupMode == true){
            List tempGroupList = new ArrayList();

            // The first grid entry is the "add" item
            GroupRide addBike = new GroupRide();
            addBike.setGroupID("add");
            addBike.setName(this.getActivity().getString(R.string.create_bike_default_name));
            tempGroupList.add(addBike);

            this.groupRides.clear();
            // The cleared list is replaced by a fresh copy of GroupRide.listBy, which is then
            // sorted in place. With names zeta, Alpha and beta the grid reads add, Alpha, beta,
            // zeta.
            this.groupRides = new ArrayList(GroupRide.listBy());
            if(this.groupRides.size() > 0) {
                Collections.sort(groupRides, new Comparator<GroupRide>() {
                    public int compareByName(GroupRide left, GroupRide right) {
                        return left.getName().compareToIgnoreCase(right.getName());
                    }

                    @Override
                    public int compare(GroupRide lhs, GroupRide rhs) {
                        return compareByName(lhs,rhs);
                    }
                });

                // Items are appended after the add entry, which gives the offset of one between
                // grid position and sorted index.
                tempGroupList.addAll(groupRides);
            }
            // The adapter gets the application's current activity as its context, not this
            // fragment's activity.
            bikeGridView.setAdapter(new GroupRideAdapter(FoboApplication.instance.getCurrentActivity(), (List<GroupRide>) tempGroupList));
        }else{
            List tempBikeList = new ArrayList();

            // The first grid entry is the "add" item
            Bike addBike = new Bike();
            addBike.setBikeId("add");
            addBike.setName(this.getActivity().getString(R.string.create_bike_default_name));
            tempBikeList.add(addBike);

            this.bikes.clear();
            // As in the group branch: a fresh copy of Bike.listby, sorted by name.
            this.bikes = new ArrayList(Bike.listby());
            if(this.bikes.size() > 0) {
                Collections.sort(bikes, new Comparator<Bike>() {
                    public int compareByName(Bike left, Bike right) {
                        return left.getName().compareToIgnoreCase(right.getName());
                    }

                    @Override
                    public int compare(Bike lhs, Bike rhs) {
                        return compareByName(lhs,rhs);
                    }
                });

                tempBikeList.addAll(bikes);
            }
            bikeGridView.setAdapter(new BikeAdapter(FoboApplication.instance.getCurrentActivity(), (List<Bike>) tempBikeList));
        }


        bikeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                if (SelectionDialogFragment.this.selectionListener != null) {
                    SelectionDialogFragment.this.selectionListener.onSelected(pos);
                }
                SelectionDialogFragment.this.dismiss();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectionDialogFragment.this.dismiss();
            }
        });

        builder.setView(dialogLayout);

        Dialog dialog = builder.create();


        // The window is styled right after create: a transparent background, no title bar, and
        // cleared FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM so it can take focus and keyboard
        // input.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        FoboApplication instance = FoboApplication.instance;
        Resources systemResources = instance.getResources();
        DisplayMetrics displayMetrics = systemResources.getDisplayMetrics();
        // This width comes from the application's display metrics; onStart sets it again from the
        // system metrics. Both take 90%, for example 1080 px to 972 px.
        int width = (int) (displayMetrics.widthPixels * 0.9D);

        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(width, ActionBar.LayoutParams.WRAP_CONTENT);

        dialog.show();

        return dialog;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        FoboApplication instance = FoboApplication.instance;
        // Non-production builds get a transparent background here as well.
        if (!instance.isProductionBuild()) {
            this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return this.getView();
    }
}
