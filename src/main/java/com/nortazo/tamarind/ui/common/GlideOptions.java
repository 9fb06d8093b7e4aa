package com.nortazo.tamarind.ui.common;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type GlideRequests stores. Glide's annotation processor would add typed option
 * shortcuts here; nothing calls them.
 */
public final class GlideOptions extends RequestOptions {
}
