/*
 * A preference row showing a title, a summary, an optional clickable icon, and a logo. The logo is
 * loaded either from a remote URL through Glide or from a drawable resource. The setters only
 * store values, and these take effect on the next bind. Each bind sets every view's visibility and
 * content, so a row view reused by the preference RecyclerView does not keep an earlier image or
 * listener.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.Target;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;

import androidx.preference.PreferenceViewHolder;
import de.geomobile.tourinfo.R;
import transitions.GlideTransitions;

public class ImagePreference extends Preference implements View.OnClickListener {

	public View.OnClickListener clickListener;
	/**
	 * Zero means no logo resource. Any non-zero resource id is shown when no imageUrl is set.
	 */
	public int logoResource = 0;
	public String imageUrl;
	public int iconResource;

	public ImagePreference(Context context) {
		super(context);
	}

	public ImagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		View view = holder.itemView;

		TextView title = view.findViewById(android.R.id.title);
		ImageView logo = view.findViewById(R.id.preference_logo);
		ImageView icon = view.findViewById(R.id.image_icon);
		TextView detail = view.findViewById(R.id.summary);

		// The layout must provide the title, summary, icon and logo views, since they are used
		// without null checks.
		title.setText(getTitle());
		detail.setText(getSummary());
		// Only a non-zero icon resource gets a click listener. Clearing the image and the listener
		// in the else branch keeps recycled views from showing or reacting with stale state.
		if (iconResource != 0) {
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(iconResource);
			icon.setOnClickListener(this);
		} else {
			icon.setVisibility(View.GONE);
			icon.setImageBitmap(null);
			icon.setOnClickListener(null);
		}

		// A URL takes priority, so if both imageUrl and logoResource are set, only the remote
		// image is loaded.
		if (imageUrl != null) {
			logo.setVisibility(View.VISIBLE);
			// The requested width comes from the organization_logo_image_size dimension in pixels.
			OAImage oaImage = OAImage.builder(imageUrl)
					.alpha(true)
					.maintainAspectWidth(getContext().getResources()
							.getDimensionPixelSize(R.dimen.organization_logo_image_size))
					.build();

			// PREFER_ARGB_8888 keeps full color and alpha. SIZE_ORIGINAL tells Glide not to scale
			// the image down to the view's measured size.
			OAGlide.with(getContext())
					.load(oaImage)
					.priority(Priority.LOW)
					.format(DecodeFormat.PREFER_ARGB_8888)
					.override(Target.SIZE_ORIGINAL)
					.transition(GlideTransitions.defaultTransition())
					.into(logo);
		} else if (logoResource != 0) {
			logo.setVisibility(View.VISIBLE);
			logo.setImageResource(logoResource);
		} else {
			logo.setVisibility(View.GONE);
			logo.setImageBitmap(null);
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks can come only from the icon, which is wired only when iconResource is non-zero.
		if (clickListener != null) {
			this.clickListener.onClick(v);
		}
	}

	public void setClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public void setIconResource(int resource) {
		this.iconResource = resource;
	}

	public void setImageUrl(String url) {
		this.imageUrl = url;
	}

	public void setLogoResource(int resource) {
		this.logoResource = resource;
	}
}
