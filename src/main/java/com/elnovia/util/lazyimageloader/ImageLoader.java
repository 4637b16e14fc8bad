package com.elnovia.util.lazyimageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.elnovia.util.GPUtil;

import mrgapless.gapless.player.R;

/**
 * Loads album art into list rows off the UI thread. A cached bitmap is shown at once; otherwise
 * the row shows the default art until its image has been read.
 */
public class ImageLoader {
	static final String TAG = "ImageLoader";

	// Shared by every loader, so art read for one list is not read again for another.
	static final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	// One small pool for all loaders, since every list adapter makes its own loader.
	static final ExecutorService mExecutorService = Executors.newFixedThreadPool(3);

	Context mContext;
	// The uri each view waits for; a recycled row asks for another uri and drops the old load.
	Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		mContext = context.getApplicationContext();
	}

	public void DisplayImage(final String uri, final ImageView imageView) {
		mImageViews.put(imageView, uri);
		Bitmap bitmap = mMemoryCache.get(uri);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.mp_albumart);
		mExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				if (!uri.equals(mImageViews.get(imageView))) {
					return;
				}
				final Bitmap loaded = GPUtil.getBitmap(mContext, uri);
				if (loaded == null) {
					return;
				}
				mMemoryCache.put(uri, loaded);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (uri.equals(mImageViews.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}
}
