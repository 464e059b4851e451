package com.zalmelix.hitec_for_teachers;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options that GlideRequests.setRequestOptions keeps.
 */
public final class GlideOptions extends RequestOptions {
}
