/*
 * Drives the four library tabs of the main screen, and the album, artist and queue screens they
 * start, with taps, long-presses and popup items, then checks the play queue by its titles. A tap
 * that starts a screen leaves an intent that open turns into a live activity. waitPlaying polls
 * the static service state until the wanted title is the current one. The song tab lists Alpha
 * Beta First Second Third: Alpha and Beta are on ArtistB/AlbumTwo, and the rest are on
 * ArtistA/AlbumOne.
 */
package com.elnovia.gp2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.elnovia.gp2.AppTestBase;
import com.elnovia.gp2.MainFragmentActivity;
import com.elnovia.gp2.MusicPlayService;
import com.elnovia.gp2.MusicProvider;
import com.elnovia.gp2.MusicProvider.Item;
import com.elnovia.host.MediaLibraryProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mrgapless.gapless.player.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LibraryTest extends AppTestBase {

	@Before
	public void clearSelection() {
		// These selections are static, so they outlive a test; resetting both before each test
		// keeps one test's choice out of the next.
		FragmentAlbum.mSelectedAlbumId = -9;
		FragmentArtist.mSelectedArtistId = -9;
	}

	@Test
	public void songTapPlaysTheListFromItAndTheArtOpensLarge() throws Exception {
		MainFragmentActivity main = startMain();
		ListView songs = (ListView) main.findViewById(R.id.lv_song);
		click(songs, 3);
		waitPlaying("Second");
		// Tapping a row queues the whole tab list, not just the songs from the row on, and the
		// played index equals the tapped row.
		assertEquals("Alpha Beta First Second Third", titles(MusicProvider.getPlayingItems()));
		assertEquals(3, MusicPlayService.currentlyPlayed);
		assertEquals("Second", text(main, R.id.fpc_tv_song));

		// A fresh row view is built with no recycled view, so the click reaches the art of row 1
		// (Beta) and opens its dialog.
		songs.getAdapter().getView(1, null, songs).findViewById(R.id.lsoi_iv_albumart).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// a new list given to the page is the one its rows and long-presses read
		List<Item> items = MusicProvider.getPlayingItems();
		((FragmentSong) main.mAdapter.getItem(0)).setItems(Arrays.asList(items.get(4), items.get(0)));
		// Rows 4 and 0 of the queue become the page's only two rows, in that order, so row 1 must
		// be the very same Alpha object.
		assertEquals(2, songs.getAdapter().getCount());
		assertSame(items.get(0), songs.getAdapter().getItem(1));
	}

	@Test
	public void albumScreenPlaysTheAlbumAddsAndGoesToTheArtist() throws Exception {
		MainFragmentActivity main = startMain();
		// Grid cell 1 is AlbumTwo; the album screen's list then holds Alpha and Beta, and tapping
		// row 1 queues only that album.
		click(tab(main, 1, R.id.gv_album), 1);
		AlbumSubList album = open(main, AlbumSubList.class);
		assertEquals("AlbumTwo", text(album, R.id.sal_tv_album));
		ListView list = (ListView) album.findViewById(R.id.sal_lv_song);
		click(list, 1);
		waitPlaying("Beta");
		assertEquals("Alpha Beta", titles(MusicProvider.getPlayingItems()));
		assertEquals("Beta", text(main, R.id.fpc_tv_song));

		album.findViewById(R.id.sal_btn_menu).performClick();
		clickPopupItem(R.id.pmalbum_album);
		longClick(list, 0);
		clickPopupItem(R.id.pmalbum_add);
		// From Alpha Beta, the header menu adds the whole album (Alpha Beta) and the row menu adds
		// only row 0 (Alpha), giving five titles.
		assertEquals("Alpha Beta Alpha Beta Alpha", titles(MusicProvider.getPlayingItems()));
		longClick(list, 0);
		clickPopupItem(R.id.pmalbum_artist);
		assertEquals("ArtistB", text(open(album, ArtistSubList.class), R.id.sar_tv_artist1));
	}

	@Test
	public void artistScreenPlaysTheSongsWithoutHeadersAndAdds() throws Exception {
		// a second album gives two headers ahead of Zed
		wav("ArtistA/AlbumZwei/01 Zed.wav");
		// Registering the provider again makes the library pick up the file just written.
		Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
		MainFragmentActivity main = startMain();
		ListView artists = tab(main, 2, R.id.lar_lv_artist);
		// Row 0 is ArtistA, now with AlbumOne and AlbumZwei: 3 + 1 = 4 tracks.
		assertEquals("albums: 2, tracks: 4", text(artists.getAdapter().getView(0, null, artists), R.id.lati_tv_albums_tracks));
		click(artists, 0);
		ArtistSubList artist = open(main, ArtistSubList.class);
		ListView list = (ListView) artist.findViewById(R.id.sar_lv_song);
		// The artist list interleaves album headers with songs: row 0 AlbumOne, rows 1-3 First
		// Second Third, row 4 AlbumZwei, row 5 Zed.
		assertEquals("AlbumOne", text(list.getAdapter().getView(0, null, list), R.id.sarih_tv_album));
		assertEquals("AlbumZwei", text(list.getAdapter().getView(4, null, list), R.id.sarih_tv_album));
		click(list, 5);
		waitPlaying("Zed");
		// Row 5 plays Zed, and the queue holds only the four songs, without the two header rows.
		assertEquals("First Second Third Zed", titles(MusicProvider.getPlayingItems()));

		longClick(list, 2);
		clickPopupItem(R.id.pmartist_add);
		longClick(list, 4);
		clickPopupItem(R.id.pmartist_add_album);
		longClick(artists, 1);
		clickPopupItem(R.id.pmartist_artist);
		// Row 2 adds Second, header row 4 adds its album (Zed), and artist row 1 (ArtistB) adds
		// Alpha Beta.
		assertEquals("First Second Third Zed Second Zed Alpha Beta", titles(MusicProvider.getPlayingItems()));
	}

	@Test
	public void foldersBrowsePlayAddAndRememberThePath() throws Exception {
		// a subfolder listed ahead of the files, and a folder without music that is not listed
		wav("ArtistA/AlbumOne/Bonus/Extra.wav");
		// Docs holds only a text file, and the row checks below expect it to be left out of the
		// folder list.
		new File(music, "Docs").mkdir();
		new File(music, "Docs/notes.txt").createNewFile();
		// a zip, which the media library doesn't index, with an audio entry and a text entry
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(music, "ArtistA/AlbumOne/Tracks.zip")))) {
			zip.putNextEntry(new ZipEntry("Bonus/Inner.wav"));
			// The inner entry gets the bytes of a real song, so it can be played; the text entry
			// is left empty.
			zip.write(Files.readAllBytes(new File(music, "ArtistA/AlbumOne/01 First.wav").toPath()));
			zip.putNextEntry(new ZipEntry("notes.txt"));
		}
		Robolectric.setupContentProvider(MediaLibraryProvider.class, "media");
		ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		MainFragmentActivity main = controller.get();
		ListView list = tab(main, 3, R.id.lfo_lv_song);
		// The tab opens on a single root row, and row 0 of each folder view is the ".." entry to
		// go up.
		assertEquals("music", rows(list));
		click(list, 0);
		assertEquals(".. ArtistA ArtistB", rows(list));
		click(list, 0);
		assertEquals("music", rows(list));
		// Root, then ArtistA, then AlbumOne; the subfolder is listed ahead of the files, and the
		// zip after them.
		click(list, 0);
		click(list, 1);
		click(list, 1);
		assertEquals(".. Bonus 01 First.wav 02 Second.wav 03 Third.wav Tracks.zip", rows(list));
		click(list, 4);
		waitPlaying("Third");
		// Row 4 is 03 Third.wav; the queue gets the folder's three audio files, but not the Bonus
		// subfolder or the zip.
		assertEquals("First Second Third", titles(MusicProvider.getPlayingItems()));
		// Scrolling down gives a first visible row above 0, which the reopened tab must restore.
		list.setSelection(4);
		idle();
		int first = list.getFirstVisiblePosition();
		assertTrue(first > 0);

		// leaving saves the tapped file's path; the reopened tab shows its folder at the same row
		controller.pause().stop().destroy();
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		list = tab(main, 3, R.id.lfo_lv_song);
		assertEquals(".. Bonus 01 First.wav 02 Second.wav 03 Third.wav Tracks.zip", rows(list));
		assertEquals(first, list.getFirstVisiblePosition());
		// Rows 2, 3 and 4 are First, Second and Third; adding row 2 appends First.
		longClick(list, 2);
		clickPopupItem(R.id.pmfolder_add);
		longClick(list, 3);
		clickPopupItem(R.id.pmfolder_artist);
		assertEquals("ArtistA", text(open(main, ArtistSubList.class), R.id.sar_tv_artist1));
		longClick(list, 4);
		clickPopupItem(R.id.pmfolder_album);
		assertEquals("AlbumOne", text(open(main, AlbumSubList.class), R.id.sal_tv_album));

		// the zip opens as a folder of its audio entries; a song row drawn in an entry's view shows
		// its artist line again
		click(list, 5);
		// Only the audio entry is listed, under its bare file name without its Bonus/ path.
		assertEquals(".. Inner.wav", rows(list));
		View entry = list.getAdapter().getView(1, null, list);
		click(list, 0);
		// Passing the zip entry's row view as the recycled view for row 2 (01 First.wav) checks
		// that the info line is shown again for a real file.
		assertEquals(View.VISIBLE, list.getAdapter().getView(2, entry, list).findViewById(R.id.lfoi_tv_info).getVisibility());
		click(list, 0);
		assertEquals(".. AlbumOne", rows(list));
		longClick(list, 1);
		clickPopupItem(R.id.pmfolder_add_folder);
		// Queue was First Second Third, plus First from the add, then the AlbumOne folder with its
		// subfolder first: Extra First Second Third; the zip entry is not added.
		assertEquals("First Second Third First Extra First Second Third", titles(MusicProvider.getPlayingItems()));
	}

	@Test
	public void songAndQueueMenusAddGoToAndDelete() throws Exception {
		MainFragmentActivity main = startMain();
		ListView songs = (ListView) main.findViewById(R.id.lv_song);
		// Playing row 0 queues all five songs, and long-pressing row 4 adds a second Third at the
		// end.
		click(songs, 0);
		waitPlaying("Alpha");
		longClick(songs, 4);
		clickPopupItem(R.id.pmsong_add);
		assertEquals("Alpha Beta First Second Third Third", titles(MusicProvider.getPlayingItems()));
		longClick(songs, 2);
		clickPopupItem(R.id.pmsong_artist);
		assertEquals("ArtistA", text(open(main, ArtistSubList.class), R.id.sar_tv_artist1));
		longClick(songs, 1);
		clickPopupItem(R.id.pmsong_album);
		assertEquals("AlbumTwo", text(open(main, AlbumSubList.class), R.id.sal_tv_album));

		MainPlayer player = Robolectric.buildActivity(MainPlayer.class).setup().get();
		idle();
		player.findViewById(R.id.btn_playlist).performClick();
		ListView queue = (ListView) player.findViewById(R.id.mp_lv_playing);
		// Queue row 2 is First, which is not the playing Alpha, so playback goes on and the
		// counter stays 1 / 5.
		longClick(queue, 2);
		clickPopupItem(R.id.pmplay_delete);
		assertEquals("Alpha Beta Second Third Third", titles(MusicProvider.getPlayingItems()));
		assertEquals("1 / 5", text(player, R.id.tv_songorder));
		assertEquals(MusicPlayService.State.Playing, MusicPlayService.mState);
		longClick(queue, 2);
		clickPopupItem(R.id.pmplay_artist);
		assertEquals("ArtistA", text(open(player, ArtistSubList.class), R.id.sar_tv_artist1));
		longClick(queue, 0);
		clickPopupItem(R.id.pmplay_album);
		assertEquals("AlbumTwo", text(open(player, AlbumSubList.class), R.id.sal_tv_album));
		// Deleting row 0, the playing Alpha, stops playback and leaves four songs.
		longClick(queue, 0);
		clickPopupItem(R.id.pmplay_delete);
		assertEquals(MusicPlayService.State.Stopped, MusicPlayService.mState);
		assertEquals("Beta Second Third Third", titles(MusicProvider.getPlayingItems()));

		// a row above the playing one: the counter stays on the playing song, Next plays the one after it
		click(queue, 1);
		waitPlaying("Second");
		longClick(queue, 0);
		clickPopupItem(R.id.pmplay_delete);
		// With Beta gone, Second moves to index 0 and shows as 1 / 3; Next then plays Third at
		// index 1.
		assertEquals("1 / 3", text(player, R.id.tv_songorder));
		player.findViewById(R.id.btn_next).performClick();
		waitPlaying("Third");
		assertEquals(1, MusicPlayService.currentlyPlayed);

		// a queued song whose media-store row is gone (id -1) is refused
		MusicProvider.addPlayingItemAtEnd(new Item(-1, "Gone", "Lost", "Nowhere", -1, 0, -1));
		// The queue is Second Third Third Gone, so row 3 is the added item.
		longClick(queue, 3);
		clickPopupItem(R.id.pmplay_delete);
		// The delete is refused, so the queue keeps all four items and an alert shows the restart
		// message.
		assertEquals(4, MusicProvider.getPlayingItems().size());
		assertEquals(player.getString(R.string.msg_mediastore_restart),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	private static <T extends AbsListView> T tab(MainFragmentActivity main, int page, int id) throws InterruptedException {
		((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(page);
		waitFor("tab " + page, () -> {
			AbsListView list = (AbsListView) main.findViewById(id);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
		});
		@SuppressWarnings("unchecked")
		T list = (T) main.findViewById(id);
		return list;
	}

	/** The screen the last tap started, built from its intent. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		// Robolectric removes the intent from the started-activity queue, so a second call returns
		// the next one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void waitPlaying(String title) throws InterruptedException {
		// Both parts must hold together: Playing state, and the wanted title at the current index.
		waitFor(title + " playing", () -> MusicPlayService.mState == MusicPlayService.State.Playing
				&& title.equals(MusicProvider.getPlayingItems().get(MusicPlayService.currentlyPlayed).getTitle()));
	}

	private static String titles(List<Item> items) {
		StringBuilder sb = new StringBuilder();
		for (Item item : items) {
			// The separator is added only before a non-first title, so the result has single
			// spaces and no trailing one, and an empty list gives "".
			sb.append(sb.length() == 0 ? "" : " ").append(item.getTitle());
		}
		return sb.toString();
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no recycled view and read by its file-name label.
			sb.append(i == 0 ? "" : " ").append(text(list.getAdapter().getView(i, null, list), R.id.lfoi_tv_folderfilename));
		}
		return sb.toString();
	}
}
