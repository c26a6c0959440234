/*
 * A teaser card inflated from view_three_column_teaser. It holds a title, three columns that each
 * have a title, an icon and a text, an optional extra line, an action button and a
 * LoadingStateView. The constructor inflates the layout and binds every child view, so every
 * setter can be called right after construction. Callers fill the columns and the button with text
 * and click callbacks, and each icon or button click just runs its callback. setProgressState
 * drives the loading view and also decides whether the content container is shown.
 */
package com.zendelix.showcase.framework.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.showcase.framework.views.LoadingStateView.State.BUSY
import com.zendelix.showcase.framework.views.LoadingStateView.State.BUSY_MESSAGE
import com.zendelix.showcase.framework.views.LoadingStateView.State.ERRONEOUS
import com.zendelix.showcase.framework.views.LoadingStateView.State.ERRONEOUS_ICON
import com.zendelix.showcase.framework.views.LoadingStateView.State.ERRONEOUS_MESSAGE
import com.zendelix.showcase.framework.views.LoadingStateView.State.IDLE
import com.zendelix.showcase.framework.views.LoadingStateView.State.IDLE_MESSAGE
import de.geomobile.tourinfo.R

/**
 * There is only a Context constructor and no AttributeSet one, so instances are built in code.
 */
class ThreeColumnTeaserView(context: Context) : LinearLayout(context) {

    private lateinit var contentContainer: ConstraintLayout
    private lateinit var teaserTitle: TextView
    private lateinit var firstTitle: TextView
    private lateinit var secondTitle: TextView
    private lateinit var thirdTitle: TextView
    /**
     * The icons can be read from outside, but they are assigned only during binding.
     */
    lateinit var firstIcon: ImageView
        private set
    lateinit var secondIcon: ImageView
        private set
    lateinit var thirdIcon: ImageView
        private set
    private lateinit var firstText: TextView
    private lateinit var secondText: TextView
    private lateinit var thirdText: TextView
    private lateinit var additionalString: TextView
    private lateinit var btnAction: StandardButton
    private lateinit var loadingStateView: LoadingStateView

    /**
     * Must run before any setter, because every child view is a lateinit field that throws if it
     * is read before it is bound.
     */
    init {
        initViews(context)
    }

    private fun initViews(context: Context, attrs: AttributeSet? = null) {
        // Attaches the inflated layout to this view, so the findViewById calls below search its
        // children.
        inflate(context, R.layout.view_three_column_teaser, this)

        contentContainer = findViewById(R.id.content_container)
        teaserTitle = findViewById(R.id.three_column_teaser_title)
        firstTitle = findViewById(R.id.three_column_teaser_first_title)
        secondTitle = findViewById(R.id.three_column_teaser_second_title)
        thirdTitle = findViewById(R.id.three_column_teaser_third_title)
        firstIcon = findViewById(R.id.three_column_teaser_first_icon)
        secondIcon = findViewById(R.id.three_column_teaser_second_icon)
        thirdIcon = findViewById(R.id.three_column_teaser_third_icon)
        firstText = findViewById(R.id.three_column_teaser_first_text)
        secondText = findViewById(R.id.three_column_teaser_second_text)
        thirdText = findViewById(R.id.three_column_teaser_third_text)
        btnAction = findViewById(R.id.three_column_teaser_action_button)
        additionalString = findViewById(R.id.three_column_teaser_additional_string)
        loadingStateView = findViewById(R.id.loading_state)
    }

    /**
     * Calling this again replaces the earlier click listener, so only the latest callback runs.
     */
    fun setActionButton(btnText: String, clickCallback: () -> Unit) {
        btnAction.text = btnText
        btnAction.setOnClickListener {
            handleActionClick(clickCallback, it)
        }
    }

    /**
     * The callback is attached to the icon only; the title and text get no click listener here.
     */
    fun setFirstColumn(title: String, text: String, clickCallback: () -> Unit) {
        firstTitle.text = title
        firstIcon.setOnClickListener {
            handleFirstIconClick(clickCallback, it)
        }
        firstText.text = text
    }

    fun setSecondColumn(title: String, text: String, clickCallback: () -> Unit) {
        secondTitle.text = title
        secondIcon.setOnClickListener {
            handleSecondIconClick(clickCallback, it)
        }
        secondText.text = text
    }

    fun setThirdColumn(title: String, text: String, clickCallback: () -> Unit) {
        thirdTitle.text = title
        thirdIcon.setOnClickListener {
            handleThirdIconClick(clickCallback, it)
        }
        thirdText.text = text
    }

    fun setAdditionalTextOrHide(string: String?) {
        // The let block ends in an assignment and yields Unit, which is never null, so run
        // executes only for a null string. Non-null text updates the text but leaves visibility as
        // it is.
        string?.let {
            additionalString.text = string
        } ?: run {
            additionalString.visibility = View.GONE
        }
    }

    private fun handleActionClick(clickCallback: () -> Unit, view: View) {
        clickCallback.invoke()
    }

    private fun handleFirstIconClick(clickCallback: () -> Unit, view: View) {
        clickCallback.invoke()
    }

    private fun handleSecondIconClick(clickCallback: () -> Unit, view: View) {
        clickCallback.invoke()
    }

    private fun handleThirdIconClick(clickCallback: () -> Unit, view: View) {
        clickCallback.invoke()
    }

    private fun handleReloadClick(reloadCallback: () -> Unit, view: View) {
        reloadCallback.invoke()
    }


    /**
     * Taps on the loading view's reload control run reloadCallback; calling this again replaces
     * the earlier listener.
     */
    fun setLoadingStateOnReloadClickListener(reloadCallback: () -> Unit) {
        loadingStateView.setOnReloadClickListener {
            handleReloadClick(reloadCallback, it)
        }
    }

    /**
     * LoadingStateView gets the state first. Content is shown only for the idle states and hidden
     * while busy or in error, so BUSY_MESSAGE, for example, hides the columns. Any other state
     * leaves visibility as it was.
     */
    fun setProgressState(state: LoadingStateView.State) {
        loadingStateView.setState(state)
        when (state) {
            IDLE, IDLE_MESSAGE -> {
                contentContainer.visibility = View.VISIBLE
            }

            BUSY, BUSY_MESSAGE -> {
                contentContainer.visibility = View.GONE
            }

            ERRONEOUS, ERRONEOUS_MESSAGE, ERRONEOUS_ICON -> {
                contentContainer.visibility = View.GONE
            }

            else -> {}
        }
    }

    fun setTitle(title: String) {
        teaserTitle.text = title
    }
}
