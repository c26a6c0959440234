package app.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.dialog2.EventKeyFactory

/** Local receiver told when a dialog of the class given to [createFilter] has been removed. */
abstract class DialogDestroyedReceiver : BroadcastReceiver() {

    abstract fun onEvent()

    override fun onReceive(context: Context?, intent: Intent?) = onEvent()

    companion object {
        @JvmStatic
        fun createFilter(dialogClass: Class<*>) = IntentFilter(EventKeyFactory.ACTION_DIALOG_DESTROYED).apply {
            addCategory(dialogClass.name)
        }
    }
}
