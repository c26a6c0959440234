/*
 * Turns tour difficulties, tags, rating labels and skiing techniques into chips and binds them
 * onto a PropertyView. Each chip holds either a string resource or a literal text, plus color
 * resource ids. The companion factories choose the source and preset the colors. applyTo then
 * resolves the text, derives text and outline colors from the stored background, and passes the
 * resolved colors to PropertyView.bind. createView wraps applyTo for a new view, and items with
 * neither a resource nor text count as empty and are never bound.
 */
package app.pages

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.zendelix.sdk.objects.ooi.Difficulty
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.views.PropertyView
import de.geomobile.tourinfo.R

class DifficultyItem {

    /**
     * A value above zero means the text comes from this string resource and takes precedence over
     * text.
     */
    private var textResId: Int = 0
    private var text: String? = null
    /**
     * Outline color resource; zero or below makes the outline reuse the background color.
     */
    private var backgroundColorOverride: Int = 0
    /**
     * Background color resource; zero or below is drawn as a neutral gray with black text by
     * applyTo.
     */
    private var backgroundColor: Int = 0

    constructor(property: Tag) {
        this.text = property.title
        this.textResId = 0
        this.backgroundColor = 0
    }

    /**
     * Label items start with no literal text, so an unknown label yields an item for which
     * hasContent is false.
     */
    private constructor(difficultyLabel: DifficultyLabel) {
        this.text = null

        this.textResId = when (difficultyLabel) {
            DifficultyLabel.EASY -> R.string.difficulty_easy
            DifficultyLabel.MODERATE -> R.string.difficulty_medium
            DifficultyLabel.DIFFICULT -> R.string.difficulty_difficult
            else -> 0
        }

        applyLabelColor(difficultyLabel)
    }

    companion object FACTORY {
        // Only difficulties outside the default scale become text items
        @JvmStatic
        fun fromDifficulty(difficulty: Difficulty): DifficultyItem? {
            return if (difficulty.type != "defaultDifficultyScale") {
                fromText(difficulty.value).apply {
                    // White fill with a black outline; applyTo then chooses black text for it.
                    backgroundColor = R.color.oa_white
                    backgroundColorOverride = R.color.oa_black
                }
            } else {
                null
            }
        }

        /**
         * Wraps the text in a built Tag so it goes through the Tag constructor, which leaves both
         * colors at zero.
         */
        @JvmStatic
        fun fromText(text: String): DifficultyItem = (Tag.builder().title(text).build() as Tag).let(::DifficultyItem)

        @JvmStatic
        fun fromDifficultyLabel(difficulty: DifficultyLabel): DifficultyItem = DifficultyItem(difficulty)

        @JvmStatic
        fun fromProperties(properties: List<Tag>): List<DifficultyItem> {
            return properties.map { property ->
                DifficultyItem(property)
            }
        }

        @JvmStatic
        fun fromTags(properties: List<Tag>): List<DifficultyItem> = fromProperties(properties)

        @JvmStatic
        fun fromTour(tour: Tour): List<DifficultyItem> {
            // A missing difficulty list gives an empty list, and entries on the default scale are
            // dropped.
            return tour.difficulties?.mapNotNull(::fromDifficulty) ?: emptyList()
        }

        @JvmStatic
        fun fromSnippet(tourSnippet: TourSnippet): DifficultyItem {
            // Without rating info the label is UNKNOWN, which yields an empty item whose
            // createView returns null.
            return (if (tourSnippet.ratingInfo != null) tourSnippet.ratingInfo.difficultyLabel else DifficultyLabel.UNKNOWN).let(::DifficultyItem)
        }

        @JvmStatic
        fun fromSkiingTechniques(context: Context, skiingTechniques: Set<SkiingTechnique>): List<DifficultyItem> {
            return skiingTechniques.map {
                // Techniques other than CLASSIC and SKATING show the unknown string.
                val res = when (it) {
                    SkiingTechnique.CLASSIC -> R.string.classic
                    SkiingTechnique.SKATING -> R.string.skating
                    else -> R.string.unknown
                }
                fromText(context.getString(res))
            }
        }
    }

    fun applyTo(context: Context, propertyView: PropertyView?, isCompact: Boolean): Boolean {
        if (!hasContent() || propertyView == null) {
            return false
        }

        val displayedText = if (textResId > 0) {
            context.resources.getString(textResId)
        } else {
            text ?: ""
        }

        var textColor = R.color.oa_white
        var backgroundColor = backgroundColor
        val outlineColor: Int
        // Example: a Tag item has background 0, so it gets black text on oa_gray_divider with a
        // gray outline, while an EASY label keeps white text on its label color.
        if (backgroundColor <= 0 || backgroundColor == R.color.oa_white) {
            textColor = R.color.oa_black
        }

        if (backgroundColor <= 0) {
            backgroundColor = R.color.oa_gray_divider
        }

        // Items from fromDifficulty set the override to black, so their outline differs from the
        // white fill.
        outlineColor = if (backgroundColorOverride <= 0) backgroundColor else backgroundColorOverride

        propertyView.bind(
            text = displayedText,
            backgroundColor = ContextCompat.getColor(context, backgroundColor),
            textColor = ContextCompat.getColor(context, textColor),
            isCompact = isCompact,
            outlineColor = ContextCompat.getColor(context, outlineColor)
        )

        return true
    }

    fun createView(context: Context, isCompact: Boolean = false): View? {
        return if (hasContent()) {
            PropertyView(context).also {
                // The Boolean result is ignored because hasContent was already checked.
                applyTo(context, it, isCompact)
            }
        } else {
            null
        }
    }

    /**
     * Unknown labels map to 0, which applyTo renders as gray; this can also recolor an item built
     * from a Tag.
     */
    fun applyLabelColor(difficultyLabel: DifficultyLabel) {
        backgroundColor = when (difficultyLabel) {
            DifficultyLabel.EASY -> R.color.oa_difficulty_easy
            DifficultyLabel.MODERATE -> R.color.oa_difficulty_moderate
            DifficultyLabel.DIFFICULT -> R.color.oa_difficulty_difficult
            else -> 0
        }
    }

    fun hasContent() = (textResId > 0 || !text.isNullOrEmpty())

    fun setBackgroundColor(backgroundColor: Int) {
        this.backgroundColor = backgroundColor
    }

    fun setBackgroundColorOverride(backgroundColor: Int) {
        backgroundColorOverride = backgroundColor
    }
}
