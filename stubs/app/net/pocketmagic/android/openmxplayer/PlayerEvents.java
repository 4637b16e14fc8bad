/*
 * Stand-in for OpenMXPlayer's PlayerEvents (net.pocketmagic.android.openmxplayer): the callbacks
 * the player posts to the main looper.
 */
package net.pocketmagic.android.openmxplayer;

public interface PlayerEvents {
	void onPrepared();
	void onStart(String mime, int sampleRate, int channels, long duration);
	void onPlay();
	void onPlayUpdate(int percent, long currentms, long totalms);
	void onStop();
	void onError(String message);
	void onComplete();
}
