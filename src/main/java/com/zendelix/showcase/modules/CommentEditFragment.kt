/*
 * A screen for creating or editing a comment tied to a related object, with the form shaped by the
 * contribution type: review, question, answer, images or post. The companion factory packs the
 * type, related object, optional id, rating and answer context into the arguments, plus a nested
 * initial-args bundle. onCreate reads these arguments and throws if required ones are missing or
 * invalid. onCreateView shows or hides the rating, question text, comment field and date button,
 * and sends user input into the inherited view model through update. When loaded data shows a
 * question opened under another type, or a review stored under another id, the fragment goes back
 * and starts a new instance for the right item.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.dialog2.DatePickerFragment
import app.extensions.isFragmentUsable
import app.extensions.textsBuilder
import app.format2.FormatterFactory
import app.format2.TextFormatter
import app.log.LabelTextViews
import app.log.TextWatcherAdapter
import app.view.inflate.LayoutHolder
import app.viewmodel.AssessmentViewModel
import app.viewmodel.CommentViewModel
import app.viewmodel.EditOoiViewModel
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.views.RatingView
import de.geomobile.tourinfo.R
import inappreview.ReviewDialogs

/**
 * Edits a Comment through a Comment.Builder held by the base class's view model, and receives
 * picked dates from DatePickerFragment through onDateSelected.
 */
class CommentEditFragment : EditOoiFragment<Comment, Comment.Builder>(), DatePickerFragment.DateSelectedListener {
    /**
     * Decides the title, header, hint, stored label and which extra fields are shown; read once in
     * onCreate from the "type" argument.
     */
    enum class ContributionType {
        REVIEW, QUESTION, ANSWER, IMAGES, POST
    }

    /**
     * Read in onActivityCreated and onCreateView, so onCreate must assign it first; a missing or
     * mistyped argument throws there instead.
     */
    private lateinit var type: ContributionType
    private lateinit var relatedOoi: RelatedOoi
    /**
     * Only matters for ANSWER: Label.QUESTION selects the answer header and hint, while any other
     * value, including null, selects the generic comment strings.
     */
    private var relatedCommentLabel: Label? = null
    private var relatedCommentText: String? = null
    /**
     * Built in onCreate from requireContext(); bindOoi uses it to display experiencedAt, and
     * onDateSelected uses it to turn picked millis into ISO 8601.
     */
    private lateinit var dateFormatter: TextFormatter

    // View bindings
    private var ratingView: RatingView? = null
    private var commentEditText: EditText? = null
    private var experiencedAtButton: SelectionButton? = null
    /**
     * Separate view model, scoped to this fragment, that supplies the user's existing assessment
     * for the related object.
     */
    private lateinit var ooiAssessmentViewModel: AssessmentViewModel

    override fun getContentLayoutRes(): Int = R.layout.layout_edit_comment

    override fun getResetMessageRes(): Int = R.string.alert_discard_comment

    override fun isStaticMapEnabled(): Boolean = false

    override fun isTitleFieldEnabled(): Boolean = false

    override fun shouldRecordRecentlyViewed(): Boolean {
        return false
    }

    /**
     * ViewModelProvider(this) scopes the CommentViewModel to this fragment, so the same instance
     * is returned while the fragment lives.
     */
    override fun createViewModel(): EditOoiViewModel<Comment, Comment.Builder> {
        return ViewModelProvider(this).get(CommentViewModel::class.java)
    }

