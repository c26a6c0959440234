/*
 * Lists the upcoming dates of an event, one full-width selection button per entry of the event's
 * next-dates list, in list order. isApplicable restricts the fragment to objects of type EVENT.
 */
package ooi.detail;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zendelix.framework.views.SelectionButton;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import de.geomobile.tourinfo.R;

import app.util.DimensionUtils;

import app.compat.ContextColors;

public class EventDatesFragment extends OoiDetailFragment
{

	@NonNull
	public static EventDatesFragment newInstance(@NonNull Context context)
	{
		Bundle arguments = new Bundle();
		arguments.putInt("module_title", R.string.allDates);

		EventDatesFragment fragment = new EventDatesFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void handle(@NonNull Event event)
	{
		// An empty next-dates list adds no buttons.
		for (NextDate nextDate : event.getNextDates()) {
			addDateButton(nextDate.getText());
		}

	}

	public final void addDateButton(@NonNull String text)
	{
		SelectionButton selectionButton = new SelectionButton(getContext());
		selectionButton.applyStyle();
		// The 5 dp size is converted to pixels for the current display density before it is set.
		selectionButton.setTextSize(DimensionUtils.dpToPx(requireContext(), 5F));
		selectionButton.setText(text);
		// The divider color is resolved from a color resource through the context and wrapped in a
		// drawable.
		selectionButton.setDividerColor(new ColorDrawable(ContextColors.getColor(requireContext(), R.color.oa_gray_divider)));

		addViewToContainer(selectionButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public static boolean isApplicable(@NonNull OoiDetailed ooiDetailed)
	{
		// Only the type is checked, so an event whose next-dates list is empty still qualifies.
		return ooiDetailed.getType() == OoiType.EVENT;
	}

}
