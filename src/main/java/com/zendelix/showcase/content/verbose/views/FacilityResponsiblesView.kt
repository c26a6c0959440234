/*
 * Builds, on each bind, a list of a facility's responsible persons in a vertical layout. It shows
 * a bold heading, up to five rows each with a round profile image and a name, an ellipsis entry
 * when more persons exist, and a claim button when that action is available. The view stays hidden
 * until bind finds something to show. Taps on rows, the ellipsis and the button go to the
 * VerboseActionListener from setListener as OoiAction values. getSharedElements later walks the
 * rows built by bind to return their images with the transition names set during bind.
 */
package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.util.Pair
import com.bumptech.glide.Priority
import com.bumptech.glide.request.target.Target
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R
import app.format2.FormatterFactory
import app.util.dpToPx
import transitions.GlideTransitions
import app.action.OoiAction
import app.action.VerboseActionListener
import app.detail.OoiDetailView
import androidx.appcompat.view.ContextThemeWrapper
import app.log.LabelTextViews
import app.ui.IconImageProvider
import app.image.ImageViewHelper
import app.extensions.ViewUtils

class FacilityResponsiblesView(
    context: Context?,
    attrs: AttributeSet?
) : LinearLayout(context, attrs), OoiDetailView, IconImageProvider.ImageUrlListener {

    /**
     * Null until setListener is called; the click handlers use safe calls, so taps before then are
     * dropped.
     */
    private var listener: VerboseActionListener? = null

    /**
     * Hidden by default so an empty section takes no space; bind makes it visible only once it has
     * content. Edit mode is excluded so layout previews still show it.
     */
    private fun init() {
        orientation = VERTICAL
        if (!isInEditMode) {
            visibility = GONE
        }
    }

    /**
     * Returns without touching the view for non-facility objects, or when there is neither a
     * responsible person nor an available claim action, so the view then keeps its earlier state
     * (hidden after construction).
     */
    override fun bind(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, detailed: OoiDetailed) {
        if (detailed.type != OoiType.FACILITY) {
            return
        }
        val facility = detailed as? Facility ?: return

        val hasResponsible = facility.responsiblePersons.orEmpty().isNotEmpty()
        if (!hasResponsible && !OoiAction.CLAIM_RESPONSIBILITY.isActionAvailable(context, facility)) {
            return
        }

        // Drops the children of an earlier bind so rebinding rebuilds the list instead of
        // appending to it.
        removeAllViews()
        visibility = VISIBLE

        val textPadding = context.dpToPx(16f)
        val imageSize = context.resources.getDimensionPixelSize(R.dimen.user_image_preview_size)

        // The theme's selectable background is resolved once and reused for every row and the
        // ellipsis, giving them touch feedback.
        val typedValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        val selectableItemBackgroundId = typedValue.resourceId

        val itemHeight = context.dpToPx(60f)

        val containerLayoutParams = LayoutParams(MATCH_PARENT, itemHeight)
        val imageLayoutParams = LayoutParams(imageSize, imageSize).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        val textLayoutParams = LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            setMarginStart(textPadding)
            gravity = Gravity.CENTER_VERTICAL
        }

        val title = TextView(context).apply {
            setText(R.string.responsiblePersons)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTypeface(null, Typeface.BOLD)
            setPadding(textPadding, textPadding, textPadding, textPadding)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }

        addView(title)
        val maxDisplayCount = 5
        // Builds at most maxDisplayCount rows: with seven persons, indices 0 to 4 become rows and
        // the ellipsis below stands for the rest.
        for (i in 0 until facility.responsiblePersons.size.coerceAtMost(maxDisplayCount)) {
            val responsible = facility.responsiblePersons[i] as UserSnippet

            // The whole row is the click target; any row opens the full responsible list, and
            // which person was tapped is not passed on.
            val container = LinearLayout(context).apply {
                orientation = HORIZONTAL
                setPadding(textPadding, 0, textPadding, 0)
                isFocusable = true
                setBackgroundResource(selectableItemBackgroundId)
                setOnClickListener { onOpenResponsiblesClick() }
            }

            val imageView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // The image must stay the row's first child, because getSharedElements reads child 0
            // of each child ViewGroup as the shared element.
            container.addView(imageView, imageLayoutParams)

            val textView = TextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
            container.addView(textView, textLayoutParams)

            addView(container, containerLayoutParams)

            LabelTextViews.setTextOrHide(textView, responsible.title)
            // The name is built from the primary image id, or from a fixed key when the person has
            // no image; getSharedElements reads it back later.
            ImageViewHelper.setTransitionName(
                imageView,
                IconImageProvider.createTransitionName(
                    null,
                    if (responsible.primaryImage != null) responsible.primaryImage.id else "user_default"
                )
            )

            // Requests the image sized to imageSize width; SIZE_ORIGINAL stops Glide from resizing
            // it again to the view bounds, and the default profile drawable covers both loading
            // and failure before the circle crop shows.
            glideRequests.load(OAImage.builder(responsible.primaryImage?.id).maintainAspectWidth(imageSize).build())
                .priority(Priority.LOW)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .placeholder(R.drawable.user_profile_image_default)
                .error(R.drawable.user_profile_image_default)
                .transition(GlideTransitions.defaultTransition())
                .circleCrop()
                .into(imageView)
            addView(DividerView(context, false, false))
        }

        // Strictly greater: exactly five persons give five rows and no ellipsis, while six give
        // five rows plus the ellipsis.
        if (maxDisplayCount < facility.responsiblePersons.size) {
            val ellipsisText = TextView(context).apply {
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                text = "…"
                setBackgroundResource(selectableItemBackgroundId)
                setOnClickListener { onEllipsisClick() }
            }

            addView(ellipsisText, containerLayoutParams)
            addView(DividerView(context, false, false))
        }

        // Checked again on its own, so the button appears whether or not any persons were listed.
        if (OoiAction.CLAIM_RESPONSIBILITY.isActionAvailable(context, facility)) {
            // The themed wrapper lets the StandardButton pick up the button style when it is
            // built.
            val themedContext = ContextThemeWrapper(context, R.style.AppTheme_Base_GroupBButton)
            val button = StandardButton(themedContext).apply {
                setText(R.string.facility_claimButton)
                setOnClickListener { onClaimClick() }
            }
            val buttonLayoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                setMargins(textPadding, 2 * textPadding, textPadding, textPadding)
            }
            addView(button, buttonLayoutParams)
        }
    }

    /**
     * For each direct child that is a non-empty ViewGroup, pairs its first child with that child's
     * transition name; unnamed children, and non-group children such as the heading, are skipped.
     */
    override fun getSharedElements(vararg extras: Any?): List<Pair<View, String>> {
        val results = mutableListOf<Pair<View, String>>()
        ViewUtils.children(this).forEach {
            val viewGroup = it as? ViewGroup ?: return@forEach
            if (viewGroup.childCount == 0) {
                return@forEach
            }

            val view = viewGroup.getChildAt(0)
            ImageViewHelper.getTransitionName(viewGroup.getChildAt(0))?.let { name ->
                results.add(Pair(view, name))
            }
        }
        return results
    }

    override fun setListener(listener: VerboseActionListener) {
        this.listener = listener
    }

    private fun onEllipsisClick() {
        listener?.onAction(OoiAction.OPEN_RESPONSIBLES)
    }

    private fun onOpenResponsiblesClick() {
        listener?.onAction(OoiAction.OPEN_RESPONSIBLES)
    }

    private fun onClaimClick() {
        listener?.onAction(OoiAction.CLAIM_RESPONSIBILITY)
    }

    init {
        init()
    }

    companion object
}
