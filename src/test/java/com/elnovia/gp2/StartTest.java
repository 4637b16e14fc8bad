/*
 * Checks a cold start: it stores the whole library as the saved queue with current song index 3,
 * waits until the queue file has bytes, then clears the in-memory queue and starts the main
 * screen. The screen must show the four tab titles and a footer with the fourth saved song, its
 * artist and its album.
 */
package com.elnovia.gp2;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.elnovia.util.GPUtil;

import mrgapless.gapless.player.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

	@Test
	public void opensWithTheTabsAndTheLastSongOfTheSavedQueueInTheFooter() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		MusicProvider.setPlayingItems(MusicProvider.getItems(context));
		MusicProvider.storePlayList(context);
		// Index 3 in the library order Alpha Beta First Second Third is Second, which the footer
		// checks below expect.
		GPUtil.savePrefInt(context, context.getString(R.string.pref_current_song), 3);
		waitFor("the stored queue", () -> context.getFileStreamPath("playingitems.ser").length() > 0);
		// With the in-memory queue gone, the footer has to be filled from the stored file and the
		// stored index.
		MusicProvider.setPlayingItems(null, false);

		MainFragmentActivity main = startMain();

		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			tabs.append(pager.getAdapter().getPageTitle(i)).append(' ');
		}
		assertEquals("Songs Albums Artists Folders ", tabs.toString());
		assertEquals("Second", text(main, R.id.fpc_tv_song));
		assertEquals("ArtistA", text(main, R.id.fpc_tv_artist));
		assertEquals("AlbumOne", text(main, R.id.fpc_tv_album));
	}
}
