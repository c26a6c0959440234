/*
 * Shows a subscription upsell banner only when the purchase manager reports the pro upgrade as
 * enabled. refresh makes the decision: it either rebuilds the banner from scratch in code or
 * removes every child. onMeasure collapses the view to zero size whenever it has no children. The
 * view starts empty, because construction only creates the purchase manager, so callers must call
 * refresh before anything appears. A click on the banner's button is passed to the optional
 * Listener.
 */
package app.views

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.purchase.PurchaseManager
import app.util.DimensionUtils
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.views.StandardButton
import de.geomobile.tourinfo.R

open class ProBannerView : FrameLayout {

    interface Listener {

        fun onAction()
    }

    /**
     * Created once in init and read on every refresh.
     */
    private var subscriptionState: PurchaseManager? = null

    private var listener: Listener? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    /**
     * Builds a vertical layout 130dp tall, with vertical margins equal to the activity margin. It
     * holds the white-tinted pro icon and its label above a full-width 40dp button. The layout is
     * appended to the current children, so callers clear them first.
     */
    fun buildLayout() {
        val margin = context.resources.getDimension(R.dimen.activity_vertical_margin).toInt()

        val layout = LinearLayout(context)
        layout.background = context.getDrawable(R.drawable.pro_banner_image_background_small)
        layout.gravity = Gravity.CENTER_HORIZONTAL
        layout.orientation = LinearLayout.VERTICAL
        layout.setPaddingRelative(
            /* start =*/ margin,
            /* top =*/ DimensionUtils.dpToPxInt(context, 16f),
            /* end =*/ margin,
            /* bottom =*/ DimensionUtils.dpToPxInt(context, 14f)
        )
        var params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimensionUtils.dpToPxInt(context, 130f)
        )
        params.setMargins(0, margin, 0, margin)

        val actionTextView = TextView(context)
        actionTextView.text =
            actionTextView.context.getString(R.string.landingpage_pro_selectSubscription)
        actionTextView.setTextColor(ContextCompat.getColor(actionTextView.context, R.color.oa_white))
        actionTextView.compoundDrawablePadding =
            DimensionUtils.dpToPxInt(actionTextView.context, 5f)
        actionTextView.gravity = Gravity.CENTER_VERTICAL

        val drawableIcon = actionTextView.context.getDrawable(R.drawable.ic_pro)
        drawableIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        actionTextView.setCompoundDrawablesWithIntrinsicBounds(drawableIcon, null, null, null)
        actionTextView.setPaddingRelative(0, 0, 0, DimensionUtils.dpToPxInt(actionTextView.context, 20f))

        layout.addView(
            actionTextView,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val button = StandardButton(context)
        button.text = button.context.getString(R.string.button_label_moreinfo)
        button.setBackgroundColor(ContextCompat.getColor(button.context, R.color.customer_colors__group_a))
        button.setTextColor(ContextCompat.getColor(button.context, R.color.oa_black))
        button.setPadding(0, 0, 0, 0)
        button.setOnClickListener(this::onActionClick)

        layout.addView(
            button,
            LinearLayout.LayoutParams.MATCH_PARENT,
            DimensionUtils.dpToPxInt(button.context, 40f)
        )
        addView(layout, params)
    }

    fun init(context: Context, attrs: AttributeSet? = null) {
        subscriptionState = PurchaseManager(context)

        // setForceDarkAllowed exists only from API level 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false)
        }
    }

    /**
     * An impression is tracked on every refresh that shows the banner. removeAllViews runs first
     * so that repeated refreshes replace the banner instead of stacking copies.
     */
    fun refresh(forceHide: Boolean) {
        if (subscriptionState?.isProUpgradeEnabled == true && !forceHide) {
            AnalyticsFacade.trackImpressionTypeView(AnalyticsFacade.ImpressionType.SNIPPET_LIST)

            removeAllViews()
            buildLayout()
        } else {
            removeAllViews()
        }
    }

    /**
     * With no children the view reports 0x0, so a hidden banner takes no space in its parent.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount > 0)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        else
            setMeasuredDimension(0, 0)
    }

    /**
     * Clicks are ignored until setListener has been called.
     */
    private fun onActionClick(view: View) {
        listener?.let {
            it.onAction()
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

}
