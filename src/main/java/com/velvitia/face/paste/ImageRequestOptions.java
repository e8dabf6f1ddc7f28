/*
 * Typed wrapper around Glide's RequestOptions, so chained calls keep returning this class instead
 * of the base type. Most static factory methods return a fresh options object with one setting
 * applied, so each caller gets its own copy to change. The six no-argument factories instead build
 * their object once, switch on autoClone and hand that same instance to every caller. Each
 * instance override calls the Glide implementation and casts the result back; the cast relies on
 * the parent returning this object or a clone of it, and a clone keeps the runtime class.
 */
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
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class ImageRequestOptions extends RequestOptions implements Cloneable {
    // Shared instances, created on first use.
    private static ImageRequestOptions cachedFitCenterOptions;
    /**
     * Once set, a cached field is never replaced; a change made through a shared instance yields a
     * copy, so no caller can alter what the next caller receives.
     */
    private static ImageRequestOptions cachedCenterInsideOptions;
    private static ImageRequestOptions cachedCenterCropOptions;
    private static ImageRequestOptions cachedCircleCropOptions;
    private static ImageRequestOptions cachedNoTransformOptions;
    private static ImageRequestOptions cachedDontAnimateOptions;

    @NonNull
    @CheckResult
    public static ImageRequestOptions overrideOf(int size) {
        // override(size) sets width and height to the same value, so overrideOf(200) asks for a
        // 200x200 pixel target.
        return new ImageRequestOptions().override(size);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions overrideOf(int width, int height) {
        // Fixed target size in pixels, used instead of the measured size of the view.
        return new ImageRequestOptions().override(width, height);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions withTransformation(@NonNull Transformation<Bitmap> transformation) {
        // A required transform: Glide fails the load when it cannot apply it to the decoded type,
        // unlike optionalTransform, which skips such types.
        return new ImageRequestOptions().transform(transformation);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions centerCropOptions() {
        // The null check is the only guard, so the first call builds the instance and later calls
        // share it.
        if (cachedCenterCropOptions == null) {
            // autoClone locks these options, so any later setter returns a modified copy and
            // leaves this shared instance as it is.
            cachedCenterCropOptions = new ImageRequestOptions().centerCrop().autoClone();
        }
        return cachedCenterCropOptions;
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions placeholderOf(@DrawableRes int resourceId) {
        // A new object on each call, so the caller may change it without affecting anyone else.
        return new ImageRequestOptions().placeholder(resourceId);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions centerInsideOptions() {
        // Same first-call caching and sharing as centerCropOptions.
        if (cachedCenterInsideOptions == null) {
            cachedCenterInsideOptions = new ImageRequestOptions().centerInside().autoClone();
        }
        return cachedCenterInsideOptions;
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions placeholderOf(@Nullable Drawable drawable) {
        // Drawable variant of placeholderOf; a null drawable is allowed.
        return new ImageRequestOptions().placeholder(drawable);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions circleCropOptions() {
        // Same first-call caching and sharing as centerCropOptions.
        if (cachedCircleCropOptions == null) {
            cachedCircleCropOptions = new ImageRequestOptions().circleCrop().autoClone();
        }
        return cachedCircleCropOptions;
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions withPriority(@NonNull com.bumptech.glide.Priority priority) {
        // Priority decides the order of this request relative to others waiting in Glide's queue.
        return new ImageRequestOptions().priority(priority);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions signatureOf(@NonNull Key signature) {
        // The signature key becomes part of the cache key, so a new signature makes Glide treat
        // the image as new and skip older cached copies.
        return new ImageRequestOptions().signature(signature);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions decodeTypeOf(@NonNull Class<?> resourceClass) {
        // Sets the resource class the load decodes into, such as Bitmap or GifDrawable.
        return new ImageRequestOptions().decode(resourceClass);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions sizeMultiplierOf(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // Scales the target size: 0.5 on a 400x300 target loads at 200x150. Glide rejects values
        // outside 0 to 1 with IllegalArgumentException.
        return new ImageRequestOptions().sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions skipMemoryCacheOf(boolean skipMemoryCache) {
        // true makes the load bypass the memory cache; diskCacheStrategyOf controls the disk cache
        // separately.
        return new ImageRequestOptions().skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions diskCacheStrategyOf(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return new ImageRequestOptions().diskCacheStrategy(strategy);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions timeoutOf(@IntRange(from = 0L) int timeout) {
        // Timeout in milliseconds for fetches that honour it, such as network loads; must not be
        // negative.
        return new ImageRequestOptions().timeout(timeout);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions downsampleOf(@NonNull DownsampleStrategy strategy) {
        // Controls how the source is scaled down while decoding, relative to the target size.
        return new ImageRequestOptions().downsample(strategy);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions encodeFormatOf(@NonNull Bitmap.CompressFormat format) {
        // Format used when Glide encodes bitmaps it writes to the disk cache.
        return new ImageRequestOptions().encodeFormat(format);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions encodeQualityOf(@IntRange(from = 0L, to = 100L) int quality) {
        // Compression quality from 0 to 100 for that encoding; lossless formats such as PNG ignore
        // it.
        return new ImageRequestOptions().encodeQuality(quality);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions errorOf(@DrawableRes int resourceId) {
        // The error drawable is shown when the load fails.
        return new ImageRequestOptions().error(resourceId);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions errorOf(@Nullable Drawable drawable) {
        return new ImageRequestOptions().error(drawable);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions fitCenterOptions() {
        // Same first-call caching and sharing as centerCropOptions.
        if (cachedFitCenterOptions == null) {
            cachedFitCenterOptions = new ImageRequestOptions().fitCenter().autoClone();
        }
        return cachedFitCenterOptions;
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions formatOf(@NonNull DecodeFormat format) {
        // Preferred bitmap config for decoding; RGB_565 uses 2 bytes per pixel against 4 for
        // ARGB_8888, so a 1000x1000 image drops from about 4 MB to 2 MB.
        return new ImageRequestOptions().format(format);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions frameOf(@IntRange(from = 0L) long frameTimeMicros) {
        // Time in microseconds of the video frame to extract, so 2000000 picks the frame at two
        // seconds.
        return new ImageRequestOptions().frame(frameTimeMicros);
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions dontAnimateOptions() {
        // Same first-call caching and sharing as centerCropOptions.
        if (cachedDontAnimateOptions == null) {
            // dontAnimate sets Glide's option that disables GIF animation, so animated images load
            // as still frames.
            cachedDontAnimateOptions = new ImageRequestOptions().dontAnimate().autoClone();
        }
        return cachedDontAnimateOptions;
    }

    @NonNull
    @CheckResult
    public static ImageRequestOptions noTransformOptions() {
        // Same first-call caching and sharing as centerCropOptions.
        if (cachedNoTransformOptions == null) {
            // dontTransform removes every transformation, including any default crop, so the image
            // is shown as decoded.
            cachedNoTransformOptions = new ImageRequestOptions().dontTransform().autoClone();
        }
        return cachedNoTransformOptions;
    }

    @NonNull
    @CheckResult
    public static <T> ImageRequestOptions withOptionValue(@NonNull Option<T> option, @NonNull T value) {
        // Stores any Glide option; setting the same option twice keeps the last value.
        return new ImageRequestOptions().set(option, value);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> ImageRequestOptions optionalTransform(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        // Registers the transformation for resourceClass only, and skips resource types it does
        // not cover instead of failing.
        return (ImageRequestOptions) super.optionalTransform(resourceClass, transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions override(int value) {
        return (ImageRequestOptions) super.override(value);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions override(int width, int height) {
        return (ImageRequestOptions) super.override(width, height);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions apply(@NonNull BaseRequestOptions<?> other) {
        // Copies the options that are set in other onto this object; values from other replace the
        // ones already here.
        return (ImageRequestOptions) super.apply(other);
    }

    @Override
    @NonNull
    public ImageRequestOptions autoClone() {
        // Locks the options and enables auto-cloning, then returns this same object, which is what
        // lets the cached factories keep it.
        return (ImageRequestOptions) super.autoClone();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions centerCrop() {
        // centerCrop scales the image to fill the target and crops the excess; fitCenter scales it
        // to fit inside; centerInside only ever scales down.
        return (ImageRequestOptions) super.centerCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions placeholder(@DrawableRes int resourceId) {
        return (ImageRequestOptions) super.placeholder(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions placeholder(@Nullable Drawable drawable) {
        return (ImageRequestOptions) super.placeholder(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions centerInside() {
        return (ImageRequestOptions) super.centerInside();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions circleCrop() {
        // circleCrop center-crops and then masks the image to a circle.
        return (ImageRequestOptions) super.circleCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions priority(@NonNull com.bumptech.glide.Priority priority) {
        return (ImageRequestOptions) super.priority(priority);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> ImageRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
        // On a locked instance without autoClone, this and every other setter throw
        // IllegalStateException.
        return (ImageRequestOptions) super.set(option, value);
    }

    @Override
    @CheckResult
    public ImageRequestOptions clone() {
        // Returns an unlocked copy with its own option and transformation maps, so edits to the
        // copy leave this object unchanged.
        return (ImageRequestOptions) super.clone();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions signature(@NonNull Key signature) {
        return (ImageRequestOptions) super.signature(signature);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions decode(@NonNull Class<?> resourceClass) {
        return (ImageRequestOptions) super.decode(resourceClass);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (ImageRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions disallowHardwareConfig() {
        // Keeps bitmaps out of hardware config, which is needed when pixels must be read on the
        // CPU.
        return (ImageRequestOptions) super.disallowHardwareConfig();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (ImageRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        // Chooses which data, the original source or the transformed result, is written to and
        // read from the disk cache.
        return (ImageRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions theme(@Nullable Resources.Theme theme) {
        // Theme used when placeholder, error and fallback resources are resolved.
        return (ImageRequestOptions) super.theme(theme);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions dontAnimate() {
        return (ImageRequestOptions) super.dontAnimate();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions timeout(@IntRange(from = 0L) int timeout) {
        return (ImageRequestOptions) super.timeout(timeout);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions dontTransform() {
        return (ImageRequestOptions) super.dontTransform();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (ImageRequestOptions) super.downsample(strategy);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        // Replaces any earlier transformation for bitmaps and for the drawable types that wrap
        // them.
        return (ImageRequestOptions) super.transform(transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public <Y> ImageRequestOptions transform(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        // Registers the transformation for resourceClass only; other resource types keep their
        // own.
        return (ImageRequestOptions) super.transform(resourceClass, transformation);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
        return (ImageRequestOptions) super.encodeFormat(format);
    }

    @Override
    @SafeVarargs
    @NonNull
    @CheckResult
    public final ImageRequestOptions transform(@NonNull Transformation<Bitmap>... transformations) {
        // Several transformations run in the order given, each taking the previous output. The
        // method is final because @SafeVarargs is only allowed on final, static or private
        // methods.
        return (ImageRequestOptions) super.transform(transformations);
    }

    @Override
    @Deprecated
    @SafeVarargs
    @NonNull
    @CheckResult
    public final ImageRequestOptions transforms(@NonNull Transformation<Bitmap>... transformations) {
        // Behaves like the varargs transform above.
        return (ImageRequestOptions) super.transforms(transformations);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions encodeQuality(@IntRange(from = 0L, to = 100L) int quality) {
        return (ImageRequestOptions) super.encodeQuality(quality);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions useAnimationPool(boolean flag) {
        return (ImageRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        // Chooses whether source fetches run on Glide's unbounded source executor instead of the
        // fixed-size one.
        return (ImageRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions error(@DrawableRes int resourceId) {
        return (ImageRequestOptions) super.error(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions error(@Nullable Drawable drawable) {
        return (ImageRequestOptions) super.error(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions fallback(@DrawableRes int resourceId) {
        // The fallback drawable is shown when the model is null; the error drawable covers loads
        // that fail.
        return (ImageRequestOptions) super.fallback(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions fallback(@Nullable Drawable drawable) {
        return (ImageRequestOptions) super.fallback(drawable);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions fitCenter() {
        return (ImageRequestOptions) super.fitCenter();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions format(@NonNull DecodeFormat format) {
        return (ImageRequestOptions) super.format(format);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions frame(@IntRange(from = 0L) long frameTimeMicros) {
        return (ImageRequestOptions) super.frame(frameTimeMicros);
    }

    @Override
    @NonNull
    public ImageRequestOptions lock() {
        // After lock, setters throw unless autoClone is also enabled; clone() gives an unlocked
        // copy that can be changed.
        return (ImageRequestOptions) super.lock();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions onlyRetrieveFromCache(boolean flag) {
        // true makes the load fail instead of fetching when the data is not already cached.
        return (ImageRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions optionalCenterCrop() {
        // The optional variants apply the crop only to resource types with a registered
        // transformation and pass other types through unchanged.
        return (ImageRequestOptions) super.optionalCenterCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions optionalCenterInside() {
        return (ImageRequestOptions) super.optionalCenterInside();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions optionalCircleCrop() {
        return (ImageRequestOptions) super.optionalCircleCrop();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions optionalFitCenter() {
        return (ImageRequestOptions) super.optionalFitCenter();
    }

    @Override
    @NonNull
    @CheckResult
    public ImageRequestOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.optionalTransform(transformation);
    }
}
