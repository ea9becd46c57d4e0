/*
 * Finishes picking the next service date by combining the chosen hour and minute with the picked
 * day into a local timestamp. A timestamp in the past is refused with an error. Otherwise it is
 * shown on the form and stored on the fragment in seconds, where the save button's reminder check
 * reads it.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Date;
import java.util.GregorianCalendar;

import my.com.valletra.fobobike2.R;

class NextServiceTimePickedListener implements View.OnClickListener {

    final NextServiceDatePickedListener datePickedListener;
    final MaterialTimePicker timePicker;

    NextServiceTimePickedListener(NextServiceDatePickedListener listener, MaterialTimePicker picker) {
        datePickedListener = listener;
        timePicker = picker;
    }

    @Override
    public void onClick(View dialogInterface) {
        datePickedListener.clickListener.addServiceDialog.pickedHour = timePicker.getHour();
        datePickedListener.clickListener.addServiceDialog.pickedMinute = timePicker.getMinute();

        Log.e("AddServiceDialog", "onPositiveButtonClick: btnEditNextDate day = " + datePickedListener.clickListener.addServiceDialog.pickedDay + ", month = " + datePickedListener.clickListener.addServiceDialog.pickedMonth + ", year = " + datePickedListener.clickListener.addServiceDialog.pickedYear + ", hour = " + datePickedListener.clickListener.addServiceDialog.pickedHour + ", minute = " + datePickedListener.clickListener.addServiceDialog.pickedMinute);
        // Device time zone with seconds at zero; pickedMonth is 1-based, hence the minus one.
        long date = new GregorianCalendar(datePickedListener.clickListener.addServiceDialog.pickedYear, datePickedListener.clickListener.addServiceDialog.pickedMonth - 1, datePickedListener.clickListener.addServiceDialog.pickedDay, datePickedListener.clickListener.addServiceDialog.pickedHour, datePickedListener.clickListener.addServiceDialog.pickedMinute).getTimeInMillis();

        long currentTime = new Date().getTime();


        // One minute of slack, since seconds are dropped. At 10:00:45, choosing 10:00 is 45,000 ms
        // back and passes, while 9:58 is 165,000 ms back and is refused.
        if ((currentTime - date) > 60_000) {
            // user chose a date in past
            // this is not allowed

            new AlertDialog.Builder(datePickedListener.clickListener.addServiceDialog.getActivity(), R.style.AlertDialogTheme)
                    .setTitle(datePickedListener.clickListener.addServiceDialog.getString(R.string.error))
                    .setMessage(datePickedListener.clickListener.addServiceDialog.getString(R.string.next_maintanence_unacceptable_date))
                    .setPositiveButton(datePickedListener.clickListener.addServiceDialog.getString(R.string.ok), null)
                    .show();
        } else {
            datePickedListener.clickListener.dateTextView.setText(datePickedListener.clickListener.addServiceDialog.dateTimeFormat12h.format(new Date(date)));
            // Stored in seconds since the epoch, the unit the save button's reminder check uses.
            datePickedListener.clickListener.addServiceDialog.nextServiceTime = date / 1000;
        }
    }

}
