/*
 * Static facade over Glide. Most methods delegate one to one, and the with() overloads cast the
 * RequestManager to GlideRequests. The casts succeed only when Glide's request manager factory
 * produces GlideRequests instances.
 */
package com.zendelix.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.RestrictTo;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

/**
 * Static access to {@link Glide} that returns {@link GlideRequests}.
 *
 * @see Glide
 */
@SuppressWarnings("deprecation")
public final class OAGlide {

    /**
     * No instances; all members are static.
     */
    private OAGlide() {
    }

    @SuppressLint("VisibleForTests")
    public static void enableHardwareBitmaps() {
        Glide.enableHardwareBitmaps();
    }

    public static Glide get(Context context) {
        return Glide.get(context);
    }

    /**
     * Clears out the global Glide instance.
     *
     * @see #init(Glide)
     * @see #init(Context, GlideBuilder)
     */
    @SuppressLint("VisibleForTests")
    public static void tearDown() {
        // Clears the global Glide instance, so the next access builds a fresh one.
        Glide.tearDown();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Deprecated
    @SuppressLint("VisibleForTests")
    public static void init(Glide glide) {
        Glide.init(glide);
    }

    @SuppressLint("VisibleForTests")
    public static void init(Context context, GlideBuilder builder) {
        // Sets up the global Glide instance from a custom GlideBuilder.
        Glide.init(context, builder);
    }

    public static File getPhotoCacheDir(Context context) {
        return Glide.getPhotoCacheDir(context);
    }

    public static File getPhotoCacheDir(Context context, String cacheName) {
        // Same as the single-argument version, but with a caller-chosen cache folder name.
        return Glide.getPhotoCacheDir(context, cacheName);
    }

    public static GlideRequests with(Context context) {
        // The request lifetime follows the given context, fragment or view, as Glide.with does for
        // each overload.
        return (GlideRequests) Glide.with(context);
    }

    @Deprecated
    public static GlideRequests with(Activity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    public static GlideRequests with(FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

    @Deprecated
    public static GlideRequests with(android.app.Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

    public static GlideRequests with(View view) {
        return (GlideRequests) Glide.with(view);
    }
}
