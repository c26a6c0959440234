package app.view.inflate

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.annotation.LayoutRes
import com.zendelix.framework.views.FloatingLabelLayout

/**
 * A facade for views created from a layout file.
 */
class LayoutHolder {

    val root: View

    constructor(view: View) {
        root = view
    }

    /**
     * Create a LayoutHolder instance from a layout resource, e.g.
     *
     * `R.layout.module`
     *
     * @param inflater inflater that shall be used to [LayoutInflater.inflate]
     * @param parent As in [LayoutInflater.inflate]
     * @param attach As in [LayoutInflater.inflate]
     *
     */
    private constructor(@LayoutRes resource: Int, inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) {
        // When attach is true and parent is not null, LayoutInflater.inflate returns the parent,
        // not the inflated view, so root is then the parent.
        root = inflater.inflate(resource, parent, attach)
    }

    /**
     * Locate a resource in the root layout.
     */
    fun <T : View?> findView(id: Int): T {
        // The type argument is not checked here; null when no view has that id.
        return root.findViewById<T>(id)
    }

    fun root(): View = root
    val view: View get() = root
    fun <T : View?> findViewById(id: Int): T = findView(id)
    fun <T : View?> find(id: Int): T = findView(id)
    fun <T : View> findRequiredView(id: Int): T =
        root.findViewById<T>(id) ?: throw IllegalStateException("No view with id ${root.resources.getResourceName(id)}")
    fun editText(id: Int): EditText? = findEditText(id)

    fun findEditText(id: Int): EditText? {
        // The id must belong to a FloatingLabelLayout; returns null when no view has that id.
        val ftv = root.findViewById<FloatingLabelLayout>(id)
        return ftv?.editText
    }

    companion object {

        /**
         * Create a LayoutHolder from a [LayoutInflater] without attaching it to the parent.
         *
         * @param resource The file reference from the `R.layout` namespace.
         * @param inflater the layout inflater
         * @param parent see for instance the argument of [LayoutInflater.inflate]
         * @See [LayoutHolder]
         *
         */
        @JvmStatic
        fun inflate(@LayoutRes resource: Int, inflater: LayoutInflater, parent: ViewGroup?): LayoutHolder {
            // The parent only supplies layout params here; the caller must add root to the
            // hierarchy itself.
            return LayoutHolder(resource, inflater, parent, attach = false)
        }

        /**
         * Create a LayoutHolder from a [Context] and attach it to the parent.
         *
         * @param resource The file reference from the `R.layout` namespace.
         * @param context the context which is used to call [LayoutInflater.from]
         * @param parent see for instance the argument of [LayoutInflater.inflate]
         * @See [LayoutHolder]
         *
         */
        @JvmStatic
        fun create(@LayoutRes resource: Int, inflater: LayoutInflater, parent: ViewGroup?) = inflate(resource, inflater, parent)
        @JvmStatic
        fun createFromInflater(@LayoutRes resource: Int, inflater: LayoutInflater, parent: ViewGroup?) = inflate(resource, inflater, parent)
        @JvmStatic
        fun createFromContext(@LayoutRes resource: Int, context: Context, parent: ViewGroup?) = inflateWithContext(resource, context, parent)

        @JvmStatic
        fun inflateWithContext(@LayoutRes resource: Int, context: Context, parent: ViewGroup?): LayoutHolder {
            val inflater = LayoutInflater.from(context)
            // Attaching means root is the parent when one is given; with a null parent there is
            // nothing to attach to and root is the inflated view.
            return LayoutHolder(resource, inflater, parent, attach = true)
        }
    }
}
