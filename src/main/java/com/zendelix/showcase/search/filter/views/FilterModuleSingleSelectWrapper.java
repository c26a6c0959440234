/*
 * A filter row view that pairs a FilterSetting with a radio button, so that one choice can be made
 * across a group of FilterModules and across this row's own child row views. Checking this row
 * through setChecked clears every module in the group passed to setUiGroup. Multi-value modules
 * are cleared through the radio buttons inside their child views, and all others through
 * setChecked(false). selectRadio and toggleRadio act on a single child row: they clear this row's
 * own radio button, clear the sibling child radios, and then set the chosen one.
 */
package com.zendelix.showcase.search.filter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;
import com.zendelix.sdk.objects.filter.Parameter;

import de.geomobile.tourinfo.R;

import java.util.ArrayList;
import java.util.List;


public class FilterModuleSingleSelectWrapper extends LinearLayout implements FilterModule {

	public RadioButton radioButton;
	public FilterSetting filterSetting;
	public LinearLayout itemHeader;
	public View secondaryBox;
	public final List<View> childItems = new ArrayList<View>();
	/**
	 * A null group means setChecked affects only this row's radio button.
	 */
	public List<FilterModule> uiGroup = null;

	public FilterModuleSingleSelectWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		secondaryBox = findViewById(R.id.filter_module_secondary_box);

		radioButton = findViewById(R.id.filter_module_item_radio_button);
		radioButton.setActivated(false);
		itemHeader = findViewById(R.id.filter_module_item_header);
	}

	@Override
	public void addChildItem(View view) {
		childItems.add(view);
	}

	/**
	 * The changed argument is the new state for the radio button inside layout. This row's own
	 * radio is always cleared first, and because it passes false, the group loop is skipped. When
	 * changed is false, only the radio in layout is cleared and the siblings are left as they
	 * were. The layout must contain the radio id, but it does not have to be one of the registered
	 * children.
	 */
	public void selectRadio(Boolean changed, View layout) {
		setChecked(false);

		RadioButton childRadioButton = layout.findViewById(R.id.filter_module_item_radio_button);

		// when checking, uncheck all child items first
		if (changed) {
			if (childItems != null) {
				for (View child : childItems) {
					RadioButton cRadioButton = child.findViewById(R.id.filter_module_item_radio_button);
					cRadioButton.setChecked(false);
				}
			}
		}
		childRadioButton.setChecked(changed);

	}

	@Override
	public void toggle() {
		setChecked(!radioButton.isChecked());
	}

	/**
	 * A checked child row goes to selectRadio(false) and just becomes unchecked. An unchecked one
	 * goes to selectRadio(true) and ends as the only checked child.
	 */
	public void toggleRadio(View layout) {
		RadioButton childRadioButton = layout.findViewById(R.id.filter_module_item_radio_button);
		selectRadio(!childRadioButton.isChecked(), layout);
	}

	/**
	 * Passing false skips the group entirely. When true, each group module must have a
	 * FilterSetting with a non-null filter, and every multi-value child view must contain the
	 * radio id.
	 */
	@Override
	public void setChecked(Boolean changed) {
		// when checking, uncheck the other elements of the group
		if (changed) {
			if (uiGroup != null) {
				for (FilterModule uiElement : uiGroup) {
					if (uiElement.getFilterSetting()
							.getFilter()
							.getType() == Parameter.Type.MULTI_VALUE) {
						for (View child : uiElement.getMultiValueChildItems()) {
							RadioButton cRadioButton = child.findViewById(R.id.filter_module_item_radio_button);
							cRadioButton.setChecked(false);
						}
					} else {
						uiElement.setChecked(false);
					}
				}
			}
		}

		// This runs after the group has been cleared, so if the group includes this module, its
		// radio still ends with the requested value.
		radioButton.setChecked(changed);
	}

	public void setUiGroup(List<FilterModule> uiGroup) {
		this.uiGroup = uiGroup;
	}

	/**
	 * The radio button is hidden for slider UIs only if onFinishInflate has already found it. The
	 * setting is stored in every case.
	 */
	public void setFilterSetting(FilterSetting filterSetting) {
		this.filterSetting = filterSetting;
		if (filterSetting != null && radioButton != null && filterSetting.getUI() != null && (filterSetting.getUI()
				.getType() == FilterUI.Type.RANGE_SLIDER || filterSetting.getUI()
				.getType() == FilterUI.Type.VALUE_SLIDER)) {
			radioButton.setVisibility(GONE);
		}
	}

	@Override
	public FilterSetting getFilterSetting() {
		return filterSetting;
	}

	@Override
	public List<View> getMultiValueChildItems() {
		return childItems;
	}

	@Override
	public boolean getState() {
		return radioButton.isChecked();
	}

}
