/*
 * Shows a horizontal strip of image tiles for editing, led by an add-image tile, and turns taps on
 * them into callbacks on the delegated EditImagesListener. The adapter keeps a list whose first
 * entry is null for that tile; setImages and replaceImages rebuild the list, dispatch DiffUtil
 * updates and then refresh the empty hint. Tapping an image opens an options dialog tagged with
 * the image id, and onButtonClick maps the chosen item index to an Action. Tapping the add tile
 * opens AddImageDialog, whose results are forwarded to the listener unchanged. The image list and
 * the image uri are kept across recreation through saved instance state.
 */
package app.edit

import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import app.dialog2.AlertDialogFragment
import app.image.ImageRequests
import app.view.inflate.LayoutHolder
import app.ui.decoration.SnippetDecoration
import app.log.LabelTextViews
import app.ui.IconImageProvider
import app.util.DimensionUtils
import de.geomobile.tourinfo.R

class EditImagesFragment : BaseFragment(), AlertDialogFragment.ButtonClickListener, AddImageDialog.Listener, IconImageProvider.ImageUrlListener {

    /**
     * onButtonClick maps dialog item indexes 0 to 3 to these values, in the same order as the
     * items added in showImageOptions.
     */
    enum class Action {
        VIEW, SET_PRIMARY, EDIT, REMOVE
    }

    companion object {
        @JvmStatic
        fun newInstance(headerTitle: String?): EditImagesFragment {
            val args = Bundle().apply {
                putString("header_title", headerTitle)
            }
            return EditImagesFragment().apply { arguments = args }
        }
    }

    /**
     * Callbacks for image actions.
     */
    interface EditImagesListener {
        /**
         * A new image was picked.
         *
         * @param frameUri the image uri
         * @param location the location of the image, if known
         */
        fun onImageLocated(fragment: EditImagesFragment, frameUri: Uri, location: Location?)

        /**
         * The user requested an image action from dialog options.
         */
        fun onImageAction(fragment: EditImagesFragment, imageId: String, action: Action)

        /**
         * The user wants to display the whole list of images.
         */
        fun onSeeAllRequested(fragment: EditImagesFragment)

        /**
         * The list of currently selected images changed.
         *
         * @param images the list of currently selected images
         */
        fun onImagesChanged(fragment: EditImagesFragment, images: List<Image>)
    }

    // UI elements
    private var recyclerView: RecyclerView? = null
    private var emptyHint: TextView? = null

    /**
     * Created in onCreate before saved images are restored into it, and used again by
     * onCreateView, so it must not be touched before onCreate.
     */
    private lateinit var adapter: ImagesAdapter

    /**
     * Listener for actions.
     */
    @BaseFragment.Delegate
    private var listener: EditImagesListener? = null

    /**
     * Written to and restored from the "image_uri" key as a string, so it survives recreation.
     */
    private var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are mandatory, so a fragment built without newInstance fails here.
        if (arguments == null) {
            throw IllegalArgumentException("Can not be started without images parameter")
        }

        adapter = ImagesAdapter()

