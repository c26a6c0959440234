package app.dialog2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;

import com.zendelix.showcase.framework.BaseFragment;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A simple date picker dialog using the system date picker.
 */
public class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * A single method interface for dialogs that will be notified when a date is selected.
     */
    public interface DateSelectedListener {
        /**
         * Called after the user selects a date.
         *
         * @param dialogFragment the corresponding DatePicker
         * @param date           in milliseconds of the selected date
         */
        void onDateSelected(DatePickerFragment dialogFragment, long date);
    }

    @BaseFragment.Delegate
    public DateSelectedListener dateListener;

    public static DatePickerFragment newInstance(long startDate, long maxDate) {
        Calendar minDate = Calendar.getInstance();
        // Calendar months are zero-based, so this is 1 February 1900 at the current time of day.
        minDate.set(1900, 1, 1);

        return newInstanceWithRange(startDate, minDate.getTimeInMillis(), maxDate);
    }

    /**
     * Values are stored as given; all three are epoch milliseconds.
     */
    public static DatePickerFragment newInstanceWithRange(long startDate, long minDate, long maxDate) {
        Bundle args = new Bundle();
        args.putLong("start_date", startDate);
        args.putLong("min_date", minDate);
        args.putLong("max_date", maxDate);
        DatePickerFragment dialogFragment = new DatePickerFragment();
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the start date as the default date in the picker
        final Calendar calendar = getMidnightCalendar();
        // Requires arguments set by a newInstance method. getArguments() is dereferenced directly,
        // and a missing key reads as 0.
        calendar.setTimeInMillis(getArguments().getLong("start_date"));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create dialog instance
        DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        dateDialog.getDatePicker().setMinDate(getArguments().getLong("min_date"));
        dateDialog.getDatePicker().setMaxDate(getArguments().getLong("max_date"));
        return dateDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (dateListener != null) {
            // Calculate date
            Calendar calendar = getMidnightCalendar();
            // The picker is filled in the device time zone, and the selected day is turned back
            // into milliseconds in the same zone.
            calendar.setTimeZone(TimeZone.getDefault());
            calendar.set(year, month, day);
            long newDate = calendar.getTimeInMillis();

            // Notify listener
            if (newDate != getArguments().getLong("start_date")) {
                dateListener.onDateSelected(this, newDate);
            }
        }
    }

    public static Calendar getMidnightCalendar() {
        Calendar calendar = (Calendar) Calendar.getInstance().clone();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        // Minutes, seconds and milliseconds are cleared and the hour is set to 0, so only the date
        // remains, in the device's default zone.
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        return calendar;
    }

}
