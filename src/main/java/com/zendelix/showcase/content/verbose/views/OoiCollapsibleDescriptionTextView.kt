/*
 * Shows an OoI's welcome, short, long and tip texts in one view: a description field at the top,
 * with a read-more button that swaps it for the full texts. bind fills the text views, registers
 * the ones that received text in collapsibleViews and sets the read-more flags. The button's
 * visibility comes from those flags or from a post-layout check for cut lines. A click toggles
 * every registered view and re-anchors the button with a ConstraintSet. When the text closes, the
 * enclosing NestedScrollView is scrolled back by the height removed.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView

import app.action.VerboseActionListener
import app.compat.ContextColors
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import de.geomobile.tourinfo.R
import app.detail.OoiDetailView
import app.util.DimensionUtils
import app.format2.FormatterFactory
import app.log.setHtmlTextDefaults
import app.log.setHtmlTextOrHideDefaults

/**
 * Displays the Texts of an OoI of different types.
 * To be used with a scrolling container.
 */
class OoiCollapsibleDescriptionTextView(context: Context, private val attrs: AttributeSet) : ConstraintLayout(context, attrs), OoiDetailView {

    private lateinit var textDescription: TextView
    private lateinit var textShort: TextView
    private lateinit var textLong: TextView
    private lateinit var textAdditionalTitle: TextView
    private lateinit var textTip: TextView
    private lateinit var authorLayout: LinearLayout
    private lateinit var btnReadMore: Button

    /**
     * Set by setListener. A click does nothing while this is null, though the listener itself is
     * never invoked here.
     */
    private var expandCallback: VerboseActionListener? = null

    /**
     * The views that one click swaps. Each click flips every entry's visibility, so the list must
     * hold only views that got text in the last bind.
     */
    private val collapsibleViews = ArrayList<View>()

    /**
     * Public toggle state. When it is true at bind time, the full texts are shown at once.
     */
    var expanded = false
    private var readMoreNeeded = false
    private var readMoreDisabled = false

    init {
        initViews(context)
    }

    /**
     * Fades the description text from gray to transparent from its top edge down. It is skipped
     * when read-more is disabled or the button is GONE.
     */
    private fun applyFadeGradient() {
        if (readMoreDisabled || btnReadMore.visibility == View.GONE) return

        // Before layout, lineCount is 0, so five lines are used. With a 40px line height the fade
        // spans 200px.
        val lines = if (textDescription.lineCount == 0) FALLBACK_LINE_COUNT else textDescription.lineCount
        val fadeHeight = lines * textDescription.lineHeight.toFloat()

        val startColor: Int = ContextColors.getColor(context, R.color.oa_gray_6f)
        val endColor: Int = ContextColors.getColor(context, R.color.transparent)
        val fadeGradient = LinearGradient(
            0f, 0f, 0f, fadeHeight,
            startColor, endColor,
            Shader.TileMode.CLAMP,
        )
        // Setting the shader on the paint tints the glyphs, not the background.
        textDescription.paint.shader = fadeGradient
    }

    /**
     * Chooses the button state from the flags set by applyReadMore.
     */
    private fun refreshReadMore() {
        when {
            readMoreDisabled -> {
                btnReadMore.visibility = View.GONE
            }
            readMoreNeeded -> {
                btnReadMore.visibility = View.VISIBLE
            }
            else -> {
                // Check if the lines are cut off
                textDescription.post { updateButtonVisibility(this) }
            }
        }
        applyFadeGradient()
    }

    /**
     * Flips every collapsible view and returns the sum of the heights of those that were visible
     * before the flip. It then anchors the button 20dp below description_text and shows ExpandText
     * with a down arrow.
     */
    private fun expandDescription(startHeight: Int): Int {
        var height = startHeight
        for (view in collapsibleViews) {
            height += if (view.isVisible) view.height else 0
            view.isVisible = !view.isVisible
        }

        val set = ConstraintSet()
        set.clone(this)

        val context = context
        set.connect(R.id.description_button_expand, ConstraintSet.TOP, R.id.description_text, ConstraintSet.BOTTOM, DimensionUtils.dpToPx(context, 20f))
        btnReadMore.text = context.resources.getString(R.string.ExpandText)
        btnReadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_down_16dp, 0)
        set.applyTo(this)