        // Runs only on recreation: images saved under "images" go back through setImages, and a
        // null result is read as an empty list. emptyHint is still null at this point, so the hint
        // refresh inside replaceImages has no effect until onCreateView.
        savedInstanceState?.let {
            setImages(BundleUtils.getImages(it, "images").orEmpty())
            imageUri = it.getString("image_uri")?.let { uri -> Uri.parse(uri) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val holder = LayoutHolder.inflate(R.layout.fragment_edit_images, inflater, container)

        holder.findView<TextView>(R.id.text_title).apply {
            LabelTextViews.setTextOrHide(this, arguments?.getString("header_title"))
        }

        recyclerView = holder.findView<RecyclerView>(R.id.recycler_view)?.apply {
            layoutManager = LinearLayoutManager(this@EditImagesFragment.context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@EditImagesFragment.adapter
            addItemDecoration(SnippetDecoration(requireContext()))
        }

        // The adapter may already hold images restored in onCreate, so a full rebind is forced
        // once it is attached to the new view.
        adapter.notifyDataSetChanged()

        emptyHint = holder.findView<TextView>(R.id.text_empty_hint)

        holder.findView<Button>(R.id.button_see_all)?.apply {
            setOnClickListener { listener?.onSeeAllRequested(this@EditImagesFragment) }
        }

        // The hint is set here because the refresh done during restore ran before the view
        // existed.
        refreshEmptyHint()

        return holder.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only real images are saved, because getImages drops the null add tile; replaceImages
        // puts the tile back on restore.
        BundleUtils.put(outState, "images", adapter.getImages())
        imageUri?.let {
            outState.putString("image_uri", it.toString())
        }
    }

    override fun onButtonClick(alertDialogFragment: AlertDialogFragment, which: Int) {
        alertDialogFragment.dismiss()

        // Only dialogs opened by showImageOptions carry this tag, and their first tag is the image
        // id.
        if ("update_image_dialog" == alertDialogFragment.tag) {
            val imageId = alertDialogFragment.tags?.getOrNull(0)

            if (imageId == null) {
                return
            }

            when (which) {
                0 -> listener?.onImageAction(this@EditImagesFragment, imageId, Action.VIEW)
                1 -> {
                    // Clear the primary flag on all images
                    for (image in adapter.getImages()) {
                        if (image.hasRelation(ImageSnippet.Relation.IS_PRIMARY)) {
                            image.relations.remove(ImageSnippet.Relation.IS_PRIMARY)
                        }
                    }

                    // The primary flag is removed in place on the adapter's Image objects before
                    // the listener learns which image becomes primary; the adapter itself is not
                    // notified of the change.
                    listener?.onImageAction(this@EditImagesFragment, imageId, Action.SET_PRIMARY)
                }
                2 -> listener?.onImageAction(this@EditImagesFragment, imageId, Action.EDIT)
                3 -> listener?.onImageAction(this@EditImagesFragment, imageId, Action.REMOVE)
            }
        }
    }

    override fun onImagePicked(dialog: AddImageDialog, imageUri: Uri, location: Location?): Boolean {
        listener?.onImageLocated(this@EditImagesFragment, imageUri, location)
        return true
    }

    override fun onImagesSelected(dialog: AddImageDialog, images: List<Image>) {
        listener?.onImagesChanged(this@EditImagesFragment, images)
    }

    /**
     * Pairs each visible tile that has a transition name with that name. The add tile has its name
     * cleared in onBindViewHolder, so it is left out.
     */
    override fun getSharedElements(vararg args: Any): List<Pair<View, String>> {
        val sharedElements: MutableList<Pair<View, String>> = ArrayList()

        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager

        // Returns an empty list before onCreateView has set up the recycler, or if it uses another
        // kind of layout manager.
        if (layoutManager == null) return emptyList()

        for (index in layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()) {
            val imageView = layoutManager.findViewByPosition(index)
            imageView?.let {
                val transitionName = ViewCompat.getTransitionName(it)
                if (transitionName != null) {
                    sharedElements.add(Pair.create(it, transitionName))
                }
            }
        }

        return sharedElements
    }

    fun setImages(images: List<Image>) {
        adapter.replaceImages(images)
    }

    private fun refreshEmptyHint() {
        // itemCount includes the add tile, so the hint shows only when no real image is present:
        // one item (the tile alone) gives VISIBLE, three items give GONE.
        emptyHint?.visibility = if (adapter.itemCount > 1) View.GONE else View.VISIBLE
    }

    /**
     * Show a dialog with options for display edit or delete the image.
     */
    private fun showImageOptions(image: Image, anchor: View) {
        val options = mutableListOf<String>().apply {
            add(getString(R.string.view))
            add(getString(R.string.titleImage))
            add(getString(R.string.edit_image))
            add(getString(R.string.image_remove))
        }

        // The image id goes into the dialog tags so that onButtonClick can tell which image the
        // chosen option is for.
        val dialog = AlertDialogFragment.builder()
            .setTitle(getString(R.string.image))
            .setNegativeButton(getString(R.string.cancel))
            .setItems(options)
            .setTags(CollectionUtils.wrap(image.id))
            .setCancelableOnTouchOutside(true)
            .setCancelable(true)
            .create()

        showDialog(dialog, "update_image_dialog")
    }

    private fun onAddImageClicked(view: View) {
        showDialog(AddImageDialog.newInstance(), "add_image_dialog")
    }

    inner class ImagesAdapter : RecyclerView.Adapter<ImageViewHolder>() {

        /**
         * Glide requests are bound to this fragment.
         */
        private val glide: GlideRequests = OAGlide.with(this@EditImagesFragment)
        // The first entry is always null and shows the add-image tile
        private var images: MutableList<Image?> = mutableListOf(null)
        /**
         * Resolved from the theme's selectableItemBackground the first time an image tile is
         * bound, then reused for every later tile.
         */
        private var selectableBackgroundRes: Int? = null

        /**
         * Drops the leading null tile, so [null, a, b] gives [a, b].
         */
        fun getImages(): List<Image> = images.filterNotNull()

        /**
         * Returns null both for the add tile at position 0 and for positions out of range.
         */
        fun getImage(position: Int): Image? = images.getOrNull(position)

        override fun getItemCount(): Int = images.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
            // Every tile is a 75 dp square ImageView with an 8 dp start margin, built in code
            // rather than inflated from a layout.
            val imageSize = DimensionUtils.dpToPx(parent.context, 75f)
            val marginStart = DimensionUtils.dpToPx(parent.context, 8f)
            val view = ImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(imageSize, imageSize).apply {
                    setMarginStart(marginStart)
                }
            }

            return ImageViewHolder(view)
        }

        override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
            val image = images[position]

            when (image) {
                // Holders are recycled between tiles, so the add tile resets the foreground and
                // transition name that an image tile may have left on the view.
                null -> {
                    holder.imageView.apply {
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        foreground = null
                        ViewCompat.setTransitionName(this, null)
                        setBackgroundResource(R.drawable.background_selectable_item_gray_border)
                        setImageResource(R.drawable.ic_camera)

                        setOnClickListener { onAddImageClicked(it) }
                    }
                }
                else -> {

                    if (selectableBackgroundRes == null) {
                        val outValue = TypedValue()
                        holder.imageView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                        selectableBackgroundRes = outValue.resourceId
                    }

                    holder.imageView.apply {
                        this.foreground = ContextCompat.getDrawable(context, selectableBackgroundRes ?: 0)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // The transition name is derived from the image id and is later read back
                        // by getSharedElements.
                        ViewCompat.setTransitionName(holder.imageView, IconImageProvider.createTransitionName(null, image.id))
                    }

                    ImageRequests.loadSnippetImage(context, glide, null, null, image)
                        .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                        .into(holder.imageView)

                    holder.imageView.apply {
                        setOnClickListener { showImageOptions(image, it) }
                    }
                }
            }
        }

