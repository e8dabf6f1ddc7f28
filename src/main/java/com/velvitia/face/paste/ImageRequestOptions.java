package com.velvitia.face.paste;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.b_2;
import com.bumptech.glide.load.g_2;
import com.bumptech.glide.load.resource.bitmap.r_2;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Subclass of Glide's RequestOptions that re-declares the chainable methods with this class as the
 * return type. A chain started here therefore stays an ImageRequestOptions without casts at the
 * call site. Each override only delegates to super and casts. The cast holds while super returns
 * this object or a copy of the same class, and throws ClassCastException otherwise.
 */
public final class ImageRequestOptions extends RequestOptions implements Cloneable {
    // Shared instances, created on first use.
    private static ImageRequestOptions cachedDefaultOptions;
    private static ImageRequestOptions cachedCenterCropOptions;
    private static ImageRequestOptions cachedDontAnimateOptions;
    private static ImageRequestOptions cachedFitCenterOptions;
    private static ImageRequestOptions cachedNoTransformOptions;
    private static ImageRequestOptions cachedCircleCropOptions;

    /**
     * Factories that take arguments always start from a fresh instance, so the result can be
     * changed without affecting any other caller.
     */
    @NonNull
    @CheckResult
    public static ImageRequestOptions placeholderOf(int value) {
        return new ImageRequestOptions().v0(value);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions overrideOf(int width, int height) {
        return new ImageRequestOptions().w0(width, height);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions withTransformation(@NonNull Transformation<Bitmap> transformation) {
        return new ImageRequestOptions().P0(transformation);
    }

    /**
     * The first call builds the instance and every later call returns that same object. All
     * callers share it, so changing it in place would change it for all of them; treat it as
     * read-only.
     */
    @NonNull
    @CheckResult
    public static ImageRequestOptions dontAnimateOptions() {
        if (cachedDontAnimateOptions == null) {
            cachedDontAnimateOptions = new ImageRequestOptions().d().b();
        }
        return cachedDontAnimateOptions;
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions errorOf(@DrawableRes int resourceId) {
        return new ImageRequestOptions().x0(resourceId);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions centerCropOptions() {
        // Same first-call caching and sharing as dontAnimateOptions.
        if (cachedCenterCropOptions == null) {
            cachedCenterCropOptions = new ImageRequestOptions().e().b();
        }
        return cachedCenterCropOptions;
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions errorOf(@Nullable Drawable drawable) {
        return new ImageRequestOptions().A0(drawable);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions fitCenterOptions() {
        // Same first-call caching and sharing as dontAnimateOptions.
        if (cachedFitCenterOptions == null) {
            cachedFitCenterOptions = new ImageRequestOptions().k().b();
        }
        return cachedFitCenterOptions;
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions withPriority(@NonNull com.bumptech.glide.j_2 priority) {
        return new ImageRequestOptions().B0(priority);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions withOption(@NonNull g_2 option) {
        return new ImageRequestOptions().K0(option);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions decodeTypeOf(@NonNull Class<?> resourceClass) {
        return new ImageRequestOptions().o(resourceClass);
    }

    /**
     * The 0.0 to 1.0 range is checked by lint at call sites only; nothing here rejects other
     * values at run time.
     */
    @NonNull
    @CheckResult
    public static ImageRequestOptions sizeMultiplierOf(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return new ImageRequestOptions().L0(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions skipMemoryCacheOf(boolean skipMemoryCache) {
        return new ImageRequestOptions().M0(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions diskCacheStrategyOf(@NonNull com.bumptech.glide.load.engine.j_2 strategy) {
        return new ImageRequestOptions().q(strategy);
    }

    /**
     * Timeout must be zero or more; like the other range annotations this is a lint check, not a
     * run-time check.
     */
    @NonNull
    @CheckResult
    public static ImageRequestOptions timeoutOf(@IntRange(from = 0L) int timeout) {
        return new ImageRequestOptions().O0(timeout);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions downsampleOf(@NonNull r_2 strategy) {
        return new ImageRequestOptions().u(strategy);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions encodeFormatOf(@NonNull Bitmap.CompressFormat format) {
        return new ImageRequestOptions().v(format);
    }

    /**
     * Quality runs from 0 to 100 inclusive, for example 90; values outside the range are not
     * rejected here.
     */
    @NonNull
    @CheckResult
    public static ImageRequestOptions encodeQualityOf(@IntRange(from = 0L, to = 100L) int quality) {
        return new ImageRequestOptions().w(quality);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions withFallbackResource(@DrawableRes int resourceId) {
        return new ImageRequestOptions().x(resourceId);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions fallbackOf(@Nullable Drawable drawable) {
        return new ImageRequestOptions().y(drawable);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions defaultOptions() {
        // Same first-call caching and sharing as dontAnimateOptions.
        if (cachedDefaultOptions == null) {
            cachedDefaultOptions = new ImageRequestOptions().B().b();
        }
        return cachedDefaultOptions;
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions signatureOf(@NonNull b_2 key) {
        return new ImageRequestOptions().C(key);
    }

    /**
     * Time is given in microseconds, so a frame two seconds in is 2,000,000.
     */
    @NonNull
    @CheckResult
    public static ImageRequestOptions frameOf(@IntRange(from = 0L) long frameTimeMicros) {
        return new ImageRequestOptions().D(frameTimeMicros);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions circleCropOptions() {
        // Same first-call caching and sharing as dontAnimateOptions.
        if (cachedCircleCropOptions == null) {
            cachedCircleCropOptions = new ImageRequestOptions().r().b();
        }
        return cachedCircleCropOptions;
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions noTransformOptions() {
        // Same first-call caching and sharing as dontAnimateOptions.
        if (cachedNoTransformOptions == null) {
            cachedNoTransformOptions = new ImageRequestOptions().t().b();
        }
        return cachedNoTransformOptions;
    }

    /**
     * The type parameter ties the value to the option's type, so a mismatched value is rejected at
     * compile time.
     */
    @NonNull
    @CheckResult
    public static <T> ImageRequestOptions withOptionValue(@NonNull Option<T> option, @NonNull T value) {
        return new ImageRequestOptions().J0(option, value);
    }

    /**
     * From here on, overrides only narrow the return type; the behaviour is entirely that of
     * super.
     */
    @Override
    @NonNull
    @CheckResult
    public <Y> ImageRequestOptions u0(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        return (ImageRequestOptions) super.u0(resourceClass, transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions v0(int value) {
        return (ImageRequestOptions) super.v0(value);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions w0(int width, int height) {
        return (ImageRequestOptions) super.w0(width, height);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions a(@NonNull BaseRequestOptions<?> other) {
        return (ImageRequestOptions) super.a(other);
    }

    @Override
    @NonNull
    public ImageRequestOptions b() {
        return (ImageRequestOptions) super.b();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions d() {
        return (ImageRequestOptions) super.d();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions x0(@DrawableRes int resourceId) {
        return (ImageRequestOptions) super.x0(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions A0(@Nullable Drawable drawable) {
        return (ImageRequestOptions) super.A0(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions e() {
        return (ImageRequestOptions) super.e();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions k() {
        return (ImageRequestOptions) super.k();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions B0(@NonNull com.bumptech.glide.j_2 priority) {
        return (ImageRequestOptions) super.B0(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> ImageRequestOptions J0(@NonNull Option<Y> option, @NonNull Y value) {
        return (ImageRequestOptions) super.J0(option, value);
    }

    /**
     * Narrowed so copies can be chained without a cast. The cast assumes super.clone keeps the
     * runtime class.
     */
    @Override
    @CheckResult
    public ImageRequestOptions clone() {
        return (ImageRequestOptions) super.clone();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions K0(@NonNull g_2 option) {
        return (ImageRequestOptions) super.K0(option);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions o(@NonNull Class<?> resourceClass) {
        return (ImageRequestOptions) super.o(resourceClass);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions L0(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (ImageRequestOptions) super.L0(sizeMultiplier);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions p() {
        return (ImageRequestOptions) super.p();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions M0(boolean skipMemoryCache) {
        return (ImageRequestOptions) super.M0(skipMemoryCache);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions q(@NonNull com.bumptech.glide.load.engine.j_2 strategy) {
        return (ImageRequestOptions) super.q(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions N0(@Nullable Resources.Theme theme) {
        return (ImageRequestOptions) super.N0(theme);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions r() {
        return (ImageRequestOptions) super.r();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions O0(@IntRange(from = 0L) int timeout) {
        return (ImageRequestOptions) super.O0(timeout);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions t() {
        return (ImageRequestOptions) super.t();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions u(@NonNull r_2 strategy) {
        return (ImageRequestOptions) super.u(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions P0(@NonNull Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.P0(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> ImageRequestOptions T0(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        return (ImageRequestOptions) super.T0(resourceClass, transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions v(@NonNull Bitmap.CompressFormat format) {
        return (ImageRequestOptions) super.v(format);
    }

    @Override
    @SafeVarargs
    @NonNull
    @CheckResult
    public final ImageRequestOptions V0(@NonNull Transformation<Bitmap>... transformations) {
        return (ImageRequestOptions) super.V0(transformations);
    }

    @Override
    @Deprecated
    @SafeVarargs
    @NonNull
    @CheckResult
    public final ImageRequestOptions W0(@NonNull Transformation<Bitmap>... transformations) {
        return (ImageRequestOptions) super.W0(transformations);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions w(@IntRange(from = 0L, to = 100L) int quality) {
        return (ImageRequestOptions) super.w(quality);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions X0(boolean flag) {
        return (ImageRequestOptions) super.X0(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions Z0(boolean flag) {
        return (ImageRequestOptions) super.Z0(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions x(@DrawableRes int resourceId) {
        return (ImageRequestOptions) super.x(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions y(@Nullable Drawable drawable) {
        return (ImageRequestOptions) super.y(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions z(@DrawableRes int resourceId) {
        return (ImageRequestOptions) super.z(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions A(@Nullable Drawable drawable) {
        return (ImageRequestOptions) super.A(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions B() {
        return (ImageRequestOptions) super.B();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions C(@NonNull b_2 key) {
        return (ImageRequestOptions) super.C(key);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions D(@IntRange(from = 0L) long frameTimeMicros) {
        return (ImageRequestOptions) super.D(frameTimeMicros);
    }

    @Override
    @NonNull
    public ImageRequestOptions l0() {
        return (ImageRequestOptions) super.l0();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions m0(boolean flag) {
        return (ImageRequestOptions) super.m0(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions n0() {
        return (ImageRequestOptions) super.n0();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions o0() {
        return (ImageRequestOptions) super.o0();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions p0() {
        return (ImageRequestOptions) super.p0();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions q0() {
        return (ImageRequestOptions) super.q0();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions s0(@NonNull Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.s0(transformation);
    }
}
