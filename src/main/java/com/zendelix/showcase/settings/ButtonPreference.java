/*
 * Binding points the layout's button, if there is one, back to this preference. The preference
 * then forwards each click to whatever listener is stored at the moment of the click. Because of
 * this, setClickListener may be called before or after binding.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;

import androidx.preference.PreferenceViewHolder;

import de.geomobile.tourinfo.R;

/**
 * Preference whose layout may hold a button. The button's text is set from getTitle(), and its clicks go
 * to the listener given to setClickListener.
 */
public class ButtonPreference extends Preference implements View.OnClickListener {

	public View.OnClickListener clickListener;

	public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonPreference(Context context) {
		super(context);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		View view = holder.itemView;
		Button button = view.findViewById(R.id.preference_button);
		// A layout without this button id binds as a plain preference, with no click forwarding.
		if (button != null) {
			button.setText(getTitle());
			button.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// When no listener has been set, the click is dropped.
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}

	public void setClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

}
