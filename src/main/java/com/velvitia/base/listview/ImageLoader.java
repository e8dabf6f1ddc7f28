/*
 * Loads images into ImageViews off the UI thread. displayImage records the latest URL for each
 * view in a weak synchronized map and queues a FetchTask on a five-thread pool. The task reads a
 * downsampled bitmap from the FileCache file for that URL. On a miss it downloads the file, or,
 * for other URLs, fetches it through BitmapUtil. The result is posted as a DisplayTask to the
 * Handler created with the loader. Both tasks compare the view's current URL with their own and
 * drop the result if the view has since been given another URL. setStyle can make DisplayTask crop
 * the image to a bordered circle.
 */
package com.velvitia.base.listview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.velvitia.base.util.BitmapUtil;
import com.velvitia.base.util.ResourceIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	final int defaultResId = ResourceIds.DrawableIds.drawableItem35;
	/**
	 * Smallest edge, in pixels, that decodeSampledFile keeps when halving the image; it is also
	 * passed to BitmapUtil. The field is read when a task runs, so changing it also affects
	 * requests that are already queued.
	 */
	public int targetSize = 70;
	Context context = null;
	ExecutorService executor;

	/**
	 * Holds the latest URL asked for each view. A view that is no longer referenced elsewhere can
	 * drop out of the map because the keys are weak.
	 */
	private Map<ImageView, String> viewUrls = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * new Handler() binds to the Looper of the thread that builds the loader, so the loader must
	 * be created on the UI thread for DisplayTask to touch views.
	 */
	Handler handler = new Handler();

	FileCache fileCache;

	public ImageLoader(Context context) {
		this.context = context;
		fileCache = new FileCache(context);
		executor = Executors.newFixedThreadPool(5);
	}

	/**
	 * Decodes image and scales it to reduce memory consumption
	 */
	private Bitmap decodeSampledFile(File f) {
		try {
			// decode image size
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			FileInputStream fileInputStream = new FileInputStream(f);
			BitmapFactory.decodeStream(fileInputStream, null, bounds);
			fileInputStream.close();

			// Find the correct scale value. It should be the power of 2.
			int width = bounds.outWidth, height = bounds.outHeight;
			int scale = 1;
			// Halves while both halves stay at or above targetSize. For example, a 1000x800 image
			// with target 70 goes 500x400, 250x200, 125x100, then stops because 62 < 70, giving
			// inSampleSize 8.
			while (true) {
				if (width / 2 < targetSize || height / 2 < targetSize)
					break;
				width /= 2;
				height /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;

			fileInputStream = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null,
					opts);
			fileInputStream.close();
			return bitmap;

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private Bitmap loadBitmap(String url) {
		File f = fileCache.getFile(url);
		// may be null
		if (f == null) {
			return null;
		}
		// A cache file that is missing or cannot be decoded yields null here, so the code goes on
		// to fetch the image.
		Bitmap bitmap = decodeSampledFile(f);
		if (bitmap != null) {
			return bitmap;
		}

		if (url.contains("http://")) {
			// Download image file from web
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url)
						.openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setInstanceFollowRedirects(true);
				// try-with-resources closes both streams, flushing the file before it is decoded
				// below.
				try (InputStream is = connection.getInputStream();
					 OutputStream os = new FileOutputStream(f)) {
					copyStream(is, os);
				}

				// Decoding from the file just written applies the same downsampling as a cache
				// hit.
				return decodeSampledFile(f);

			} catch (Throwable ex) {
				ex.printStackTrace();
				// A partly written file would be taken as the cached image next time.
				f.delete();
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		} else {
			// other sources are read through BitmapUtil and cached as JPEG
			try {
				Bitmap bmp = BitmapUtil.fetchBitmap(this.context, url,
						targetSize);
				if (bmp == null)
					return null;
				FileOutputStream fos = new FileOutputStream(f);
				// The file is written as JPEG at quality 70, but the caller gets BitmapUtil's
				// bitmap itself, not the re-read file.
				bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
				fos.flush();
				fos.close();
				return bmp;

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Task for the queue
	 *
	 */
	private class ImageRequest {
		public String url;
		public ImageView view;

		public ImageRequest(String url, ImageView view) {
			this.url = url;
			this.view = view;
		}
	}

	/**
	 * Each call queues a new task; repeated requests for the same view are not merged and are only
	 * filtered by the stale checks.
	 */
	private void submitRequest(String url, ImageView view) {
		ImageRequest request = new ImageRequest(url, view);
		executor.submit(new FetchTask(request));
	}

	public void copyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		while (true) {
			int count = is.read(bytes, 0, buffer_size);
			if (count == -1)
				break;
			os.write(bytes, 0, count);
		}
	}

	public void displayImage(String url, ImageView imageView) {
		// The URL is recorded before the task is queued so the task's stale check sees it. A later
		// call for the same view overwrites the URL and makes older tasks stale.
		viewUrls.put(imageView, url);
		submitRequest(url, imageView);
	}

	/**
	 * Clears and recycles the bitmap of every tracked view, then forgets all views, so any task
	 * still pending finds its request stale.
	 */
	public void recycleAll() {
		// The synchronized map must be locked by hand while it is iterated.
		synchronized (viewUrls) {
			for (Map.Entry<ImageView,String> entry : this.viewUrls.entrySet()) {
				ImageView view = entry.getKey();
				Drawable drawable = view.getDrawable();

				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) drawable;
					Bitmap bm = bd.getBitmap();
					// The view is emptied before its bitmap is recycled, so it never draws a
					// recycled bitmap.
					view.setImageBitmap(null);
					if (bm != null && !bm.isRecycled()) {
						bm.recycle();
					}
				}
			}
			viewUrls.clear();
		}
	}
	/**
	 * This cleans the local file cache
	 */
	public void clearCache() {
		fileCache.clear();
	}

	public File getCachedFile(String url) {
		return fileCache.getFile(url);
	}

	/**
	 * A request is stale when its view has no URL recorded (after recycleAll, or after the weak
	 * key is dropped) or when it holds a different URL.
	 */
	boolean isRequestStale(ImageRequest request) {
		String tag = viewUrls.get(request.view);
		if (tag == null || !tag.equals(request.url)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Load bitmap for the view url
	 *
	 */
	class FetchTask implements Runnable {
		ImageRequest request;

		FetchTask(ImageRequest request) {
			this.request = request;
		}
		@Override
		public void run() {
			try {
				if (isRequestStale(request)) {
					return;
				}
				if (request.url.equals("")) {
					return;
				}
				Bitmap bmp = loadBitmap(request.url);
				if (bmp == null) {
					return;
				}

				// Checked again after the slow load, because the view may have been rebound while
				// the image was loading.
				if (isRequestStale(request)) {
					return;
				}

				// Views may only be changed on the handler's thread, so displaying is handed over
				// there.
				handler.post(new DisplayTask(bmp, request));
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
	}

	/**
	 * Used to display bitmap in the UI thread
	 *
	 */
	class DisplayTask implements Runnable {
		Bitmap bitmap;
		ImageRequest request;

		public DisplayTask(Bitmap bitmap, ImageRequest request) {
			this.bitmap = bitmap;
			this.request = request;
		}

		@Override
		public void run() {
			// A final check on the UI thread just before the view is set.
			if (isRequestStale(request)) {
				return;
			}
			if (bitmap != null) {

				if (shape == MODE_CIRCLE) {
					// Half the border width under half the shorter side, so the border stroke,
					// centred on the radius, stays inside the bitmap.
					float radius = ((Math.min(bitmap.getWidth() / 2.0f,
							bitmap.getHeight() / 2.0f) - borderWidth / 2f));
					Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
							bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(output);

					Paint paint = new Paint();

					paint.setAntiAlias(true);
					paint.setFilterBitmap(false);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(bitmap.getWidth() / 2f,
							bitmap.getHeight() / 2f, radius, paint);

					// The filled circle acts as a mask: SRC_IN keeps bitmap pixels only where the
					// circle was drawn.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bitmap, 0f, 0f, paint);

					// The mode is cleared so the border stroke draws normally over the result.
					paint.setXfermode(null);

					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(borderWidth);
					paint.setColor(borderColor);
					canvas.drawCircle(bitmap.getWidth() / 2f,
							bitmap.getHeight() / 2f, radius, paint);

					// The source bitmap is recycled once copied, and the circular copy is what the
					// view receives.
					bitmap.recycle();
					bitmap = output;
				}
				request.view.setImageBitmap(bitmap);

			}
		}
	}

	public final static int MODE_NONE = 0;
	public final static int MODE_CIRCLE = 1;

	/**
	 * DisplayTask reads these fields at display time, so setStyle also affects images already on
	 * their way.
	 */
	int shape = MODE_NONE;
	int borderColor = Color.TRANSPARENT;
	int borderWidth = 0;

	/**
	 * Only MODE_CIRCLE changes the output; any other shape value shows the bitmap as decoded.
	 * borderWidth is a stroke width in bitmap pixels.
	 */
	public void setStyle(int shape, int borderColor, int borderWidth) {
		this.shape = shape;
		this.borderColor = borderColor;
		this.borderWidth = borderWidth;
	}

	public void setTargetSize(int targetSize) {
		this.targetSize = targetSize;
	}
}
