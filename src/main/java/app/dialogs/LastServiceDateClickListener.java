/*
 * Opens the date picker for the last service date when its button is tapped. It zeroes the
 * fragment's scratch and picked parts, then splits any existing last service time into day, month,
 * year, hour and minute. The picker starts on that day and is limited to dates up to now.
 * Confirming a day passes control to LastServiceDatePickedListener, which continues to the time
 * picker.
 */
package app.dialogs;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;

class LastServiceDateClickListener implements View.OnClickListener {

    /*
     * dateTextView: the text view that shows the picked date and time
     */
    LastServiceDateClickListener(AddServiceDialog dialog, TextView dateTextView) {
        this.addServiceDialog = dialog;
        this.dateTextView = dateTextView;
    }

    final AddServiceDialog addServiceDialog;
    final TextView dateTextView;

    @Override
    public void onClick(View view) {
        // Everything is zeroed first so parts left by an earlier pick, from either date button,
        // cannot leak into this one.
        addServiceDialog.lastServiceYear = 0;
        addServiceDialog.lastServiceMonth = 0;

        addServiceDialog.lastServiceDay = 0;
        addServiceDialog.lastServiceHour = 0;
        addServiceDialog.lastServiceMinute = 0;

        addServiceDialog.pickedYear = 0;
        addServiceDialog.pickedMonth = 0;
        addServiceDialog.pickedDay = 0;
        addServiceDialog.pickedHour = 0;
        addServiceDialog.pickedMinute = 0;


        if (addServiceDialog.lastServiceTime != 0) { // if datetime is not empty
            // The time is formatted as dd/MM/yyyy, HH:mm in the device zone and cut at the comma,
            // then at / and :. A time of 14:30 yields hour 14 and minute 30, and the month comes
            // out 1-based.
            String[] userDateDate = addServiceDialog.dateTimeFormat.format(new Date(addServiceDialog.lastServiceTime * 1000)).split(",");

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
        long maxDate = calendar.getTimeInMillis();

        // set(year, month, day) keeps the current time of day, and Calendar months are zero-based.
        calendar.set(1900, 1, 1); // minimum acceptable date for the date picker
        long minDate = calendar.getTimeInMillis();

        // The picker works in UTC midnights, so the stored local day is rebuilt as a UTC date with
        // month - 1. clear() drops the time fields, so the selection is exactly that day's
        // midnight.
        long defaultSelection = MaterialDatePicker.todayInUtcMilliseconds();
        if (addServiceDialog.lastServiceTime != 0) {
            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcCalendar.clear();
            utcCalendar.set(addServiceDialog.lastServiceYear, addServiceDialog.lastServiceMonth - 1, addServiceDialog.lastServiceDay);
            defaultSelection = utcCalendar.getTimeInMillis();
        }

        // The validator disables days after now, while start and end bound which months can be
        // browsed.
        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder()
                .setValidator(DateValidatorPointBackward.now())
                .setStart(minDate)  // add a minimum date
                .setEnd(maxDate); // add a maximum date


        MaterialDatePicker.Builder datePickerBuilder = MaterialDatePicker.Builder.datePicker();
        datePickerBuilder.setSelection(defaultSelection).setCalendarConstraints(constraintsBuilder.build());
        final MaterialDatePicker datePicker = datePickerBuilder.build();

        datePicker.show(addServiceDialog.getParentFragmentManager(), "DATE_PICKER"); // getParentFragmentManager() gets FragmentManager
        // Runs only when a day is confirmed, receiving its UTC-midnight milliseconds.
        datePicker.addOnPositiveButtonClickListener(new LastServiceDatePickedListener(this));
    }
}
