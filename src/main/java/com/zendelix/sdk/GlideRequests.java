/*
 * A Glide RequestManager whose methods return GlideRequest and GlideRequests instead of the base
 * types, so call chains keep the typed API. as() builds each GlideRequest directly. The other
 * builders delegate to the base class, which creates its requests through as() and returns this
 * manager, which is why their casts hold. setRequestOptions ensures the stored options are always
 * a GlideOptions.
 */
package com.zendelix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public class GlideRequests extends com.bumptech.glide.RequestManager {

  public GlideRequests(@NonNull Glide glide, @NonNull com.bumptech.glide.manager.Lifecycle lifecycle,
      @NonNull com.bumptech.glide.manager.RequestManagerTreeNode treeNode,
      @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  public void setRequestOptions(@NonNull RequestOptions toSet) {
    // Plain RequestOptions are copied into a new GlideOptions, so the manager never stores the
    // base type.
    if (!(toSet instanceof GlideOptions)) {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    } else {
      super.setRequestOptions(toSet);
    }
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
    // The cast holds because the base method returns this manager.
    return (GlideRequests) super.addDefaultRequestListener(requestListener);
  }

  @NonNull
  @Override
  public synchronized GlideRequests applyDefaultRequestOptions(
      @NonNull RequestOptions requestOptions) {
    // Merges the given options into the defaults, whereas setDefaultRequestOptions below replaces
    // them.
    return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
  }

  @NonNull
  @CheckResult
  @Override
  public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
    // The typed request is bound to this manager's glide instance and context.
    return new GlideRequest<>(glide, this, resourceClass, context);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Bitmap> asBitmap() {
    // Like the asDrawable, asFile and asGif variants below, this returns the base request cast to
    // GlideRequest of the matching resource type.
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<java.io.File> asFile() {
    return (GlideRequest<java.io.File>) super.asFile();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<java.io.File> download(Object model) {
    // Produces a File request for the model, unlike downloadOnly, which starts a File request with
    // no model yet.
    return (GlideRequest<java.io.File>) super.download(model);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<java.io.File> downloadOnly() {
    return (GlideRequest<java.io.File>) super.downloadOnly();
  }

  @Override
  public synchronized GlideRequests setDefaultRequestOptions(
      @NonNull RequestOptions requestOptions) {
    // Replaces the default options; the cast again relies on the base method returning this
    // manager.
    return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(Bitmap bitmap) {
    // Each load overload builds a Drawable request through the base class and casts it to
    // GlideRequest.
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(Integer integer) {
    return (GlideRequest<Drawable>) super.load(integer);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(Object model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @NonNull
  @CheckResult
  @Override
  public GlideRequest<Drawable> load(String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @NonNull
  @CheckResult
  @Override
  @Deprecated
  public GlideRequest<Drawable> load(URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  @SuppressWarnings({"unchecked", "CheckResult"})
  @NonNull
  @Override
  public GlideRequest<Drawable> load(byte[] model) {
    // Byte-array models are loaded as Drawables like the other overloads.
    return (GlideRequest<Drawable>) super.load(model);
  }
}
