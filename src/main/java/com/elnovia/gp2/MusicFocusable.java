/*
 * Callback contract for a class that reacts to gaining or losing audio focus, where canDuck
 * separates lowering the volume from stopping.
 */
package com.elnovia.gp2;

public interface MusicFocusable {
	/** Signals that audio focus was gained. */
    public void onGainedAudioFocus();

    /**
     * Signals that audio focus was lost.
     *
     * @param canDuck If true, audio may duck (play at lowered volume). 
     * Otherwise, audio should stop.
     */
    public void onLostAudioFocus(boolean canDuck);
}
