/*
 * Splits its width between two plain child views whose layout weights add up to 1, so the first
 * child's share equals the percentage and the second fills the rest. initView reads the percentage
 * and two colors from XML attributes, falls back to resource colors, and adds the two children in
 * order. The setters then reach the children by index 0 and 1, which relies on that order.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.geomobile.tourinfo.R;

import app.common.ResourceStyleables;

import app.compat.ContextColors;

/**
 * Simple percentage visualisation.
 */
public class PercentageView extends LinearLayout {

    public PercentageView(Context context) {
        super(context);

        initView(context, null);
    }

    public PercentageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    public final void initView(final Context context, final AttributeSet attrs) {
        // Without attributes the weight stays 0, so the first child gets no width and the second
        // takes all of it.
        float percentageWeight = 0;
        int colorOne = 0;
        int colorTwo = 0;

        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceStyleables.PercentageView);
            int percentage = attributes.getInt(2, 0);
            // Values above 100 are capped, e.g. 40 gives weights 0.4 and 0.6, and 150 gives 1.0
            // and 0.0.
            percentageWeight = (float) Math.min(percentage, 100) / 100;

            colorOne = attributes.getColor(0, 0);
            colorTwo = attributes.getColor(1, 0);

            attributes.recycle();
        }

        // A weight sum of 1 lets the two child weights map directly to fractions of the width.
        setWeightSum(1f);

        View viewOne = new View(context);
        LayoutParams viewOneLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, percentageWeight);

        // A color of 0 counts as unset, so a fully transparent value from XML falls back to the
        // resource color.
        if (colorOne != 0) {
            viewOne.setBackgroundColor(colorOne);
        } else {
            viewOne.setBackgroundColor(ContextColors.getColor(getContext(), R.color.percentage_color_one));
        }

        View viewTwo = new View(context);
        LayoutParams viewTwoLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1 - percentageWeight);

        if (colorTwo != 0) {
            viewTwo.setBackgroundColor(colorTwo);
        } else {
            viewTwo.setBackgroundColor(ContextColors.getColor(getContext(), R.color.percentage_color_two));
        }

        addView(viewOne, viewOneLayoutParams);
        addView(viewTwo, viewTwoLayoutParams);
    }

    /**
     * Takes a color resource id resolved through ContextColors, not the raw color value that the
     * XML attribute accepts.
     */
    public void setColorOne(int colorId) {
        getChildAt(0).setBackgroundColor(ContextColors.getColor(getContext(), colorId));
    }

    public void setColorTwo(int colorId) {
        getChildAt(1).setBackgroundColor(ContextColors.getColor(getContext(), colorId));
    }

    /**
     * Sets the percentage for this view.
     *
     * @param percentage value between 0 and 100
     */
    public void setPercentage(int percentage) {
        float weight = (float) Math.min(percentage, 100) / 100;

        View viewOne = getChildAt(0);
        View viewTwo = getChildAt(1);

        LayoutParams layoutParamsOne = (LayoutParams) viewOne.getLayoutParams();
        LayoutParams layoutParamsTwo = (LayoutParams) viewTwo.getLayoutParams();

        layoutParamsOne.weight = weight;
        layoutParamsTwo.weight = 1 - weight;

        // Reassigning the params makes the parent lay the children out again with the new weights.
        viewOne.setLayoutParams(layoutParamsOne);
        viewTwo.setLayoutParams(layoutParamsTwo);
    }
}
