/*
 * The start (a stand-in for the launcher, built with the tests only): opens the app's main screen
 * on the music folder given with -Dmusic, as a launcher would on a device, and shows what the
 * screen holds. Run: mvn -q test -Dtest=Launch -Dmusic=/path/to/music
 * It installs the media library and the service dispatch, starts MainFragmentActivity, lets the
 * main looper and the background loading run until the song list is filled (a few seconds at
 * most), prints the tabs, the Songs rows and the footer, and saves the screen to target/launch.png.
 */
package com.elnovia.host;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovia.gp2.MainFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import mrgapless.gapless.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowHostContextImpl.class, ShadowHostEqualizer.class })
public class Launch {

	@Test
	public void launch() throws Exception {
		String music = System.getProperty("music");
		if (music == null || !new File(music).isDirectory()) {
			fail("give the music folder: mvn -q test -Dtest=Launch -Dmusic=/path/to/music (got " + music + ")");
		}
		ShadowEnvironment.setExternalStorageDirectory(new File(music).getAbsoluteFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
		ServiceHost.install();

		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ListView songs = (ListView) activity.findViewById(R.id.lv_song);
		for (int i = 0; i < 50 && (songs == null || songs.getChildCount() == 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			songs = (ListView) activity.findViewById(R.id.lv_song);
		}
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Tabs: " + texts(activity.findViewById(R.id.sliding_tabs)));
		System.out.println("Songs (" + (songs == null ? 0 : songs.getCount()) + "):");
		for (int i = 0; songs != null && i < songs.getChildCount(); i++) {
			System.out.println("  " + texts(songs.getChildAt(i)));
		}
		System.out.println("Footer: " + text(activity, R.id.fpc_tv_song) + " | " + text(activity, R.id.fpc_tv_artist)
				+ " | " + text(activity, R.id.fpc_tv_album));

		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/launch.png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("Screen: " + png.getPath());
	}

	private static String text(MainFragmentActivity activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	/** The texts of the shown TextViews under a view, joined. */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return view.isShown() ? "[" + ((TextView) view).getText() + "]" : "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}
}
