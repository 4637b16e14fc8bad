package com.elnovia.gp2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elnovia.gp2.ui.MainPlayer;
import com.elnovia.host.MediaLibraryProvider;
import com.elnovia.host.ServiceHost;
import com.elnovia.host.ShadowHostAppWidgetManager;
import com.elnovia.host.ShadowHostContextImpl;
import com.elnovia.host.ShadowHostEqualizer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mrgapless.gapless.player.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Runs the app as the device would: a music folder of WAV files (10 s each) as external storage,
 * the media library and the service dispatch installed. Songs by title: Alpha, Beta (ArtistB,
 * AlbumTwo), First, Second, Third (ArtistA, AlbumOne).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowHostContextImpl.class, ShadowHostEqualizer.class, ShadowHostAppWidgetManager.class })
public abstract class AppTestBase {
	protected static final int SONG_MS = 10000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected File music;

	@Before
	public void setUpDevice() throws Exception {
		resetStatics();
		music = tmp.newFolder("music");
		wav("ArtistA/AlbumOne/01 First.wav");
		wav("ArtistA/AlbumOne/02 Second.wav");
		wav("ArtistA/AlbumOne/03 Third.wav");
		wav("ArtistB/AlbumTwo/01 Alpha.wav");
		wav("ArtistB/AlbumTwo/02 Beta.wav");
		ShadowEnvironment.setExternalStorageDirectory(music.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
		ServiceHost.install();
	}

	/** An 8 kHz, 8-bit mono WAV of SONG_MS. */
	protected File wav(String path) throws IOException {
		File file = new File(music, path);
		file.getParentFile().mkdirs();
		int rate = 8000, dataLength = rate * SONG_MS / 1000;
		ByteBuffer b = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
		Files.write(file.toPath(), b.array());
		return file;
	}

	/** The app keeps its state in statics, which outlive a test in Robolectric's sandbox. */
	private static void resetStatics() throws Exception {
		for (String name : new String[] { "items", "filePathItems", "storages", "albums", "artists", "playingItems" }) {
			Field field = MusicProvider.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		MusicProvider.callPrepareListView = false;
		MusicPlayService.mState = MusicPlayService.State.Stopped;
		MusicPlayService.currentlySelected = 0;
		MusicPlayService.currentlyPlayed = 0;
		MusicPlayService.numOfCurrentList = 0;
		MusicPlayService.isRepeat = false;
		MusicPlayService.lastTotalDuration = -1;
		MusicPlayService.lastCurrentPos = -1;
		MainPlayer.PlayerAct = null;
		MainPlayer.isSPBStartTrackingTouch = false;
		MainFragmentActivity.MainAct = null;
		MusicIntentReceiver.prevTimeMillis = 0;
		MusicIntentReceiver.isDoubleClick = false;
		MusicIntentReceiver.isMediaButtonOn = true;
		MusicEffect.isEqOn = true;
		MusicEffect.isBBOn = true;
		MusicEffect.isAudioEffectNotLoaded = false;
		ShadowHostEqualizer.bands = 5;
		ShadowHostEqualizer.presets = new String[0];
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves Robolectric's clock on, running what falls due. */
	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds; background loads get real time to finish. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}

	protected static MusicPlayService service() {
		return ServiceHost.getService();
	}

	protected static String text(Activity activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	protected static String text(View view, int id) {
		return String.valueOf(((TextView) view.findViewById(id)).getText());
	}

	protected static void click(AdapterView<?> list, int position) {
		Adapter adapter = list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	protected static void longClick(AdapterView<?> list, int position) {
		Adapter adapter = list.getAdapter();
		list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(position, null, list), position,
				adapter.getItemId(position));
	}

	/** Picks an item of the popup menu shown last. */
	protected static void clickPopupItem(int itemId) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	/** The main screen as the launcher opens it, with the Songs list loaded. */
	protected static MainFragmentActivity startMain() throws InterruptedException {
		final MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		waitFor("the song list", () -> {
			AdapterView<?> songs = (AdapterView<?>) activity.findViewById(R.id.lv_song);
			return songs != null && songs.getAdapter() != null && songs.getAdapter().getCount() > 0;
		});
		return activity;
	}
}
