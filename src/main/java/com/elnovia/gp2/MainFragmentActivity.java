/*
 * Hosts the tabbed library screen and a footer mini-player that mirrors MusicPlayService. onStart
 * binds to the service and onStop unbinds; mBound becomes true only once onServiceConnected runs,
 * so until then requests go out as startService Intents instead of direct calls. onResume rebuilds
 * the pager and footer, restores the saved tab and song, and registers for state callbacks through
 * a service action; onPause saves the tab and playlist and unregisters. A static MainAct reference
 * and static progress-dialog helpers let other classes reach this activity.
 */
package com.elnovia.gp2;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.elnovia.gp2.ui.ActivityHandler;
import com.elnovia.gp2.ui.MainPlayer;
import com.elnovia.gp2.ui.PopupMenuHandler;
import com.elnovia.gp2.ui.UserSettingAct;
import com.elnovia.gp2.ui.ViewPagerAdapter;
import com.elnovia.util.GPUtil;
import com.google.android.gms.ads.AdView;

import mrgapless.gapless.player.R;

public class MainFragmentActivity extends FragmentActivity implements View.OnClickListener, 
								MusicPlayService.OnStateChangeListener{
	
    static final String TAG = "MainFragmentActivity"; 
    /**
     * Set in onCreate to the most recently created instance, and cleared when that one is
     * destroyed.
     */
    public static MainFragmentActivity MainAct;
    public ViewPagerAdapter mAdapter;
    
    // MusicPlayService stuff
	MusicPlayService mService;
	/**
	 * True only between onServiceConnected and onStop or onServiceDisconnected; mService may be
	 * used only while it is true.
	 */
	boolean mBound = false;
	boolean mHasMenuKey;
	
    private ViewPager mViewPager;
    /**
     * Index of the visible pager page; the page listener updates it, onPause saves it under
     * Prefs_CurrentTab and onResume reloads it.
     */
    private int mCurrentTab = 0;
    
    /**
     * Set by the quit menu item, which has already stored the playlist, so onPause skips storing
     * it a second time.
     */
    boolean mIsFinishRequested = false;
	
	/**
	 * Serves as the request code for the settings activity and is matched again in
	 * onActivityResult.
	 */
	public static final int RESULT_SETTINGS = 2;
	
	// Preference String for onPause()
	public static final String Prefs_ArtistListPos = "ARPOS";
	public static final String Prefs_AlbumListPos = "ALPOS";
	public static final String Prefs_FolderListPos = "FOPOS";
	public static final String Prefs_FolderListPath = "FOPATH";
	public static final String Prefs_SongListPos = "SLPOS";
	public static final String Prefs_PlayListPos = "PLPOS";
	public static final String Prefs_CurrentTab = "CURTAB";
	
	public static final String ACTION_PLAYLIST = "com.acidzazz.elnovia.main.ACTION_PLAYLIST";
	
	
	// footer related vars
	ImageView mFPlayerAlbumart;
	TextView mFPlayerTVArtist;
	TextView mFPlayerTVSong;
	TextView mFPlayerTVAlbum;
	ImageButton mFPlayerBtnPlay;
	
	
	public AdView adView;
	
	// popup menu handler	
	ImageButton mOptionMenuButton;
	static ProgressDialog PDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MainAct = this;
        setContentView(R.layout.main_page3);
		// The hardware volume keys then adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // to recall currently song played even it is killed
        MusicPlayService.currentlySelected = GPUtil.getPrefInt(MainFragmentActivity.this, getString(R.string.pref_current_song), MusicPlayService.currentlySelected);
	}
	
    /**
     * API 10 and below always report a menu key; API 11 to 13 fall through as false; API 14 and up
     * ask ViewConfiguration. The TargetApi annotation covers hasPermanentMenuKey, which is reached
     * only under the version check.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean hasMenuKey(){
		boolean hasMenuKey = false;
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
			hasMenuKey = true;
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		}
		Log.i(TAG, "has permanent menu key? "+hasMenuKey);
		return hasMenuKey;

	}

	@Override
	protected void onStart() {
		super.onStart();
		
		/* Bind to MusicPlayService */
		Intent intent = new Intent(this, MusicPlayService.class);
		// BIND_AUTO_CREATE creates the service if needed; mService stays unusable until
		// mConnection reports the connection.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		/* Unbind from MusicPlayService; the binding from onStart stands even before it connects */
		unbindService(mConnection);
		mBound = false;
	}
	
	@Override
	protected void onPause() {
		GPUtil.savePrefInt(this, Prefs_CurrentTab, mCurrentTab);
        if (!mIsFinishRequested) {
        	Log.i(TAG, "onPause: storeObject");
            MusicProvider.storePlayList(this);
		}        	        		
		// The listener is removed only while bound; registering it again happens through a service
		// Intent in onResume.
		if(mBound) {
			Log.i(TAG, "unregisterOnStateChangeListener");
			mService.unregisterOnStateChangeListener(this);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
    	
		Log.i(TAG, "registerOnStateChangeListener");
		
		// register activity callback
		Intent intent = new Intent(this, MusicPlayService.class);	
		// The service does the registration when it receives this action, rather than a direct
		// call. bindService connects asynchronously, so the binding from onStart may not be ready
		// when onResume runs.
		intent.setAction("com.acidzazz.elnovia.action.ACTION_REGISTER_MAINACT");
		startService(intent);

		// reload previous tab index
		mCurrentTab = PreferenceManager.getDefaultSharedPreferences(this).getInt(Prefs_CurrentTab, 0);
		Log.i(TAG, "mCurrentTab in SharedPreferences: "+mCurrentTab);

		// setUpView must run before setCurrentItem, updateSongInfo and updateButtons, because it
		// creates the pager adapter and looks up the footer views they use. It runs on every
		// resume, so a fresh ViewPagerAdapter replaces the old one each time.
		setUpView();
        
        mViewPager.setCurrentItem(mCurrentTab);
        Log.i(TAG, "setCurrentItem: "+mCurrentTab);
        
		updateSongInfo();
		updateButtons();
        
		super.onResume();
	}

	private void setUpView(){
		mOptionMenuButton = (ImageButton) findViewById(R.id.main_btn_menu);		
		mOptionMenuButton.setOnClickListener(this); // for Option menu
		
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mAdapter = new ViewPagerAdapter(MainFragmentActivity.this, getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        
        // With a hardware menu key the on-screen menu button is hidden, and the options menu is
        // opened with the key instead.
        mHasMenuKey = hasMenuKey();
        if(mHasMenuKey) {
        	// Change layout's visibility Gone
        	findViewById(R.id.main_btn_menu).setVisibility(View.GONE);
        }		
        
		//************* Footer Player Control action **************
 		LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.fpc_linearLayout1);
 		linearLayout1.setOnClickListener(this);
 		//
 		mFPlayerAlbumart = (ImageView) findViewById(R.id.fpc_albumart);
 		mFPlayerAlbumart.setOnClickListener(this);
 		mFPlayerTVArtist = (TextView) findViewById(R.id.fpc_tv_artist);
 		mFPlayerTVSong = (TextView) findViewById(R.id.fpc_tv_song);
 		mFPlayerTVAlbum = (TextView) findViewById(R.id.fpc_tv_album);
		
		// This selected state is the flag enableFooterMarquee toggles; it starts on here until
		// updateButtons sets it from the playback state.
		mFPlayerTVArtist.setSelected(true);
		mFPlayerTVSong.setSelected(true);
		mFPlayerTVAlbum.setSelected(true);
 		
         
 		mFPlayerBtnPlay = (ImageButton) findViewById(R.id.fpc_btn_play);
 		mFPlayerBtnPlay.setOnClickListener(this);
        //************* End ****************************************

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.sliding_tabs);
		tabs.setViewPager(mViewPager);
		tabs.setIndicatorColor(getResources().getColor(R.color.skin1_pink));
		
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		
			@Override
			public void onPageSelected(int position) {
				mCurrentTab = position;
			}		
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {		
			}		
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.action_settings:
		{		
			Intent i = new Intent(getApplicationContext(), UserSettingAct.class);
			startActivityForResult(i, RESULT_SETTINGS);
			break;
		}
		// Quit order: store the playlist and set mIsFinishRequested so onPause does not store it
		// again, tell the service to quit, then close MainPlayer if it is open, and finally close
		// this activity.
		case R.id.action_quit:
		{
			Log.i(TAG, "before aciton_quit: storeObject");			
			MusicProvider.storePlayList(this);
            mIsFinishRequested = true;
            
            Intent intent = new Intent(this, MusicPlayService.class);
			intent.setAction("com.acidzazz.elnovia.action.QUIT");
			startService(intent);
            
			// exit MainPlayer 
			if(MainPlayer.PlayerAct != null) {
				MainPlayer.PlayerAct.finish();
			}
			finish();
			break;
		}
		default:
			break;
		}
			
		// Returns false for every item, including the ones handled above.
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result from the settings screen, whatever its resultCode, leads to showUserSettings.
		switch(requestCode) {
		case RESULT_SETTINGS:
		{
			showUserSettings();
			break;
		}
		default:
			break;
		}
	}
	
	private void showUserSettings() {


	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fpc_albumart:
		case R.id.fpc_linearLayout1:{
			ActivityHandler.showPlayer(this);
			break;
		}
		case R.id.fpc_btn_play:{			
			// While bound the service is called directly; otherwise a TOGGLE_PLAYBACK Intent reaches
			// it. Any exception from the service is shown as a toast instead of propagating.
			try{
				if(mBound)
					mService.processPlayRequest();
				else
					startService(new Intent(this, MusicPlayService.class).setAction(MusicPlayService.ACTION_TOGGLE_PLAYBACK));
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.main_btn_menu:{
			PopupMenuHandler.showMainPopupMenuV11(this, v, null);
			break;
	    }
		default:
		}
		
	}
	
	public void showPlayList(){
		mViewPager.setCurrentItem(4);
	}
	
	private void updateSongInfo() {
		Log.i(TAG, "updateSong: MusicProvider.getStoredPlayList(this).size(): " + MusicProvider.getPlayList(this).size());
		// An empty playlist leaves the footer as it is. Otherwise a stale index is reset first:
		// with 3 songs and currentlySelected at 5, the index becomes 0 and the first song is
		// shown.
		if(MusicProvider.getPlayList(MainFragmentActivity.this).size() > 0) {
			// Check currently selected if it's valid
			if(MusicPlayService.currentlySelected >= MusicProvider.getPlayList(MainFragmentActivity.this).size()) {
				MusicPlayService.currentlySelected = 0;
			}
			MusicProvider.Item currentSong = MusicProvider.getPlayList(MainFragmentActivity.this).get(MusicPlayService.currentlySelected);
			updateSongInfo(currentSong);
		}	
	}
	
	public void updateSongInfo(MusicProvider.Item item) {
		Bitmap bm = GPUtil.getAlbumArt(this, item.getAlbumId());
		
		// If setting the image runs out of memory, the error is swallowed, the old image stays,
		// and the text fields below still update.
		try{
			if(bm != null) mFPlayerAlbumart.setImageBitmap(bm);
			else mFPlayerAlbumart.setImageResource(R.drawable.mp_albumart);
		}catch(OutOfMemoryError e){}

		mFPlayerTVArtist.setText(item.getArtist());
		mFPlayerTVSong.setText(item.getTitle());
		mFPlayerTVAlbum.setText(item.getAlbum());
	}
	
	public void enableFooterMarquee(boolean enable){
		mFPlayerTVArtist.setSelected(enable);
		mFPlayerTVSong.setSelected(enable);
		mFPlayerTVAlbum.setSelected(enable);		
	}
    
    public void setPositionOfFragmentPlaying(int curPos){
    }
    
	public void selectSong(){
		// When bound the service is called directly; otherwise a SELECT Intent starts or reaches
		// it, so the request still arrives before the connection is up.
		if(mBound)
			mService.processSelectRequest();
		else{
			Intent intent = new Intent(this, MusicPlayService.class);	
			intent.setAction("com.acidzazz.elnovia.action.SELECT");
			startService(intent);		
		}
	}
	
	/** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to MusicPlayService, cast the IBinder and get the service instance
            MusicPlayService.LocalBinder binder = (MusicPlayService.LocalBinder) service;
            // The cast to LocalBinder succeeds only for a service running in this process; from
            // here on mService can be called directly.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service's process goes away; mService is left set, but every use of
            // it checks mBound first.
            mBound = false;
        }
    };	
	
	public static void showProgressDialog(Context con){
		// The dialog is kept in the static PDialog, so only the most recent one can be dismissed;
		// hideProgressDialog must follow a showProgressDialog call.
		PDialog = ProgressDialog.show(con, "", "Loading...");
		Log.i(TAG, "showProgressDialog");
	}
	
	public static void hideProgressDialog(){
		PDialog.dismiss();
		Log.i(TAG, "hideProgressDialog");
	}

	@Override
	public void onStateChanged(MusicPlayService.State state) {
		// The passed state is only logged; updateButtons reads the service's static mState
		// instead.
		Log.i(TAG, "onStateChanged: " + state);
		updateButtons();
	}
	
	private void updateButtons() {
        // Playing shows the pause icon and scrolls the footer text; any other state shows the play
        // icon and stops the scrolling.
        if (MusicPlayService.mState == MusicPlayService.State.Playing) {
            mFPlayerBtnPlay.setImageResource(android.R.drawable.ic_media_pause);
            enableFooterMarquee(true);
		}			
		else {
            mFPlayerBtnPlay.setImageResource(android.R.drawable.ic_media_play);
            enableFooterMarquee(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (MainAct == this) {
			MainAct = null;
		}
		super.onDestroy();
	}
}
