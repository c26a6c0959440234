/*
 * Shows a full-screen feed for one FeedSource. onCreate reads that source from the arguments that
 * newInstance writes, and throws if it is missing. onCreateView then inflates the container
 * layout, sets up the toolbar with defaults and places a FeedListFragment in the child container,
 * with nested scrolling and swipe-to-refresh turned on.
 */
package app.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.extensions.isFragmentUsable
import app.view.inflate.LayoutHolder
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R
import feed.FeedSource

class FeedContainerFragment : MapModuleFragment() {

    private lateinit var dataSource: FeedSource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws when arguments are null or lack the key, so the fragment must be built through
        // newInstance.
        dataSource = arguments
            ?.getParcelable<FeedSource>("feed_item_data_source")
            ?: throw java.lang.IllegalArgumentException("Must not be started without dataSource argument")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)

        val toolbar = holder.findView<Toolbar>(R.id.toolbar)
        setupToolbarWithDefaults(toolbar)

        // The tag lookup means that when the view is recreated, a child list restored by the child
        // fragment manager is kept and no second copy is created.
        if (isFragmentUsable(this) && childFragmentManager.findFragmentByTag("feed_fragment") == null) {
            val fragment = FeedListFragment.newBuilder()
                .setDataSource(dataSource)
                .setNestedScrollingEnabled(true)
                .setSwipeToRefresh(true)
                .build()

            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "feed_fragment")
                .commitNowAllowingStateLoss()
        }

        markInitialized(holder.root)
        return holder.root
    }

    companion object {

        @JvmStatic
        fun newInstance(dataSource: FeedSource, titleId: Int): FeedContainerFragment {
            val args = Bundle()
            args.putParcelable("feed_item_data_source", dataSource)
            args.putInt("module_title_id", titleId)

            return FeedContainerFragment().apply { arguments = args }
        }
    }

}
