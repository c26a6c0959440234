package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** The accessibility section of a detail page; its impairment types pick the icons of a tag. */
class OoiAccessibilityView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class ImpairmentType { WALKINGDISABILITY, HEARINGIMPAIRMENT, VISUALIMPAIRMENT, COGNITIVDISABILITY }
}