        return height
    }

    // TODO height needs to be > when having pictures?
    private fun collapseDescription(startHeight: Int = 0): Int {
        var height = startHeight
        for (view in collapsibleViews) {
            height += view.height
            view.isVisible = !view.isVisible
        }

        val set = ConstraintSet()
        set.clone(this)
        val context = context
        set.connect(R.id.description_button_expand, ConstraintSet.TOP, R.id.description_text_full, ConstraintSet.BOTTOM, DimensionUtils.dpToPx(context, 20f))
        btnReadMore.text = context.resources.getString(R.string.CollapseText)
        btnReadMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrowhead_up_16dp, 0)
        set.applyTo(this)

        return height
    }

    /**
     * Traverses up the parent hierarchy until it hits a NestedScrollView
     */
    private fun findScrollParent(): NestedScrollView? {
        // Walks the ViewParent chain. It returns null when no NestedScrollView is an ancestor,
        // which leaves the caller without a scroll.
        var parent = parent
        while (parent != null && parent !is NestedScrollView) {
            parent = parent.parent
        }
        return if (parent is NestedScrollView) {
            parent
        } else {
            null
        }
    }

    override fun bind(oax: OAX?, requests: GlideRequests?, formatterFactory: FormatterFactory?, detailed: OoiDetailed) {
        // The view stays hidden until at least one text view is registered below.
        this.isVisible = false
        collapsibleViews.clear()

        var disableReadMore = false

        // Social group
        if (detailed.type == OoiType.SOCIAL_GROUP) {
            disableReadMore = true
            textLong.textAlignment = TEXT_ALIGNMENT_CENTER
        }

        // Premium
        if (detailed.type == OoiType.TOUR) {
            // For a tour, this result replaces the earlier flag. Read-more stays off only for
            // premium-labelled tours the user has no access to.
            val tour = detailed as Tour
            val userHasAccess = tour.meta != null && tour.meta.premium != null && tour.meta.premium.isUserAccess
            disableReadMore = tour.hasLabel(Label.PREMIUM) && !userHasAccess
        }

        val texts = detailed.texts

        val welcomeText = texts?.welcomeText
        // Welcome and short texts are joined, each in bold, into one HTML string. If both are
        // null, it stays empty.
        var sw = ""
        welcomeText?.apply { sw += "<b>$this</b>" }
        texts?.short?.apply { sw += "<b>$this</b>" }
        // The bold welcome/short string takes the description slot first. Read-more is then needed
        // if long or tip text follows.
        if (textDescription.setHtmlTextOrHideDefaults(sw)) {
            val clickListener = createClickListener()
            val hasMore = texts?.long?.isNotBlank() == true || texts?.tip?.isNotBlank() == true
            applyReadMore(clickListener, hasMore, disableReadMore)
            textDescription.isVisible = true
            collapsibleViews.add(textDescription)
        } else if (textDescription.setHtmlTextOrHideDefaults(texts?.long)) {
            val clickListener = createClickListener()
            applyReadMore(clickListener, texts?.tip?.isNotBlank() == true, disableReadMore)
            textDescription.isVisible = true
            collapsibleViews.add(textDescription)
        }

        // These start hidden, so the first flip of collapsibleViews reveals them.
        textShort.isVisible = false
        textLong.isVisible = false
        authorLayout.isVisible = false
        if (textShort.setHtmlTextDefaults(sw)) {
            collapsibleViews.add(textShort)
        }

        if (textLong.setHtmlTextDefaults(texts?.long)) {
            collapsibleViews.add(textLong)
        }

        if (textTip.setHtmlTextDefaults(texts?.tip)) {
            // A tip registers authorLayout rather than textTip, so the whole author block is
            // swapped.
            collapsibleViews.add(authorLayout)
        }

        if (detailed.type == OoiType.SOCIAL_GROUP || expanded) {
            // Social groups, and views already marked expanded, open straight to the full texts.
            // The returned height is not needed here.
            collapseDescription()
        }

        if (collapsibleViews.isNotEmpty()) {
            isVisible = true
        }
        // Recomputed here because the flags and text changed. It returns early if the button is
        // GONE.
        applyFadeGradient()
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.view_description_text_full, this)
        textDescription = findViewById(R.id.description_text)
        textShort = findViewById(R.id.text_short)
        textLong = findViewById(R.id.text_long)
        textAdditionalTitle = findViewById(R.id.text_additional_title)
        textTip = findViewById(R.id.text_additional_text)
        authorLayout = findViewById(R.id.author_tip)
        btnReadMore = findViewById(R.id.description_button_expand)

        // In the layout preview, the button and author block stay visible.
        if (!isInEditMode) {
            btnReadMore.isVisible = false
            authorLayout.isVisible = false
        }
        val set = intArrayOf(android.R.attr.maxLines)
        val typedArray = context.obtainStyledAttributes(this.attrs, set)
        // Reads android:maxLines from the view's own XML attributes. If the attribute is absent,
        // Int.MAX_VALUE means no limit.
        val maxLines = typedArray.getInt(0, Int.MAX_VALUE)
        textDescription.maxLines = maxLines
        typedArray.recycle()

        this.isVisible = false
    }

    private fun applyReadMore(
        listener: OnClickListener?,
        readMoreNeeded: Boolean,
        disableReadMore: Boolean,
    ) {
        // Both flags must be stored before refreshReadMore reads them.
        this.readMoreNeeded = readMoreNeeded
        this.readMoreDisabled = disableReadMore
        btnReadMore.setOnClickListener(listener)
        refreshReadMore()
    }

    private fun createClickListener(): OnClickListener {
        return OnClickListener { view: View? -> onReadMoreClick(view) }
    }

    override fun setListener(listener: VerboseActionListener?) {
        expandCallback = listener
    }

    private fun onReadMoreClick(view: View?) {
        if (expandCallback == null) return

        val wasExpanded = expanded
        expanded = !expanded
        // Reaching this point with wasExpanded true calls expandDescription, which hides the full
        // texts. The other call shows them.
        val heightAdjust = if (wasExpanded) {
            expandDescription(0)
        } else {
            collapseDescription(0)
        }

        // scroll only when collapsing textDescription
        if (wasExpanded) {
            // Scrolls up by the height that was removed. For example, 300px of hidden text gives
            // scrollBy(0, -300), which keeps the button near its screen position.
            findScrollParent()?.scrollBy(0, -heightAdjust)
        }
    }

    companion object {
        private fun updateButtonVisibility(view: OoiCollapsibleDescriptionTextView) {
            // If the text has not been laid out yet, there is nothing to measure, and the button
            // is left as it is.
            val layout = view.textDescription.layout ?: return

            val lineCount = layout.lineCount
            val maxLines = view.textDescription.maxLines
            var linesCut = lineCount > maxLines
            if (!linesCut) {
                for (i in 0 until lineCount) {
                    if (layout.getEllipsisCount(i) > 0) {
                        linesCut = true
                        break
                    }
                }
            }

            // A disabled read-more always wins over the cut-line check and readMoreNeeded.
            val showButton = (linesCut || view.readMoreNeeded) && !view.readMoreDisabled
            view.btnReadMore.isVisible = showButton
        }

        private const val FALLBACK_LINE_COUNT = 5
    }
}
