/*
 * Adapts a LiveData Observer to the static DetailsFragment.onSnippetsChanged. It keeps the root
 * view, the buttons, the presenter and both layouts from construction, then forwards each emitted
 * value cast to a List, together with those stored references.
 */
package ooi.detail;

import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.Observer;

import com.zendelix.showcase.framework.views.ButtonWithCenteredIcon;
import com.zendelix.showcase.framework.views.StandardButton;

import java.util.List;

public final class SnippetsObserver implements Observer
{

	public final View rootView;

	public final StandardButton actionButton;

	public final DetailsFragment presenter;

	public final LinearLayout contentLayout;

	public final LinearLayout footerLayout;

	public final ButtonWithCenteredIcon iconButton;

	public SnippetsObserver(View rootView, StandardButton standardButton, DetailsFragment presenter,
		LinearLayout contentLayout, LinearLayout footerLayout, ButtonWithCenteredIcon iconButton)
	{
		this.rootView = rootView;
		// The constructor's standardButton parameter is stored under the field name actionButton.
		this.actionButton = standardButton;
		this.presenter = presenter;
		this.contentLayout = contentLayout;
		this.footerLayout = footerLayout;
		this.iconButton = iconButton;
	}

	@Override
	public final void onChanged(Object value)
	{
		// Passes the emitted value as a raw List with no null check, so null arrives unchanged.
		DetailsFragment.onSnippetsChanged(this.rootView, this.actionButton, this.presenter, this.contentLayout,
			this.footerLayout, this.iconButton, (List) value);
	}
}
