package app.dialogs;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.util.Date;

/**
 * Stores the parts of the picked day, then chains into a 12-hour time picker.
 */
class LastServiceDatePickedListener implements MaterialPickerOnPositiveButtonClickListener {

    final LastServiceDateClickListener clickListener;

    LastServiceDatePickedListener(LastServiceDateClickListener listener) { // this datepicked listener need access to the parent dialog and some fields from the parent dialog such as date time format, year, day, month
        clickListener = listener;
    }


    @Override
    public void onPositiveButtonClick(Object selection) {
        onDateSelected((Long) selection);
    }

    public void onDateSelected(Long selection) {
        // dd/MM/yyyy always yields three parts, so the picked day, month and year are overwritten
        // on every pick.
        String[] d = clickListener.addServiceDialog.dateFormat.format(new Date(selection)).split("/");

        if (d.length == 3) { // ensure there are 3 element out of x/x/x splitted by argument given to split function
            clickListener.addServiceDialog.pickedYear = Integer.parseInt(d[2]);
            clickListener.addServiceDialog.pickedMonth = Integer.parseInt(d[1]);
            clickListener.addServiceDialog.pickedDay = Integer.parseInt(d[0]);
        }

        MaterialTimePicker.Builder timePickerBuilder = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H);


        // Only an existing date seeds the time picker. Its hour came from the HH pattern, so it
        // runs from 0 to 23.
        if (clickListener.addServiceDialog.lastServiceTime != 0) {
            timePickerBuilder.setHour(clickListener.addServiceDialog.lastServiceHour).setMinute(clickListener.addServiceDialog.lastServiceMinute);
        }

        MaterialTimePicker timePicker = timePickerBuilder.build();

        timePicker.show(clickListener.addServiceDialog.getParentFragmentManager(), "TIME_PICKER");
        timePicker.addOnPositiveButtonClickListener(new LastServiceTimePickedListener(this, timePicker));
    }

}
