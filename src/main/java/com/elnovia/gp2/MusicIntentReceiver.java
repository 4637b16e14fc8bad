/*
 * Turns system broadcasts into MusicPlayService commands. Audio becoming noisy sends QUITALL, and
 * media-button key-down events map to the PLAY, NEXT, PREVIOUS, STOP or PAUSE actions. The headset
 * hook key is split into single and double clicks using static timing state and a delayed Runnable
 * on a shared Handler, so each decision depends on the previous press. Each Intent starts the
 * service, which reacts to its action string.
 */
package com.elnovia.gp2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

public class MusicIntentReceiver extends BroadcastReceiver {
	
	static final String TAG = "MusicIntentReceiver";
	
    /**
     * Window for a double click: a second hook press less than 700 ms after the previous one
     * counts as a double click.
     */
    static final long ignoreTimeMillis = 700L;
    /**
     * Static, so the press time carries across receiver instances; it is updated after every hook
     * press, single or double.
     */
    static long prevTimeMillis = 0;
    static boolean isDoubleClick = false;
    static Handler mHandler = new Handler();
    public static boolean isMediaButtonOn = true;
    
    /**
     * Saved on each onReceive so that mOneClick, which runs later, has a context to start the
     * service with.
     */
    Context mContext = null; // for delayed processing
    
    // this Runnable is executed 0.7 second later when a single click occurs 
    Runnable mOneClick = new Runnable() {
    	
    	@Override
    	public void run() {
    		// A double click sets isDoubleClick before this runs, so the single-click PLAY is
    		// suppressed even if the callback was not removed.
    		if(!isDoubleClick) {
    			Log.i(TAG, "single clicked");
                Intent intent = new Intent(mContext, MusicPlayService.class);
    			intent.setAction("com.acidzazz.elnovia.action.PLAY");
    			mContext.startService(intent);	
    		}
    	}
    };

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i(TAG, "context: " + context.toString() + " / prevTimeMillis: " + prevTimeMillis );
    	mContext = context;
    	
    	if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Log.i(TAG, "Headset disconnected by ACID");

            Intent serviceIntent = new Intent(context, MusicPlayService.class);
			serviceIntent.setAction("com.acidzazz.elnovia.action.QUITALL");
			context.startService(serviceIntent);
            
        // to process physical press key event receiver
        } else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) && isMediaButtonOn && intent.getExtras() != null ) {
        	KeyEvent keyEvent = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT) ;
            Log.i(TAG, "ACTION_MEDIA_BUTTON: " + keyEvent.getAction() + " : " + keyEvent.getKeyCode());
        	
            // Only key-down is acted on, so a press and its release send a single command.
            if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            	switch(keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                {
                	Log.i(TAG, "PLAY_PAUSE pressed");
                    Intent serviceIntent = new Intent(context, MusicPlayService.class);
        			serviceIntent.setAction("com.acidzazz.elnovia.action.PLAY");
        			context.startService(serviceIntent);
        			break;
                }
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                { 
                	Log.i(TAG, "NEXT pressed");
                    Intent serviceIntent = new Intent(context, MusicPlayService.class);
        			serviceIntent.setAction("com.acidzazz.elnovia.action.NEXT");
        			context.startService(serviceIntent);
        			break;
                }	                    
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                {
                	Log.i(TAG, "PREV pressed");	
                    Intent serviceIntent = new Intent(context, MusicPlayService.class);
        			serviceIntent.setAction("com.acidzazz.elnovia.action.PREVIOUS");
        			context.startService(serviceIntent);                    	
        			break;
                }	                    
                case KeyEvent.KEYCODE_MEDIA_STOP:
                {
                	Log.i(TAG, "STOP pressed");
                    Intent serviceIntent = new Intent(context, MusicPlayService.class);
        			serviceIntent.setAction("com.acidzazz.elnovia.action.STOP");
        			context.startService(serviceIntent);
        			break;
                }	                    
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                {
                	Log.i(TAG, "PAUSE pressed");
                    Intent serviceIntent = new Intent(context, MusicPlayService.class);
        			serviceIntent.setAction("com.acidzazz.elnovia.action.PAUSE");
        			context.startService(serviceIntent);
        			break;
                }	                    
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                {
                	Log.i(TAG, "PLAY pressed");
                    Intent serviceIntent = new Intent(context, MusicPlayService.class);
        			serviceIntent.setAction("com.acidzazz.elnovia.action.PLAY");
        			context.startService(serviceIntent);
        			break;
                }
                case KeyEvent.KEYCODE_HEADSETHOOK:
                {
                	Log.i(TAG, "KEYCODE_HEADSETHOOK");
                	
                	// Example: a press at 0 ms schedules PLAY for 700 ms. A second press at 400 ms
                	// is inside the window, so it cancels the pending PLAY and sends NEXT. A
                	// second press at 900 ms finds PLAY already sent and starts a new single
                	// click.
                	if (System.currentTimeMillis() - prevTimeMillis < ignoreTimeMillis) {
                		Log.i(TAG, "double clicked");
                		isDoubleClick = true;
                		mHandler.removeCallbacks(mOneClick, null);
                    	Intent serviceIntent = new Intent(context, MusicPlayService.class);
            			serviceIntent.setAction("com.acidzazz.elnovia.action.NEXT");
            			context.startService(serviceIntent);	
                	} else {
                		Log.i(TAG, "will call mHandler.postDelayed!!!");
                		isDoubleClick = false;
                		mHandler.postDelayed(mOneClick, ignoreTimeMillis);	
                	}
                	
            		// The time is recorded after a double click too, so a third quick press counts
            		// as another double click measured from the second press.
            		prevTimeMillis = System.currentTimeMillis();

                	break;
                }
                default:
                	Log.i(TAG, "No action => default: " + keyEvent.getKeyCode());
                }
            }
		}
    } // onReceive()
}
