/*
 * Plays a song from the song tab, opens the now-playing screen by tapping the footer, and checks
 * its labels, buttons, seek bar and queue view against the static service state. screen joins
 * song, artist, album, duration and position counter into one string, and queue joins the play
 * queue's titles. The five songs are those of the library tab, each shown as 0:10 long.
 */
package com.elnovia.gp2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.elnovia.gp2.AppTestBase;
import com.elnovia.gp2.MainFragmentActivity;
import com.elnovia.gp2.MusicPlayService;
import com.elnovia.gp2.MusicPlayService.State;
import com.elnovia.gp2.MusicProvider;
import com.elnovia.util.GPUtil;

import java.util.Arrays;

import mrgapless.gapless.player.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NowPlayingTest extends AppTestBase {

	@Test
	public void showsTheSongAndPlaysPausesNextAndPreviousWithWrap() throws Exception {
		// Row 4 is Third, the last of five, hence 5 / 5.
		MainFragmentActivity main = play(4);
		MainPlayer p = open(main);
		assertEquals("Third ArtistA AlbumOne 0:10 5 / 5", screen(p));
		idleFor(2000);
		// The bar's range is 1000 steps (a seek to 500 shows 0:05), so progress * SONG_MS / 1000
		// turns it into milliseconds.
		int shown = MainPlayer.songProgressBar.getProgress() * SONG_MS / 1000;
		// Expected value minus 250 with a delta of 260 lets the bar lag the player by up to 510 ms
		// or lead it by at most 10 ms.
		assertEquals(service().getMediaPlayer().getCurrentPosition() - 250, shown, 260);
		assertEquals(GPUtil.getTimeLabel(shown), text(p, R.id.tv_currentpos));

		p.findViewById(R.id.btn_play).performClick();
		idle();
		assertEquals(State.Paused, MusicPlayService.mState);
		assertEquals(android.R.drawable.ic_media_play, icon(p.findViewById(R.id.btn_play)));
		p.findViewById(R.id.btn_play).performClick();
		idle();
		assertEquals(android.R.drawable.ic_media_pause, icon(p.findViewById(R.id.btn_play)));

		// Next from the last song wraps to Alpha, and the footer follows; Previous from the first
		// wraps back to Third.
		p.findViewById(R.id.btn_next).performClick();
		idle();
		assertEquals("Alpha ArtistB AlbumTwo 0:10 1 / 5", screen(p));
		assertEquals("Alpha", text(main, R.id.fpc_tv_song));
		p.findViewById(R.id.btn_previous).performClick();
		idle();
		assertEquals("Third ArtistA AlbumOne 0:10 5 / 5", screen(p));
		p.findViewById(R.id.btn_previous).performClick();
		idle();
		assertEquals("Second ArtistA AlbumOne 0:10 4 / 5", screen(p));
		assertEquals(State.Playing, MusicPlayService.mState);
	}

	@Test
	public void repeatPlaysTheFirstSongAfterTheLast() throws Exception {
		MainPlayer p = open(play(4));
		p.findViewById(R.id.btn_repeat).performClick();
		assertEquals(R.drawable.repeat_pink, icon(p.findViewById(R.id.btn_repeat)));
		// With repeat on, letting Third run for one song length wraps to Alpha and keeps playing.
		idleFor(SONG_MS);
		assertEquals("Alpha ArtistB AlbumTwo 0:10 1 / 5", screen(p));
		assertEquals(State.Playing, MusicPlayService.mState);
		p.findViewById(R.id.btn_repeat).performClick();
		assertEquals(R.drawable.repeat_silver, icon(p.findViewById(R.id.btn_repeat)));
	}

	@Test
	public void shuffleKeepsThePlayedPartAndTheQueueViewPlaysTheTappedRowThenClearAndBack() throws Exception {
		// Row 1 is Beta, so Alpha and Beta form the played part that shuffle must leave in place.
		MainPlayer p = open(play(1));
		// A shuffle can return the same order, so the button is tapped up to 20 times until the
		// order changes.
		for (int i = 0; i < 20 && queue().equals("Alpha Beta First Second Third"); i++) {
			p.findViewById(R.id.btn_shuffle).performClick();
		}
		String[] q = queue().split(" ");
		assertEquals("Alpha Beta", q[0] + " " + q[1]);
		assertNotEquals("First Second Third", q[2] + " " + q[3] + " " + q[4]);
		// Sorting the three shuffled titles must give back the original set, so shuffle only
		// reordered them.
		Arrays.sort(q, 2, 5);
		assertEquals("Alpha Beta First Second Third", String.join(" ", q));

		p.findViewById(R.id.btn_playlist).performClick();
		assertEquals(View.VISIBLE, p.mLVPlaylist.getVisibility());
		String last = queue().split(" ")[4];
		View row = p.mLVPlaylist.getAdapter().getView(4, null, p.mLVPlaylist);
		assertEquals(last, text(row, R.id.lpli_tv_song));
		// Tapping the last queue row plays that title and sets the counter to 5 / 5.
		click(p.mLVPlaylist, 4);
		idle();
		assertEquals(last, text(p, R.id.tv_song));
		assertEquals("5 / 5", text(p, R.id.tv_songorder));

		// Clearing empties the queue and stops the service.
		p.findViewById(R.id.mp_linear_clear).performClick();
		idle();
		assertEquals("", queue());
		assertEquals(State.Stopped, MusicPlayService.mState);

		p.findViewById(R.id.lay1_title).performClick();
		assertEquals(MainFragmentActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void seekingWithTheBarMovesThePositionAndTheGaplessStartAndTheEndSkips() throws Exception {
		MainPlayer p = open(play(2));
		// Row 2 is First; a seek to 500 of 1000 puts the player near 5000 ms, within 100.
		seek(p, 500);
		assertEquals("0:05", text(p, R.id.tv_currentpos));
		assertEquals(5000, service().getMediaPlayer().getCurrentPosition(), 100);
		// Playback stays on First until 100 ms before the point 1500 ms short of the end, and has
		// switched to Second 200 ms later; 1500 matches the cross-fade that SettingsTest reads by
		// default.
		idleFor(SONG_MS - 1500 - 5000 - 100);
		assertEquals("First", text(p, R.id.tv_song));
		idleFor(200);
		assertEquals("Second", text(p, R.id.tv_song));

		// A seek to 900 lands inside that end window, so Third starts; after a pause, seeking to
		// 1000 wraps to Alpha and leaves it playing.
		seek(p, 900);
		assertEquals("Third", text(p, R.id.tv_song));
		p.findViewById(R.id.btn_play).performClick();
		seek(p, 1000);
		assertEquals("Alpha", text(p, R.id.tv_song));
		assertEquals(State.Playing, MusicPlayService.mState);
	}

	@Test
	public void quitFromTheNowPlayingMenuStopsTheServiceAndClosesBothScreens() throws Exception {
		MainFragmentActivity main = play(2);
		MainPlayer p = open(main);
		shadowOf(p).clickMenuItem(R.id.action_quit);
		// Quit is done once the service instance is gone, and both the player and the main screen
		// must then be finishing.
		waitFor("the quit", () -> service() == null);
		assertTrue(p.isFinishing() && main.isFinishing());
	}

	private MainFragmentActivity play(int position) throws Exception {
		MainFragmentActivity main = startMain();
		click((AdapterView<?>) main.findViewById(R.id.lv_song), position);
		// The queue and index are not checked here, only that the service reached Playing.
		waitFor("the song", () -> MusicPlayService.mState == State.Playing);
		return main;
	}

	private MainPlayer open(MainFragmentActivity main) {
		main.findViewById(R.id.fpc_linearLayout1).performClick();
		MainPlayer p = Robolectric.buildActivity(MainPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return p;
	}

	private void seek(MainPlayer p, int progress) {
		// The touch callbacks bracket setProgress, as a drag on the bar does, so the seek is
		// applied when tracking stops.
		p.onStartTrackingTouch(MainPlayer.songProgressBar);
		MainPlayer.songProgressBar.setProgress(progress);
		p.onStopTrackingTouch(MainPlayer.songProgressBar);
		idle();
	}

	private static String screen(MainPlayer p) {
		return text(p, R.id.tv_song) + " " + text(p, R.id.tv_artist) + " " + text(p, R.id.tv_album) + " "
				+ text(p, R.id.tv_duration) + " " + text(p, R.id.tv_songorder);
	}

	private static String queue() {
		StringBuilder sb = new StringBuilder();
		for (MusicProvider.Item item : MusicProvider.getPlayingItems()) {
			sb.append(sb.length() > 0 ? " " : "").append(item.getTitle());
		}
		return sb.toString();
	}

	private static int icon(View button) {
		// Gives the resource id the button's drawable was made from, so play/pause and repeat
		// states can be compared as ids.
		return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}
}
