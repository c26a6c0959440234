package app.dialog2

import android.content.Intent

/** Local broadcasts that tell listeners a dialog was resumed or destroyed, keyed by class and tag. */
object EventKeyFactory {
    const val ACTION_DIALOG_RESUMED = "app.dialog2.DIALOG_RESUMED"
    const val ACTION_DIALOG_DESTROYED = "app.dialog2.DIALOG_DESTROYED"
    const val EXTRA_CLASS = "dialog_class"
    const val EXTRA_TAG = "dialog_tag"

    @JvmStatic fun createResumeKey(dialogClass: Class<*>, tag: String): Intent = create(ACTION_DIALOG_RESUMED, dialogClass, tag)
    @JvmStatic fun createDestroyKey(dialogClass: Class<*>, tag: String): Intent = create(ACTION_DIALOG_DESTROYED, dialogClass, tag)

    private fun create(action: String, dialogClass: Class<*>, tag: String) =
        Intent(action).addCategory(dialogClass.name).putExtra(EXTRA_CLASS, dialogClass.name).putExtra(EXTRA_TAG, tag)
}
