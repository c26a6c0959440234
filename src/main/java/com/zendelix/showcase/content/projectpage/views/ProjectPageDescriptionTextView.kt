/*
 * A vertical block that shows a project page's logo, title and HTML description, staying hidden
 * until open() fills it. open() sets each child's visibility from the page's data, then hides the
 * whole view when all three children ended up gone. Both description paths route their "read more"
 * click through createClickListener() to whatever listener setActionListener() stored, which
 * reports ProjectPageAction.OPEN_DESCRIPTION.
 */
package com.zendelix.showcase.content.projectpage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.format2.FormatterFactory
import app.image.ImageRequests
import app.log.LabelTextViews
import app.project.action.ProjectPageAction
import app.project.action.ProjectPageActionListener
import app.project.action.ProjectPageOpener
import de.geomobile.tourinfo.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.showcase.content.DescriptionTextView
import transitions.GlideTransitions

class ProjectPageDescriptionTextView(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs),
    ProjectPageOpener {

    private lateinit var imageLogo: ImageView
    private lateinit var textTitle: TextView
    private lateinit var descriptionTextView: DescriptionTextView
    private var listener: ProjectPageActionListener? = null

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        inflate(context, R.layout.project_page_description_text_view, this)
        orientation = VERTICAL

        imageLogo = findViewById(R.id.image_logo)
        textTitle = findViewById(R.id.text_title)
        descriptionTextView = findViewById(R.id.description_text_view)

        if (!isInEditMode) {
            // Skipped in edit mode, so the layout preview still shows the inflated children.
            visibility = View.GONE // until it's open()'ed
        }
    }

    /**
     * Every child's visibility is set on each call, so calling it again with another page leaves
     * nothing from the previous page visible.
     */
    override fun open(oa: OAX, formatter: FormatterFactory, projectPage: ProjectPage) {
        projectPage.logo?.let { projectLogo ->
            ImageRequests.loadImageForId(
                context,
                OAGlide.with(this),
                null,
                null,
                projectLogo.id
            )
                .transition(GlideTransitions.defaultTransition())
                .into(imageLogo)

            imageLogo.visibility = View.VISIBLE
        } ?: run {
            imageLogo.visibility = View.GONE
        }

        projectPage.title?.let { title ->
            textTitle.visibility = View.VISIBLE
            textTitle.text = title
        } ?: run {
            textTitle.visibility = View.GONE
        }

        val shortText = projectPage.texts?.short
        val longText = projectPage.texts?.long

        // The short text wins when setDescriptionHtml reports success; for example, with an empty
        // short text and a present long text, this branch fails and the next one shows the long
        // text instead.
        if (LabelTextViews.setDescriptionHtml(descriptionTextView, shortText, true)) {
            descriptionTextView.visibility = View.VISIBLE
            // if there is also long text, show the "read more" link
            descriptionTextView.setReadMore(
                createClickListener(),
                !longText.isNullOrEmpty(),
                false
            )
        } else if (LabelTextViews.setDescriptionHtml(
                descriptionTextView,
                longText,
                true
            )
        ) {
            descriptionTextView.visibility = View.VISIBLE
            // The read-more flag is false here because the long text is already the one displayed.
            descriptionTextView.setReadMore(createClickListener(), false, false)
        } else {
            descriptionTextView.visibility = View.GONE
        }

        // For example, a page with no logo, no title and neither text leaves all three children
        // GONE, so the block collapses entirely.
        visibility = if (imageLogo.visibility == GONE && textTitle.visibility == GONE && descriptionTextView.visibility == GONE) {
            GONE
        } else {
            VISIBLE
        }
    }

    private fun onOpenDescriptionClicked(view: View) {
        // With no listener set yet, the click is dropped silently.
        listener?.onActionSelected(ProjectPageAction.OPEN_DESCRIPTION)
    }

    override fun setActionListener(listener: ProjectPageActionListener) {
        this.listener = listener
    }

    private fun createClickListener(): View.OnClickListener {
        return View.OnClickListener { view ->
            onOpenDescriptionClicked(view)
        }
    }
}