    /**
     * Only reviews observe the stored assessment; every other type returns right after the base
     * setup.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (type != ContributionType.REVIEW) {
            return
        }

        // For Review we need to load the users Assessment for the ooi
        ooiAssessmentViewModel.getAssessment(relatedOoi.id).observe(lifecycleOwner) { assessment ->
            if (!redirectIfOtherOoi(assessment)) {
                // A redirect has already closed this screen and opened another, so the rating is
                // not applied here.
                return@observe
            }
            // Fallback when the stored assessment has no rating: the argument written by create,
            // which is 0.0 unless a review was given a value.
            val initialArgsRating = arguments?.getDouble(KEY_ASSESSMENT, 0.0) ?: 0.0
            // Example: stored rating null and argument 4.0 gives a display of 4.0; a stored rating
            // of 2.0 wins over the argument.
            ratingView?.applyRating(assessment.rating ?: initialArgsRating, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws when the arguments bundle is absent or holds no related object under
        // KEY_RELATED_OOI.
        relatedOoi = arguments?.let { BundleUtils.getRelatedOoi(it, KEY_RELATED_OOI) }
                ?: throw IllegalArgumentException("Must not be started without $KEY_RELATED_OOI argument")
        require(relatedOoi.isValid) { "Must not be started with invalid $KEY_RELATED_OOI argument" }
        // The safe cast treats a value of another type the same as a missing one, so both throw.
        type = arguments?.getSerializable(KEY_TYPE) as? ContributionType
                ?: throw IllegalArgumentException("Must not be started without $KEY_TYPE argument")
        relatedCommentLabel = arguments?.getSerializable(KEY_RELATED_COMMENT_LABEL) as? Label
        relatedCommentText = arguments?.getString(KEY_RELATED_COMMENT_TEXT)
        // Also validates the nested initial-args bundle, so a fragment built without create fails
        // here before any view model is fetched.
        checkInitialArgs()
        ooiAssessmentViewModel = ViewModelProvider(this).get(AssessmentViewModel::class.java)
        dateFormatter = FormatterFactory.create(requireContext()).createTextFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Without a base view there is nothing to configure, so no listeners are registered.
        if (view == null) return null
        val holder = LayoutHolder(view)
        rightButton?.visibility = View.GONE

        // Rating currently not supported for Question / Answer
        val ratingLayout = holder.findView<View>(R.id.rating_layout)
        ratingView = holder.findView(R.id.rating_view)
        if (type == ContributionType.REVIEW) {
            //show and configure rating
            ratingLayout?.visibility = View.VISIBLE
            // First rating shown; onActivityCreated and bindOoi can overwrite it later with stored
            // values.
            val assessment = arguments?.getDouble(KEY_ASSESSMENT, 0.0) ?: 0.0
            ratingView?.applyRating(assessment, false)
            // Every rating change is written into the builder as assessment, which
            // showSavedAndClose reads after saving.
            ratingView?.setOnRatingChangedListener { rating: Double ->
                viewModel.update { assessment(rating) }
            }
        } else {
            //hide rating view
            ratingLayout?.visibility = View.GONE
        }

        // Question text (for answers)
        val relatedCommentText = arguments?.getString(KEY_RELATED_COMMENT_TEXT)
        val questionText = holder.findView<TextView>(R.id.question_text)
        // The question text appears only for an answer whose related object is a comment and whose
        // passed text is not blank.
        if (CommentEditFragment.ContributionType.ANSWER == type
                && !relatedCommentText.isNullOrBlank() && relatedOoi.type == OoiType.COMMENT) {
            questionText?.visibility = View.VISIBLE
            questionText?.text = relatedCommentText
        } else {
            questionText?.visibility = View.GONE
        }
        val headerText = holder.findView<TextView>(R.id.header_edit_text_comment)
        commentEditText = holder.findView(R.id.edit_text_comment)
        // IMAGES hides both header and field, so no text watcher is registered and no text is
        // written.
        if (type == ContributionType.IMAGES) {
            // For creating images no comment is required
            headerText?.visibility = View.GONE
            commentEditText?.visibility = View.GONE
        } else {
            headerText?.visibility = View.VISIBLE

            // Comments needed/possible
            headerText?.setText(when (type) {
                ContributionType.REVIEW -> R.string.comment_optional
                ContributionType.QUESTION -> R.string.question_edit_header
                ContributionType.ANSWER -> if (relatedCommentLabel == Label.QUESTION) R.string.answer_edit_header else R.string.comment
                ContributionType.POST -> R.string.socialgroups_Comment_field
                else -> 0
            })
            commentEditText?.setHint(when (type) {
                ContributionType.REVIEW -> R.string.comment_hint
                ContributionType.QUESTION -> R.string.question_text_required
                ContributionType.ANSWER -> if (relatedCommentLabel == Label.QUESTION) R.string.answer_text_required else R.string.comment_text_required
                ContributionType.POST -> R.string.socialgroups_post_hint_text
                else -> 0
            })
            commentEditText?.visibility = View.VISIBLE
            // Each edit writes the full field text as both the long text and the teaser text.
            registerTextWatcher(commentEditText, object : TextWatcherAdapter() {
                override fun afterTextChanged(editable: Editable) {
                    viewModel.update { currentData ->
                        texts(currentData.texts.textsBuilder()
                                .longText(editable.toString())
                                .build())
                        teaserText(editable.toString())
                    }
                }
            })
        }
        experiencedAtButton = holder.findView(R.id.btn_experienced_at)
        //details layout
        val detailLayout = holder.findView<ViewGroup>(R.id.new_comment_details_layout)
        // The experienced-at row appears only for reviews whose related object is a tour.
        if (type == ContributionType.REVIEW) {
            //for review we want to show additional details: experienced at
            if (relatedOoi.type == OoiType.TOUR) {
                detailLayout.visibility = View.VISIBLE
                experiencedAtButton?.setStartImage(R.drawable.ic_date_range_24dp)
                // The picker gets the current time for both of its arguments; the chosen date
                // comes back through onDateSelected.
                experiencedAtButton?.setOnClickListener { clickedTile: View ->
                    // Show Date-chooser
                    showDialog(
                            DatePickerFragment
                                    .newInstance(System.currentTimeMillis(),
                                            System.currentTimeMillis()),
                            DatePickerFragment::class.java.name
                    )
                }
            } else {
                detailLayout.visibility = View.GONE
            }
        } else {
            //we don't want details section for the other types
            detailLayout.visibility = View.GONE
        }
        setBottomBehavior(false)
        return holder.root
    }

    private fun checkInitialArgs() {
        // Reads the related object from the nested bundle under the same key as the outer one;
        // create always writes both.
        val initialArgs = arguments?.getBundle(KEY_INITIAL_ARGS)?.let { BundleUtils.getRelatedOoi(it, KEY_RELATED_OOI) }
                ?: throw IllegalArgumentException("Must not be started without $KEY_RELATED_OOI initialArgs argument")
        require(initialArgs.isValid) { "Invalid InitialArgs provided" }
    }

    override fun showSavedAndClose() {
        // Without detailed data the assessment counts as 0.0, so no review dialog appears.
        val assessment: Double = viewModel.detailed.value?.assessment ?: 0.0
        // Example: a saved rating of 3.0 or more with a usable fragment shows the in-app review
        // dialog before the base closes the screen.
        if (assessment >= 3 && isFragmentUsable(this)) {
            ReviewDialogs.showDialog(activity)
        }
        super.showSavedAndClose()
    }

    /**
     * Returns false after redirecting. Example: a comment labelled QUESTION opened as REVIEW goes
     * back, then opens a QUESTION editor for the same "ooi_id".
     */
    private fun redirectIfQuestion(comment: Comment): Boolean {
        if (comment.labels.contains(Label.QUESTION)
                && type != ContributionType.QUESTION) {
            // redirect to question edit fragment
            handleBack()
            hostApi.startWithTransitions(
                    create(arguments?.getString("ooi_id"),
                            ContributionType.QUESTION, relatedOoi
                    ), null)
            return false
        }
        return true
    }

