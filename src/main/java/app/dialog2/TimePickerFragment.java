package app.dialog2;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import com.zendelix.showcase.framework.BaseFragment;

/**
 * A simple time picker dialog using the system time picker.
 */
public class TimePickerFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener {

    /** Notified with the hour of day and minute the user set. */
    public interface TimeSelectedListener {
        void onTimeSelected(TimePickerFragment fragment, int hourOfDay, int minute);
    }

    @BaseFragment.Delegate
    public TimeSelectedListener timeListener;

    public static TimePickerFragment newInstance(int hourOfDay, int minute, boolean is24HourView) {
        Bundle args = new Bundle();
        args.putInt("hour_of_day", hourOfDay);
        args.putInt("minute", minute);
        args.putBoolean("is_24_hour_view", is24HourView);
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new TimePickerDialog(getActivity(), this, args.getInt("hour_of_day"), args.getInt("minute"),
                args.getBoolean("is_24_hour_view"));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (timeListener != null) {
            timeListener.onTimeSelected(this, hourOfDay, minute);
        }
    }
}
