/*
 * A filter row view that pairs a FilterSetting with a checkbox and holds a list of child row views
 * that other code registers. The checkbox and header views are looked up in onFinishInflate, so
 * every checkbox method depends on inflation having finished first. Checked state is kept only in
 * the checkbox: toggle, setCheckbox and setChecked write it, while getCheckbox and getState both
 * read it.
 */
package com.zendelix.showcase.search.filter.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.filter.FilterUI;

import de.geomobile.tourinfo.R;

import java.util.ArrayList;
import java.util.List;


public class FilterModuleMultiSelectWrapper extends LinearLayout implements FilterModule {

	public CheckBox checkbox;
	public FilterSetting filterSetting;
	public LinearLayout itemHeader;
	public View secondaryBox;
	/**
	 * getMultiValueChildItems returns this same list rather than a copy, so callers see every
	 * later addChildItem and can change it directly.
	 */
	public final List<View> childItems = new ArrayList<View>();

	public FilterModuleMultiSelectWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// The lookups must run here, after the XML children exist; run from the constructor,
		// findViewById would still return null.
		itemHeader = findViewById(R.id.filter_module_item_header);
		secondaryBox = findViewById(R.id.filter_module_secondary_box);
		checkbox = findViewById(R.id.filter_module_item_checkbox);
	}

	public void setFilterSetting(FilterSetting filterSetting) {
		// The setting is stored even when null. The checkbox is hidden only if onFinishInflate has
		// already found it, so a call made before inflation leaves it visible. Nothing here shows
		// it again if a slider setting is later replaced by another type.
		this.filterSetting = filterSetting;
		// slider filters don't show the checkbox
		if (filterSetting != null && checkbox != null && filterSetting.getUI() != null && (filterSetting.getUI().getType() == FilterUI.Type.RANGE_SLIDER || filterSetting.getUI()
				.getType() == FilterUI.Type.VALUE_SLIDER)) {
			checkbox.setVisibility(GONE);
		}
	}

	@Override
	public void addChildItem(View view) {
		childItems.add(view);
	}

	@Override
	public void toggle() {
		// The current checkbox state is read and its inverse written, so a checked box becomes
		// unchecked and an unchecked one becomes checked.
		setCheckbox(!getCheckbox());
	}

	public final void init(Context context) {
	}

	public boolean getCheckbox() {
		return checkbox.isChecked();
	}

	public void setCheckbox(boolean boolCheck) {
		checkbox.setChecked(boolCheck);
	}

	@Override
	public void setChecked(Boolean checked) {
		checkbox.setChecked(checked);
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
		return checkbox.isChecked();
	}

}
