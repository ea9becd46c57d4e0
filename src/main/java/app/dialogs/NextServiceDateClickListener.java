/*
 * Opens the date picker for the next service date. Like the last-service listener, it splits any
 * existing next service time into parts. It writes them to the fragment's lastService* fields,
 * which serve as scratch for this date too. The picker allows only days from today onward, and
 * confirming hands control to NextServiceDatePickedListener.
 */
package app.dialogs;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;

class NextServiceDateClickListener implements View.OnClickListener {

    final AddServiceDialog addServiceDialog;
    final TextView dateTextView;

    NextServiceDateClickListener(AddServiceDialog dialog, TextView textView) {
        addServiceDialog = dialog;
        dateTextView = textView;
    }

    @Override
    public void onClick(View view) {
        // Only the scratch parts are reset; the picked* fields keep older values until the date
        // picked listener overwrites them.
        addServiceDialog.lastServiceYear = 0;
        addServiceDialog.lastServiceMonth = 0;

        addServiceDialog.lastServiceDay = 0;
        addServiceDialog.lastServiceHour = 0;
        addServiceDialog.lastServiceMinute = 0;

        if (addServiceDialog.nextServiceTime != 0) { // if datetime is not empty
            // The same split as for the last service date: seconds times 1000, formatted as
            // dd/MM/yyyy, HH:mm, then cut at the comma, / and :.
            String[] userDateDate = addServiceDialog.dateTimeFormat.format(new Date(addServiceDialog.nextServiceTime*1000)).split(",");

            if (userDateDate.length > 0) {
                String[] dateChunk = userDateDate[0].trim().split("/");
                String[] timeChunk = userDateDate[1].trim().split(":");
                if (dateChunk.length == 3) {
                    addServiceDialog.lastServiceYear = Integer.parseInt(dateChunk[2]);
                    addServiceDialog.lastServiceMonth = Integer.parseInt(dateChunk[1]);
                    addServiceDialog.lastServiceDay = Integer.parseInt(dateChunk[0]);
                }

                if (timeChunk.length == 2) {
                    addServiceDialog.lastServiceHour = Integer.parseInt(timeChunk[0]);
                    addServiceDialog.lastServiceMinute = Integer.parseInt(timeChunk[1]);
                }
            }
        }

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Now is the start bound, and no end is set, so any later month can be browsed.
        long minDate = calendar.getTimeInMillis();

        long defaultSelection = MaterialDatePicker.todayInUtcMilliseconds();
        if (addServiceDialog.nextServiceTime != 0) {
            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcCalendar.clear();
            // Rebuilds the stored local day as a UTC midnight, the form the picker expects for a
            // selection.
            utcCalendar.set(addServiceDialog.lastServiceYear, addServiceDialog.lastServiceMonth - 1, addServiceDialog.lastServiceDay);
            defaultSelection = utcCalendar.getTimeInMillis();
        }

        // The forward validator disables days before now, matching the rule that the next service
        // cannot be in the past.
        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder()
                .setValidator(DateValidatorPointForward.now())
                .setStart(minDate); // add a minimum date

        MaterialDatePicker.Builder datePickerBuilder = MaterialDatePicker.Builder.datePicker();
        datePickerBuilder.setSelection(defaultSelection).setCalendarConstraints(constraintsBuilder.build());

        final MaterialDatePicker datePicker = datePickerBuilder.build();
        datePicker.show(addServiceDialog.getParentFragmentManager(), "DATE_PICKER"); // getParentFragmentManager() gets FragmentManager
        datePicker.addOnPositiveButtonClickListener(new NextServiceDatePickedListener(this));
    }

}
