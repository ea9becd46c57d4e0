/*
 * Finishes picking the last service date by combining the chosen hour and minute with the picked
 * day into a local timestamp. A timestamp in the future is refused with an error. Otherwise it is
 * shown on the form and stored on the fragment in seconds.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Date;
import java.util.GregorianCalendar;

import my.com.valletra.fobobike2.R;

class LastServiceTimePickedListener implements View.OnClickListener {

    LastServiceTimePickedListener(LastServiceDatePickedListener listener, MaterialTimePicker picker) {
        datePickedListener = listener;
        timePicker = picker;
    }

    final LastServiceDatePickedListener datePickedListener;
    final MaterialTimePicker timePicker;

    @Override
    public void onClick(View dialogInterface) {
        // Hour and minute come from the time picker; year, month and day were stored earlier by
        // LastServiceDatePickedListener.
        datePickedListener.clickListener.addServiceDialog.pickedHour = timePicker.getHour();
        datePickedListener.clickListener.addServiceDialog.pickedMinute = timePicker.getMinute();

        Log.e("AddServiceDialog", "onPositiveButtonClick: btnEditLastDate day = " + datePickedListener.clickListener.addServiceDialog.pickedDay + ", month = " + datePickedListener.clickListener.addServiceDialog.pickedMonth + ", year = " + datePickedListener.clickListener.addServiceDialog.pickedYear + ", hour = " + datePickedListener.clickListener.addServiceDialog.pickedHour + ", minute = " + datePickedListener.clickListener.addServiceDialog.pickedMinute);
        // Built in the device time zone with seconds at zero; pickedMonth is 1-based, hence the
        // minus one.
        long date = new GregorianCalendar(datePickedListener.clickListener.addServiceDialog.pickedYear, datePickedListener.clickListener.addServiceDialog.pickedMonth - 1, datePickedListener.clickListener.addServiceDialog.pickedDay, datePickedListener.clickListener.addServiceDialog.pickedHour, datePickedListener.clickListener.addServiceDialog.pickedMinute).getTimeInMillis();

        // Any instant after now is refused, even later the same day: choosing 14:30 today at 14:00
        // shows the error and leaves lastServiceTime unchanged.
        if (date > new Date().getTime()) {
            // user chose a date in future
            // this is not allowed

            new AlertDialog.Builder(datePickedListener.clickListener.addServiceDialog.getActivity(), R.style.AlertDialogTheme)
                    .setTitle(datePickedListener.clickListener.addServiceDialog.getString(R.string.error))
                    .setMessage(datePickedListener.clickListener.addServiceDialog.getString(R.string.last_maintanence_unacceptable_date))
                    .setPositiveButton(datePickedListener.clickListener.addServiceDialog.getString(R.string.ok), null)
                    .show();
        } else {
            datePickedListener.clickListener.dateTextView.setText(datePickedListener.clickListener.addServiceDialog.dateTimeFormat12h.format(new Date(date)));
            // Dividing by 1000 turns milliseconds into the seconds unit the fragment stores.
            datePickedListener.clickListener.addServiceDialog.lastServiceTime = date / 1000;
        }
    }
}
