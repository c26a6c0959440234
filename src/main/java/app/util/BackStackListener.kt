package app.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Listens to a fragment's child back stack and reports each change with the previous and the
 * new top entry and counts. With a tag set, only changes where that tag was or becomes the top
 * are reported.
 */
abstract class BackStackListener(private val fragment: Fragment) : FragmentManager.OnBackStackChangedListener {
    private var tag: String? = null
    private var previousCount = count()
    private var previousTop = top()

    fun forTag(tag: String?) = apply { this.tag = tag }
    fun withTag(tag: String?) = forTag(tag)

    private fun count() = if (fragment.host != null) fragment.childFragmentManager.backStackEntryCount else 0
    private fun top(): String? = count().takeIf { it > 0 }?.let { fragment.childFragmentManager.getBackStackEntryAt(it - 1).name }

    override fun onBackStackChanged() {
        val count = count()
        val top = top()
        val prevCount = previousCount
        val prevTop = previousTop
        previousCount = count
        previousTop = top
        if (tag != null && tag != top && tag != prevTop) return
        onTopChanged(prevTop, top, count, prevCount)
        onEntryChanged(top, top, count, prevCount)
        onBackStackEvent(if (count > prevCount) EVENT_PUSH else EVENT_POP, top ?: prevTop ?: "", count, prevCount)
    }

    open fun onTopChanged(previousTag: String?, currentTag: String?, backStackEntryCount: Int, previousBackStackEntryCount: Int) {}
    open fun onEntryChanged(name: String?, tag: String?, count: Int, previousCount: Int) {}
    open fun onBackStackEvent(event: String, name: String, entryCount: Int, count: Int) {}

    companion object {
        const val EVENT_PUSH = "push"
        const val EVENT_POP = "pop"
    }
}