    private fun redirectIfOtherOoi(assessment: AssessmentViewModel.Assessment): Boolean {
        // A stored review under a different id than "ooi_id" (including when no id was passed, as
        // for a new review) redirects to edit that review instead.
        if (assessment.ooiId != null && assessment.ooiId != arguments?.getString("ooi_id")) {
            //redirect to actual review edit-view
            val rating = assessment.rating ?: 0.0
            handleBack()
            hostApi.startWithTransitions(
                    create(assessment.ooiId,
                            ContributionType.REVIEW, relatedOoi, rating
                    ), null)
            return false
        }
        return true
    }

    override fun bindOoi(comment: Comment?) {
        // A null comment leaves every view unchanged.
        if (comment == null) {
            return
        }
        val arguments = arguments
        // For a new comment the loaded id is written back, so the redirect checks and later reads
        // of "ooi_id" use it.
        if (arguments != null && !arguments.containsKey("ooi_id")) {
            // Restore ooiId when creating a new comment
            arguments.putString("ooi_id", comment.id)
        }
        // Runs after the id is stored, so a redirected instance receives the id too.
        if (!redirectIfQuestion(comment)) {
            return
        }
        if (comment.experiencedAt != null) {
            // Shows the date numerically with the year.
            experiencedAtButton?.setSubText(dateFormatter.formatTextWith(comment.experiencedAt)
                    .formatWithZone(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE))
        } else {
            // The cast selects the String overload of setSubText, clearing the subtext.
            experiencedAtButton?.setSubText(null as String?)
        }
        ratingView?.applyRating(comment.assessment, false)
        // Passes the long text, or null when the comment has no texts.
        LabelTextViews.setTextIfUnfocused(commentEditText, comment.texts?.long)
    }

