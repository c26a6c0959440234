package dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.dialog2.EventKeyFactory;

/** Local receiver for a dialog of the class given to {@link #forClass} that lies over the map: told to hide the map's own controls while it is shown (resumed) and to show them when it is gone (destroyed). */
public abstract class DialogVisibilityListener extends BroadcastReceiver {

    public abstract void onShow();

    public abstract void onHide();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (EventKeyFactory.ACTION_DIALOG_RESUMED.equals(intent.getAction())) {
            onHide();
        } else if (EventKeyFactory.ACTION_DIALOG_DESTROYED.equals(intent.getAction())) {
            onShow();
        }
    }

    public static IntentFilter forClass(Class<?> dialogClass) {
        IntentFilter filter = new IntentFilter(EventKeyFactory.ACTION_DIALOG_RESUMED);
        filter.addAction(EventKeyFactory.ACTION_DIALOG_DESTROYED);
        filter.addCategory(dialogClass.getName());
        return filter;
    }
}
