/*
 * Renders the ski passes of a ski resort. Each pass gets a title, then a price table whose header
 * row is followed by one row per ticket price. A divider follows, then optional info buttons for
 * free children, included slope length and included lifts. A second divider is added only when at
 * least one info button was added. Everything is appended to the container in this order, pass
 * after pass.
 */
package ooi.detail;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zendelix.framework.views.SelectionButton;
import com.zendelix.sdk.objects.ooi.SkiPass;
import com.zendelix.sdk.objects.ooi.TicketPriceInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;

import de.geomobile.tourinfo.R;

import java.util.List;

import app.format2.DistanceFormatter;
import app.format2.FormatterFactory;

import app.log.ViewHelpers;

import app.extensions.ViewUtils;

import app.util.DimensionUtils;

import app.compat.ContextColors;

public class SkiPassFragment extends OoiDetailFragment
{

	@NonNull
	public static SkiPassFragment newInstance(@NonNull Context context)
	{
		Bundle arguments = new Bundle();
		arguments.putInt("module_title_id", R.string.skipasses);

		SkiPassFragment fragment = new SkiPassFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void handle(@NonNull SkiResort skiResort)
	{
		List<SkiPass> skiPassList = skiResort.getSkiPasses();

		// A null pass list adds nothing. An empty list adds nothing either, because the loop never
		// runs.
		if (skiPassList == null) {
			return;
		}

		// The 16 dp padding is converted to pixels once and reused for every pass title.
		int padding = DimensionUtils.dpToPx(requireContext(), 16F);

		for (SkiPass skiPass : skiPassList) {

			TextView titleView = new TextView(getContext());
			titleView.setText(skiPass.getTitle());
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F);
			titleView.setPadding(padding, padding, padding, padding);

			ViewUtils.styleAsTitle(titleView);

			addViewToContainer(titleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			TableLayout tableLayout = new TableLayout(getContext());
			// Stretching all columns spreads the three columns across the full table width.
			tableLayout.setStretchAllColumns(true);
			tableLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// The header row uses the column labels with a gray background and highlighted set to
			// true, so all three cells get title styling.
			addPriceRow(tableLayout,
				getString(R.string.skipasses),
				getString(R.string.adults),
				getString(R.string.kids),
				R.color.oa_gray_e7,
				true);

			List<TicketPriceInfo> ticketPriceList = skiPass.getTicketPriceInfo();

			// A background id of 0 means the price rows get no background.
			for (TicketPriceInfo priceInfo : ticketPriceList) {
				addPriceRow(tableLayout, priceInfo.getTitle(), priceInfo.getAdultPriceText(), priceInfo.getChildPriceText(), 0, false);
			}

			addViewToContainer(tableLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			// This divider is always added after the table, even when the pass has no info
			// buttons.
			ViewHelpers.addDivider(requireContext(), getContainer());

			if (skiPass.getChildFreeUntil() != null) {
				addInfoButton(getString(R.string.kids_free_of_charge), skiPass.getChildFreeUntil());
			}

			// The slope length is shown only when it is positive, formatted as a long distance.
			if (skiPass.getSlopeLength() > 0) {
				DistanceFormatter distanceFormatter = FormatterFactory.fromContext(requireView().getContext()).createDistanceFormatter();
				addInfoButton(getString(R.string.skiruns_inclusive),
					distanceFormatter.formatLongDistance(skiPass.getSlopeLength()));
			}

			if (skiPass.getLiftCount() > 0) {
				addInfoButton(getString(R.string.lifts_inclusive), Integer.toString(skiPass.getLiftCount()));
			}

			// Repeats the three conditions above, so the closing divider appears only when at
			// least one info button was added. For example, with no free-child value, a slope
			// length of 0 and 3 lifts, one button is added and then this divider.
			if (skiPass.getChildFreeUntil() != null || skiPass.getSlopeLength() > 0 || skiPass.getLiftCount() > 0) {
				ViewHelpers.addDivider(requireContext(), getContainer());
			}

		}

	}

	/**
	 * Adds a three-cell row: title, adult value, child value. A backgroundId of 0 skips the
	 * background, and highlighted gives all three cells title styling after they are built.
	 */
	public final void addPriceRow(@NonNull final TableLayout tableLayout, String title, String adult, String kids, int backgroundId, boolean highlighted)
	{
		TableRow.LayoutParams tableRowLayoutParams;
		TableRow tableRow = new TableRow(getContext());

		int padding = DimensionUtils.dpToPx(requireContext(), 7F);

		if (backgroundId != 0) {
			tableRow.setBackgroundResource(backgroundId);
		}

		tableRow.setGravity(Gravity.CENTER);
		// Every row gets the fixed height from a dimension resource.
		tableRow.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, requireContext().getResources().getDimensionPixelSize(R.dimen.skipass_cell_height)));

		// A zero width combined with the table's stretch-all setting gives the three cells equal
		// shares of the row. One params object is shared by all three cells.
		tableRowLayoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView textView = new TextView(getContext());
		textView.setText(title);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setGravity(Gravity.CENTER);
		textView.setLayoutParams(tableRowLayoutParams);
		textView.setPadding(padding, 0, padding, 0);
		// Each cell keeps a minimum height of 46 dp, converted to pixels.
		textView.setMinHeight(DimensionUtils.dpToPx(requireContext(), 46F));
		tableRow.addView(textView);

		TextView adultView = new TextView(getContext());
		adultView.setText(adult);
		adultView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		adultView.setGravity(Gravity.CENTER);
		adultView.setLayoutParams(tableRowLayoutParams);
		adultView.setPadding(padding, 0, padding, 0);
		adultView.setMinHeight(DimensionUtils.dpToPx(requireContext(), 46F));
		tableRow.addView(adultView);

		TextView kidsView = new TextView(getContext());
		kidsView.setText(kids);
		kidsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		kidsView.setGravity(Gravity.CENTER);
		kidsView.setLayoutParams(tableRowLayoutParams);
		kidsView.setPadding(padding, 0, padding, 0);
		kidsView.setMinHeight(DimensionUtils.dpToPx(requireContext(), 46F));
		tableRow.addView(kidsView);

		if (highlighted) {
			ViewUtils.styleAsTitle(textView);
			ViewUtils.styleAsTitle(adultView);
			ViewUtils.styleAsTitle(kidsView);
		}

		tableLayout.addView(tableRow);
	}

	public void addInfoButton(String text, String value)
	{
		final SelectionButton selectionButton;
		boolean info = true;

		// The constructor is passed true for its third argument, which is what sets this button
		// apart from the date buttons.
		selectionButton = new SelectionButton(getContext(), null, info);
		selectionButton.setText(text);
		selectionButton.setTextSize(16);
		selectionButton.setValueText(value);
		// A transparent divider color keeps these info rows visually unseparated.
		selectionButton.setDividerColor(new ColorDrawable(ContextColors.getColor(requireContext(), R.color.oa_transparent)));
		selectionButton.applyStyle();


		addViewToContainer(selectionButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public static boolean isApplicable(@NonNull OoiDetailed ooiDetailed)
	{
		// Only the type is checked, so a resort with no ski passes still qualifies and simply
		// renders nothing.
		return ooiDetailed.getType() == OoiType.SKIRESORT;
	}
}