        /**
         * The list is rebuilt in place with the null tile first. oldImages is a copy taken before
         * clearing, so the diff compares the previous contents with the same images list that the
         * callback reads. When there are no new images the list holds only the tile, and a full
         * refresh is used instead of a diff.
         */
        fun replaceImages(newImages: List<Image>) {
            val oldImages = images.toMutableList()
            images.clear()
            images.add(null)
            images.addAll(newImages)

            if (images.size == 1) {
                notifyDataSetChanged()
            } else {
                DiffUtil.calculateDiff(ImagesDiffCallback(oldImages)).dispatchUpdatesTo(this)
            }

            refreshEmptyHint()
        }

        /**
         * Items match by equals. A matched pair counts as unchanged only if its relations and its
         * meta workflow are also equal. The two null tiles at position 0 compare equal, so the add
         * tile keeps its place.
         */
        inner class ImagesDiffCallback(private val oldImages: List<Image?>) : DiffUtil.Callback() {

            override fun getOldListSize(): Int = oldImages.size

            override fun getNewListSize(): Int = images.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldImages[oldItemPosition] == images[newItemPosition]

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                if (areItemsTheSame(oldItemPosition, newItemPosition)) {
                    return oldImages[oldItemPosition]?.relations == images[newItemPosition]?.relations
                        && oldImages[oldItemPosition]?.meta?.workflow == images[newItemPosition]?.meta?.workflow
                }

                return false
            }
        }
    }

    /**
     * The holder's only view is the tile's ImageView.
     */
    class ImageViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)
}
