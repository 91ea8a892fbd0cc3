/*
 * Static view and device helpers. loadImage fills an ImageView through Glide and uses a badge
 * drawn from a title as placeholder, error image and empty-URL fallback. buildDeviceInfo gathers
 * build and screen data into a JSONObject. Its checked exceptions pass through the private rethrow
 * helper unchanged.
 */
package app.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import org.json.JSONObject;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import app.dialog.BrandBadgeDrawable;

import com.bumptech.glide.request.BaseRequestOptions;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import com.bumptech.glide.util.Util;

import com.bumptech.glide.request.target.ImageViewTargetFactory;
import com.bumptech.glide.request.target.ViewTarget;

public final class ViewUtilsKt {
    public static final void loadImage(ImageView view, String url, String title) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(title, "title");
        // One badge instance serves as placeholder, error image and empty-URL image.
        BrandBadgeDrawable badge = new BrandBadgeDrawable(title);
        // With no URL, any pending Glide request on the view is cleared first, so an older load
        // cannot finish later and overwrite the badge.
        if (url.length() == 0) {
            RequestManager manager = Glide.with(view);
            Objects.requireNonNull(manager);
            manager.clear(view);
            view.setImageDrawable(badge);
            return;
        }
        RequestManager manager = Glide.with(view);
        Objects.requireNonNull(manager);
        BaseRequestOptions options = (RequestBuilder) ((RequestBuilder) manager.asDrawable().load(url).placeholder(badge)).error(badge);
        Objects.requireNonNull(options);
        // Every URL load is center-cropped, whatever scale type the view declares.
        RequestBuilder cropped = (RequestBuilder) options.transform(new CenterCrop());
        TransitionOptions transitionOptions = new DrawableTransitionOptions();
        // Crossfade of 200 ms from the placeholder to the loaded image.
        transitionOptions.transition(new DrawableCrossFadeFactory.Builder(200).build());
        RequestBuilder builder = cropped.transition(transitionOptions);
        Objects.requireNonNull(builder);
        // Throws when called off the main thread, so loadImage must run on the UI thread.
        Util.assertMainThread();
        BaseRequestOptions requestOptions = builder;
        // Unless a transformation is already set, pick one from the view's scale type
        if (!builder.isTransformationSet() && builder.isTransformationAllowed() && view.getScaleType() != null) {
            switch (view.getScaleType()) {
                case CENTER_CROP:
                    // The builder is cloned before each optional transform, so the shared builder
                    // is left as it was. FIT_XY below maps to center-inside like CENTER_INSIDE,
                    // and any other scale type keeps the builder unchanged.
                    requestOptions = builder.clone().optionalCenterCrop();
                    break;
                case CENTER_INSIDE:
                    requestOptions = builder.clone().optionalCenterInside();
                    break;
                case FIT_CENTER:
                case FIT_START:
                case FIT_END:
                    requestOptions = builder.clone().optionalFitCenter();
                    break;
                case FIT_XY:
                    requestOptions = builder.clone().optionalCenterInside();
                    break;
                default:
                    break;
            }
        }
        // The builder here transcodes to Drawable, so the factory gives a drawable target.
        ViewTarget imageTarget = new ImageViewTargetFactory().buildTarget(view, Drawable.class);
        ((RequestBuilder) requestOptions).into(imageTarget);
    }

    public static final JSONObject buildDeviceInfo(Context context, String deviceId) {
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The longer side always comes first, so a 1080 by 1920 portrait screen and its
            // landscape form both give "1920x1080".
            int max = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            int min = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
            JSONObject put = new JSONObject().put("device_id", deviceId);
            String str = Build.BRAND;
            // A null Build string is stored as "" so every key is present.
            JSONObject put2 = put.put("brand", str == null ? "" : str);
            String MODEL = Build.MODEL;
            JSONObject put3 = put2.put("model", MODEL == null ? "" : MODEL).put("sdk_int", Build.VERSION.SDK_INT);
            String str2 = Build.VERSION.RELEASE;
            // Version code, version name and channel are fixed literals, not read from the package
            // at runtime.
            JSONObject put4 = put3.put("android_version", str2 != null ? str2 : "").put("app_version_code", 3).put("app_version_name", "1.1.0").put("screen", max + "x" + min).put("channel", "release");
            Intrinsics.checkNotNullExpressionValue(put4, "JSONObject()\n           \u2026, BuildConfig.BUILD_TYPE)");
            return put4;
        } catch (Throwable thrown) {
            // JSONObject.put can throw the checked JSONException; it is rethrown unwrapped rather
            // than wrapped or caught.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
