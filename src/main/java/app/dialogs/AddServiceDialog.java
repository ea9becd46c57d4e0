/*
 * Shows a form dialog for adding or editing a service record: item, description, last and next
 * service date-times, and an optional reminder. The result is handed as a Service to the listener
 * given to newInstance. newInstance packs an existing record into the arguments, onCreate unpacks
 * them into fields, and onCreateDialog fills the views from those fields and wires the buttons.
 * Each date button starts a chain of package-private listeners (date click, date picked, time
 * picked) that read and write this fragment's fields directly. The chain ends by storing
 * lastServiceTime or nextServiceTime in epoch seconds. Save validates the form, runs a server
 * version check, and builds the Service and closes only when that check reports true.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.document.VolleyRequestHelper;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Service;

public class AddServiceDialog extends DialogFragment {

    /**
     * Follows the radio buttons: true while rdbNextTarget is chosen, false while rdbAlert is
     * chosen.
     */
    boolean isDaysReminder;
    boolean isAddMode;
    /**
     * Both service times are seconds since the epoch, with 0 meaning no date has been picked;
     * every use multiplies by 1000 before making a Date.
     */
    long nextServiceTime;
    long lastServiceTime;
    /**
     * Null until showLoadingDialog first runs, which is why dismissLoadingDialog checks it.
     */
    private AlertDialog loadingDialog;

    private int getDialogWidth() {
        // Uses the whole device display rather than the window, so a 1080-pixel-wide screen gives
        // a 972-pixel-wide dialog.
        return (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.9); // 90% of screen width
    }


    private void showLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_loading_dialog, null);
        builder.setView(view);
        builder.setMessage(R.string.please_wait);
        // Cancelling only closes this progress dialog; nothing here stops the pending version
        // check or its callback.
        builder.setCancelable(true);

        loadingDialog = builder.create();
        loadingDialog.show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any pause of the host closes the form, so work in progress is not kept when the user
        // leaves the screen.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The width is set once the dialog window exists, with height wrapping the content.
        if (getDialog() != null && getDialog().getWindow() != null) {
            int width = getDialogWidth();
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(width, height);
        }
    }


    /**
     * Receives the built Service after a successful save; the same call serves both add and edit
     * mode.
     */
    public interface OnServiceAddedListener {
        void onServiceAdded(Service service);
    }

    OnServiceAddedListener serviceListener;

    /**
     * Service is only read when isAdd is false, so add mode may pass null. The listener is kept
     * only in a field, not in the arguments bundle.
     */
    public static AddServiceDialog newInstance(boolean isAdd, Service service, OnServiceAddedListener onServiceAddedListener) {
        AddServiceDialog dialog = new AddServiceDialog();

        Bundle args = new Bundle(1);
        args.putBoolean("isAdd", isAdd);

        if (!isAdd) {
            args.putInt("id", service.getRecordId());
            args.putLong("alert", service.getAlertBefore());
            // getDescription is stored under "brand" and getItem under "description".
            // onCreateDialog puts "description" into txtItem and "brand" into txtDescription, and
            // save reads txtItem back into setItem, so each value returns to the field it came
            // from.
            args.putString("brand", service.getDescription());
            args.putString("description", service.getItem());
            args.putLong("dueForMaintenance", service.getNextService());
            args.putLong("lastMaintained", service.getLastService());
        }

        dialog.setArguments(args);
        dialog.serviceListener = onServiceAddedListener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.layout_add_service_dialog, null);
        // Shown or hidden by the reminder switch.
        LinearLayout datesLayout = view.findViewById(R.id.reminderDatesContainer);

        txtItem = view.findViewById(R.id.edt_item);
        txtDescription = view.findViewById(R.id.edt_description);
        txtDaysReminder = view.findViewById(R.id.edt_alert);

        TextView lastServiceDateTv = view.findViewById(R.id.txtLastService);
        TextView nextServiceDateTv = view.findViewById(R.id.txtNextService);

        SwitchCompat reminderSwitch = view.findViewById(R.id.switchReminder);
        AppCompatButton btnEditLastDate = view.findViewById(R.id.btnEditLastDate);

        AppCompatButton btnEditNextDate = view.findViewById(R.id.btnEditNextDate);
        AppCompatButton btnSave = view.findViewById(R.id.btnSave);
        AppCompatButton btnCancel = view.findViewById(R.id.btnCancel);

        RadioButton rdbAlert = view.findViewById(R.id.rdb_alert);
        RadioButton rdbNextTarget = view.findViewById(R.id.rdb_next_target);

        // Add mode starts blank, with a default of one day and both times at 0, shown as em-dash
        // placeholders.
        if (isAddMode) {
            txtItem.setText("");
            txtDescription.setText("");
            txtDaysReminder.setText("1");
            lastServiceDateTv.setText("\u2014/\u2014/\u2014");
            nextServiceDateTv.setText("\u2014/\u2014/\u2014");
            lastServiceTime = 0;
            nextServiceTime = 0;
        } else {
            txtItem.setText(description);
            txtDescription.setText(brand);
            btnSave.setText(R.string.save);

            // Stored times are seconds, so they are scaled to milliseconds and shown in the
            // 12-hour format in the device time zone.
            if (lastServiceTime != 0) {
                lastServiceDateTv.setText(dateTimeFormat12h.format(new Date(lastServiceTime * 1000)));
            } else {
                lastServiceDateTv.setText("\u2014/\u2014/\u2014");
            }

            if (nextServiceTime != 0) {
                nextServiceDateTv.setText(dateTimeFormat12h.format(new Date(nextServiceTime * 1000)));
            } else {
                nextServiceDateTv.setText("\u2014/\u2014/\u2014");
            }

            // alertBeforeDays encodes the reminder. 0 alerts at the next service time (rdbAlert,
            // with the days field locked at 1). A positive count alerts that many days earlier
            // (rdbNextTarget). A negative value, such as the -1 written on save, matches neither
            // branch and leaves the switch and radios as the layout sets them.
            if (alertBeforeDays == 0) {
                reminderSwitch.setChecked(true);
                datesLayout.setVisibility(View.VISIBLE);
                rdbAlert.setChecked(true);
                rdbNextTarget.setChecked(false);
                txtDaysReminder.setText("1");
                txtDaysReminder.setEnabled(false);
                isDaysReminder = false;
            } else if (alertBeforeDays > 0) {
                reminderSwitch.setChecked(true);
                datesLayout.setVisibility(View.VISIBLE);
                rdbAlert.setChecked(false);
                rdbNextTarget.setChecked(true);
                txtDaysReminder.setText(String.valueOf(alertBeforeDays));
                isDaysReminder = true;
            }
        }

        // Turning the switch off also resets the day count to 1, so turning it back on starts from
        // the default.
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    datesLayout.setVisibility(View.VISIBLE);
                } else {
                    datesLayout.setVisibility(View.GONE);
                    txtDaysReminder.setText("1"); // Set default value
                }
            }
        });

        // Both date listeners hold this fragment and write its fields directly when a pick is
        // confirmed.
        btnEditLastDate.setOnClickListener(new LastServiceDateClickListener(this, lastServiceDateTv));

        btnEditNextDate.setOnClickListener(new NextServiceDateClickListener(this, nextServiceDateTv));

        // Each radio unchecks the other itself and sets whether the day count can be edited;
        // uncheck events are ignored, so only the newly checked button acts.
        rdbAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rdbNextTarget.setChecked(false);
                    txtDaysReminder.setEnabled(false);
                    isDaysReminder = false;
                }
            }
        });

        rdbNextTarget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rdbAlert.setChecked(false);
                    txtDaysReminder.setEnabled(true);
                    isDaysReminder = true;
                }
            }
        });

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // Clears the default window background behind the inflated layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // Every check runs even after an earlier one fails, and each failure shows its own alert,
        // so several error dialogs can stack; hasError only records that at least one failed.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasError = false;

                if (reminderSwitch.isChecked()) {
                    // A reminder is refused without a next service date, since nothing would
                    // anchor it.
                    if (nextServiceTime == 0) { // if next service date is empty
                        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                                .setTitle(getString(R.string.error))
                                .setMessage(R.string.server_error_next_service_empty)
                                .setPositiveButton(getString(R.string.ok), null)
                                .show();
                        hasError = true;
                    }
                }


                if (txtItem.getText().toString().isEmpty()) { // if item description is empty
                    new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                            .setTitle(getString(R.string.error))
                            .setMessage(R.string.server_error_item_empty)
                            .setPositiveButton(getString(R.string.ok), null)
                            .show();
                    hasError = true;
                }

                if (reminderSwitch.isChecked() && rdbNextTarget.isChecked()) {
                    if (txtDaysReminder.getText().toString().isEmpty()) {
                        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                                .setTitle(getString(R.string.error))
                                .setMessage(R.string.server_error_days_reminder_empty)
                                .setPositiveButton(getString(R.string.ok), null)
                                .show();

                        hasError = true;
                    } else { // check if reminderTime in the past then reject this save
                        // Worked example: nextServiceTime 1,000,000 s with 2 days gives 172,800 s,
                        // so reminderTime is (1,000,000 - 172,800) * 1000 = 827,200,000 ms. That
                        // value is compared with the current time in ms, and a reminder that would
                        // already have fired is rejected.
                        long daysInSeconds = 60 * 60 * 24;
                        long daysReminderInSeconds = Long.parseLong(txtDaysReminder.getText().toString()) * daysInSeconds;
                        long reminderTime = (nextServiceTime - daysReminderInSeconds) * 1000;
                        long currenTime = new Date().getTime();

                        if (reminderTime < currenTime) {
                            new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(R.string.server_error_days_reminder_wrong)
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .show();

                            hasError = true;
                        }

                        Log.e("checkk", "onClick: reminderTime = " + reminderTime + ", currentTime = " + currenTime);

                    }
                }

                // The form is saved only when the version callback reports true.
                if (!hasError) {
                    showLoadingDialog();
                    VolleyRequestHelper.checkServerVersion(FoboApplication.instance.getApplicationContext(), new VolleyRequestHelper.BooleanCallback() {
                        @Override
                        public void onVersionChecked(boolean result) {
                            if (result) {
                                dismissLoadingDialog();
                                // The switch, radios and days text are read again inside the
                                // callback, so the saved values are what they hold when the
                                // callback runs.
                                if (reminderSwitch.isChecked()) {
                                    if (rdbNextTarget.isChecked()) {
                                        alertBeforeDays = Long.parseLong(txtDaysReminder.getText().toString());
                                    } else {
                                        alertBeforeDays = 0;
                                    }
                                } else {
                                    alertBeforeDays = -1; // no need to alert user
                                }
                                Service service = new Service();
                                // recordId stays 0 in add mode, since onCreate only sets it when
                                // editing.
                                service.setRecordId(recordId);
                                service.setItem(txtItem.getText().toString());
                                service.setDescription(txtDescription.getText().toString());
                                service.setLastService(lastServiceTime);
                                service.setNextService(nextServiceTime);
                                service.setAlertService(reminderSwitch.isChecked());
                                service.setAlertBefore(alertBeforeDays);
                                // The listener receives the Service before the dialog closes.
                                serviceListener.onServiceAdded(service);
                                dialog.dismiss();
                            } else {
                                dismissLoadingDialog();
                                // The screen was left while the check ran: onPause has dismissed
                                // the dialog, and there is no activity to show the error in.
                                if (!isAdded()) {
                                    return;
                                }
                                new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                                        .setTitle(getString(R.string.error))
                                        .setMessage(R.string.server_version_error)
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .show();
                            }
                        }
                    });
                }
            }
        });


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Scratch date and time parts parsed from an existing time before a picker opens. Both the
     * last and next service click listeners reset and refill these, so they belong to whichever
     * date button was pressed last.
     */
    int lastServiceYear = 0;
    int lastServiceMonth = 0;
    int lastServiceDay = 0;

    int recordId;

    /**
     * Runs before onCreateDialog, so the edit-mode fields are set by the time the views are
     * filled; in add mode they keep their initial values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAddMode = getArguments().getBoolean("isAdd");
        if (!isAddMode) {
            brand = getArguments().getString("brand");
            description = getArguments().getString("description");
            alertBeforeDays = getArguments().getLong("alert");
            recordId = getArguments().getInt("id");
            nextServiceTime = getArguments().getLong("dueForMaintenance"); // next service date in seconds unit
            lastServiceTime = getArguments().getLong("lastMaintained");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only builds that are not production clear the window background here.
        if (!FoboApplication.instance.isProductionBuild()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return getView();
    }

    /**
     * Edit-mode texts: brand fills txtDescription and description fills txtItem.
     */
    String brand = "";
    String description = "";
    boolean isDirty = false;
    /**
     * -1 means no reminder, 0 alerts at the next service time, and a positive value alerts that
     * many days before; it is rewritten on every successful save.
     */
    long alertBeforeDays = 0;
    int lastServiceHour = 0;
    int lastServiceMinute = 0;
    /**
     * Parts chosen in the pickers. The date picked listeners set year, month (1-based) and day,
     * the time picked listeners set hour and minute, and the time picked listeners combine them
     * into a timestamp.
     */
    int pickedYear = 0;
    int pickedMonth = 0;
    int pickedDay = 0;
    int pickedHour = 0;
    int pickedMinute = 0;

    /**
     * The 24-hour format is used only to split an existing time into parts for the pickers, and
     * the 12-hour format is for display; both use the device time zone, unlike dateFormat.
     */
    DateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm");

    DateFormat dateTimeFormat12h = new SimpleDateFormat("dd/MM/yyyy, h:mm a");
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    {
        // The date pickers hand the picked day back as its midnight in UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Assigned in onCreateDialog and read again when saving.
     */
    EditText txtItem;
    EditText txtDescription;
    EditText txtDaysReminder;
}
