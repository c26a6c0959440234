package ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

/** Tells a single click from a double click on a button. */
public final class ButtonHelper {

    public enum TrackingButton { SINGLE_CLICK, DOUBLE_CLICK }

    public interface Listener {
        void onClick(TrackingButton clickType);
    }

    private ButtonHelper() {
    }

    /** A click is reported once the double-tap time has passed without a second one; a second click within it is reported as a double click. */
    public static void bind(View button, Listener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable[] pending = new Runnable[1];
        button.setOnClickListener(v -> {
            if (pending[0] != null) {
                handler.removeCallbacks(pending[0]);
                pending[0] = null;
                listener.onClick(TrackingButton.DOUBLE_CLICK);
            } else {
                pending[0] = () -> {
                    pending[0] = null;
                    listener.onClick(TrackingButton.SINGLE_CLICK);
                };
                handler.postDelayed(pending[0], ViewConfiguration.getDoubleTapTimeout());
            }
        });
    }
}
