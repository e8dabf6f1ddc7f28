/*
 * Static front for Glide's global singleton: each method passes its arguments straight to the
 * matching Glide static call and returns that result unchanged. The init, hardware-bitmap and
 * tearDown calls act on the one shared Glide instance, while the with... methods return request
 * managers bound to the lifecycle of the given fragment, activity, context or view. Those managers
 * are cast to GlideRequests, so callers get that type directly. The private constructor keeps the
 * class from being instantiated.
 */
package com.velvitia.face.paste;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

public final class ImageLoader {

  private ImageLoader() {}

  @SuppressLint("VisibleForTests")
  @VisibleForTesting
  public static void initGlide(@NonNull Context context, @NonNull GlideBuilder options) {
    // Builds the shared Glide instance from the given builder rather than from the default
    // configuration.
    Glide.init(context, options);
  }

  @Deprecated
  @SuppressLint("VisibleForTests")
  @VisibleForTesting
  public static void initGlideInstance(Glide instance) {
    Glide.init(instance);
  }

  @NonNull
  public static Glide getGlide(@NonNull Context context) {
    return Glide.get(context);
  }

  @Deprecated
  @NonNull
  public static GlideRequests withFragment(@NonNull Fragment fragment) {
    // The cast throws ClassCastException if the manager Glide returns is not a GlideRequests; the
    // same holds for every with... method below.
    return (GlideRequests) Glide.with(fragment);
  }

  @Deprecated
  @NonNull
  public static GlideRequests withActivity(@NonNull Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  @NonNull
  public static GlideRequests withFragmentActivity(@NonNull FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  @NonNull
  public static GlideRequests withFragment(@NonNull androidx.fragment.app.Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  @NonNull
  public static GlideRequests withContext(@NonNull Context context) {
    // Glide picks the lifecycle from the context: an Activity context ties requests to that
    // activity, while an application context ties them to the whole app.
    return (GlideRequests) Glide.with(context);
  }

  @NonNull
  public static GlideRequests withView(@NonNull View view) {
    // Glide looks for the fragment or activity that holds the view, so requests follow that
    // lifecycle.
    return (GlideRequests) Glide.with(view);
  }

  @SuppressLint("VisibleForTests")
  @VisibleForTesting
  public static void enableHardwareBitmaps(){
      Glide.enableHardwareBitmaps();
  }

  @VisibleForTesting
  @SuppressLint("VisibleForTests")
  public static void tearDown(){
      Glide.tearDown();
  }

  @Nullable
  public static File getPhotoCacheDir(@NonNull Context context) {
    // Can be null when no cache directory is available, so callers must check before use.
    return Glide.getPhotoCacheDir(context);
  }

  @Nullable
  public static File getPhotoCacheDirNamed(@NonNull Context context, @NonNull String cacheName) {
    // Same lookup as getPhotoCacheDir, but for a subdirectory with the given name inside the
    // cache.
    return Glide.getPhotoCacheDir(context, cacheName);
  }

}
