package app.common

import de.geomobile.tourinfo.R

/** The attribute sets (styleables) that the shared views read from their layouts. */
object ResourceStyleables {
    @JvmField val HEADER_DESCRIPTION: IntArray = R.styleable.HeaderDescriptionView
    @JvmField val ElevationProfileView: IntArray = R.styleable.ElevationProfileView
    @JvmField val snippetViewAttrs: IntArray = R.styleable.OoiSnippetView
    @JvmField val RatingView: IntArray = R.styleable.RatingView
    @JvmField val ViewFakeDatePicker: IntArray = R.styleable.ViewFakeDatePicker
    @JvmField val PercentageView: IntArray = R.styleable.PercentageView
    @JvmField val SignupButton: IntArray = R.styleable.SignupButton
    @JvmField val CARD_TEXT_VIEW: IntArray = R.styleable.CardTextView
    @JvmField val CHIP_VIEW: IntArray = R.styleable.ChipView
    @JvmField val DockingFooterBehaviorLayout: IntArray = R.styleable.DockingFooterBehaviorLayout
}
