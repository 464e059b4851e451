package com.zalmelix.hitec_for_teachers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's Glide API. Glide hands out GlideRequests because
 * com.bumptech.glide.GeneratedAppGlideModuleImpl gives it their factory.
 */
public final class GlideApp {

    private GlideApp() {
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