    /**
     * New date was chosen
     */
    override fun onDateSelected(fragment: DatePickerFragment, selectedDate: Long) {
        viewModel.update {
            // Picked millis are stored as an ISO 8601 string in experiencedAt.
            experiencedAt(dateFormatter.formatTime(selectedDate).formatIso8601())
        }
    }

    override fun getDeleteConfirmRes(): Int {
        return R.string.alert_delete_text
    }

    /**
     * Overridden empty, so no geometry editor opens from this screen.
     */
    override fun openGeometryEditor() {
        // Do nothing
    }

    companion object FACTORY {
        private const val KEY_TYPE = "type"
        private const val KEY_ASSESSMENT = "assessment"
        private const val KEY_RELATED_COMMENT_LABEL = "related_comment_label"
        private const val KEY_RELATED_COMMENT_TEXT = "related_comment_text"
        private const val KEY_INITIAL_ARGS = "initial_args"
        /**
         * Used as the key in both the outer bundle and the nested initial-args bundle.
         */
        private const val KEY_RELATED_OOI = "relatedOoi"

        /**
         * @param relatedOoi the related [RelatedOoi]
         * @param type       type of Contribution
         */
        @JvmStatic
        fun newInstance(type: ContributionType, relatedOoi: RelatedOoi): CommentEditFragment {
            // Starts a new contribution with no id, no rating and no answer context.
            return create(type = type, relatedOoi = relatedOoi)
        }

        /**
         * To be used when creating by
         * - a comment on ooi
         * - an answer to a question (specify with [Label.QUESTION])
         * - a post
         *
         * @param ooiId                 needed when editing existent comment
         * @param relatedOoi            the related [RelatedOoi]
         * @param type                  type of Contribution
         * @param assessment            may be null, but if provided it will be used
         * as initial assessment value for reviews
         * @param relatedCommentLabel   special field for "answers" (to provide type of
         * related/answered-comment)
         * @param relatedCommentText    special field for "answers" (to provide text of
         * related/answered-comment)
         *
         * @return the [CommentEditFragment]
         */
        @JvmStatic
        fun create(ooiId: String? = null, type: ContributionType,
                relatedOoi: RelatedOoi, assessment: Double? = null,
                relatedCommentLabel: Label? = null,
                relatedCommentText: String? = null): CommentEditFragment {
            if (type == ContributionType.IMAGES) {
                // Throws when an id is passed for IMAGES, so image contributions can only be
                // created.
                require(ooiId == null) { "Images (image-comments) can not be edited" }
            }
            val moduleFragment = CommentEditFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_TYPE, type)
            if (ooiId != null) {
                // The literal "ooi_id" key is also read by bindOoi and both redirect checks.
                bundle.putString("ooi_id", ooiId)
            }
            // The title follows the type through getTitleResId.
            bundle.putInt("module_title_id", getTitleResId(type))
            BundleUtils.put(bundle, KEY_RELATED_OOI, relatedOoi)
            // Only reviews with a non-null assessment store it; every other case stores 0.0.
            bundle.putDouble(KEY_ASSESSMENT,
                    if (type == ContributionType.REVIEW && assessment != null) assessment else 0.0)
            bundle.putSerializable(KEY_RELATED_COMMENT_LABEL, relatedCommentLabel)
            bundle.putString(KEY_RELATED_COMMENT_TEXT, relatedCommentText)
            //create initialArgs-bundle
            val initialArgsBundle = Bundle()
            BundleUtils.put(initialArgsBundle, KEY_RELATED_OOI, relatedOoi)
            // IMAGES has no label, so its initial args carry none.
            val contentLabel = labelFor(type)
            if (contentLabel != null) {
                initialArgsBundle.putSerializable("label",
                        contentLabel)
            }
            initialArgsBundle.putDouble(KEY_ASSESSMENT,
                    if (type == ContributionType.REVIEW && assessment != null) assessment else 0.0)
            bundle.putBundle(KEY_INITIAL_ARGS, initialArgsBundle)
            moduleFragment.arguments = bundle
            return moduleFragment
        }

