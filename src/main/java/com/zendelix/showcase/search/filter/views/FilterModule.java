package com.zendelix.showcase.search.filter.views;

import android.view.View;

import com.zendelix.sdk.objects.filter.FilterSetting;

import java.util.List;

/**
 * A row of the filter panel for one filter setting: checked or not, with the rows of its values.
 */
public interface FilterModule {

    FilterSetting getFilterSetting();

    List<View> getMultiValueChildItems();

    boolean getState();

    void addChildItem(View view);

    void setChecked(Boolean checked);

    void toggle();
}
