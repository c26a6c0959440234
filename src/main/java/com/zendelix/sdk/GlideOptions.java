package com.zendelix.sdk;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options that {@link GlideRequests} keeps (Glide 4's generated options type).
 */
public final class GlideOptions extends RequestOptions {
}
