/*
 * Turns a confirmed next service day into year, month and day parts on the fragment. It then opens
 * a 12-hour time picker, preset to the existing next service time when there is one. Confirming
 * the time goes to NextServiceTimePickedListener.
 */
package app.dialogs;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.util.Date;

class NextServiceDatePickedListener implements MaterialPickerOnPositiveButtonClickListener {

    NextServiceDatePickedListener(NextServiceDateClickListener listener) {
        this.clickListener = listener;
    }

    final NextServiceDateClickListener clickListener;

    @Override
    public void onPositiveButtonClick(Object selection) {
        // A single-date picker reports its selection as a Long of UTC-midnight milliseconds.
        onDateSelected((Long) selection);
    }

    public void onDateSelected(Long selection) {
        // dateFormat is in UTC, so that midnight prints as the picked day whatever the device
        // zone.
        String[] d = clickListener.addServiceDialog.dateFormat.format(new Date(selection)).split("/");

        if (d.length == 3) { // ensure there are 3 element out of x/x/x splitted by argument given to split function
            clickListener.addServiceDialog.pickedYear = Integer.parseInt(d[2]);
            clickListener.addServiceDialog.pickedMonth = Integer.parseInt(d[1]);
            clickListener.addServiceDialog.pickedDay = Integer.parseInt(d[0]);
        }

        MaterialTimePicker.Builder timePickerBuilder = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H);


        if (clickListener.addServiceDialog.nextServiceTime != 0) {
            // The preset reads the lastService* parts, which NextServiceDateClickListener filled
            // from nextServiceTime.
            timePickerBuilder.setHour(clickListener.addServiceDialog.lastServiceHour).setMinute(clickListener.addServiceDialog.lastServiceMinute);
        }

        MaterialTimePicker timePicker = timePickerBuilder.build();
        timePicker.show(clickListener.addServiceDialog.getParentFragmentManager(), "TIME_PICKER");
        timePicker.addOnPositiveButtonClickListener(new NextServiceTimePickedListener(this, timePicker));
    }


}