        fun labelFor(type: ContributionType): Label? {
            // The when has no else, so adding an enum value without a branch fails to compile.
            return when (type) {
                ContributionType.REVIEW -> Label.REVIEW
                ContributionType.QUESTION -> Label.QUESTION
                ContributionType.ANSWER -> Label.ANSWER
                ContributionType.IMAGES -> null // no comment
                ContributionType.POST -> Label.POST
            }
        }

        /**
         * To be used when editing a comment of the following types:
         * - Question (label: [Label.QUESTION])
         * - Post (label: [Label.POST])
         * - Review (rating | assessment field)
         *
         * @param comment the [CommentSnippet] that we want to edit
         *
         * @return [CommentEditFragment]
         */
        @JvmStatic
        fun newInstanceFor(comment: CommentSnippet): CommentEditFragment {
            // QUESTION is checked before POST, so a snippet carrying both labels opens as a
            // question; with neither label it opens as a review.
            val type: ContributionType = if (comment.labels.contains(Label.QUESTION)) {
                ContributionType.QUESTION
            } else if (comment.labels.contains(Label.POST)) {
                ContributionType.POST
            } else {
                // default Comment-type -> Review
                ContributionType.REVIEW
            }
            // Only reviews pass the snippet's assessment on; create stores 0.0 for the rest.
            val assessment: Double? = if (type == ContributionType.REVIEW) comment.assessment else null
            // The snippet's `for` object becomes the related object, and its id makes this an
            // edit.
            return create(comment.id, type, comment.`for`, assessment)
        }

        fun getTitleResId(type: ContributionType): Int {
            // Exhaustive over every type, IMAGES included, because create sets a title for all of
            // them.
            return when (type) {
                ContributionType.REVIEW -> R.string.contribution_review
                ContributionType.QUESTION -> R.string.contribution_question
                ContributionType.ANSWER -> R.string.answerOn
                ContributionType.IMAGES -> R.string.contribution_photo
                ContributionType.POST -> R.string.socialGroup_post
            }
        }
    }
}
