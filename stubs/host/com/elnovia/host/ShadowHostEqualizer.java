/*
 * Stand-in for the device's equalizer: Robolectric's ShadowEqualizer keeps each parameter apart,
 * so a band level or the preset is unanswerable until set (getBandLevel throws) and setProperties
 * and setBandLevel never see each other. This keeps the levels and the preset together, as a
 * device does: 5 bands, no presets, a 0..0 level range (Robolectric's defaults).
 */
package com.elnovia.host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class ShadowHostEqualizer extends ShadowEqualizer {
	private short preset = -1;
	private final short[] levels = new short[5];

	@Implementation
	protected void setBandLevel(short band, short level) {
		levels[band] = level;
		preset = -1;
	}

	@Implementation
	protected short getBandLevel(short band) {
		return levels[band];
	}

	@Implementation
	protected short getCurrentPreset() {
		return preset;
	}

	@Implementation
	protected Equalizer.Settings getProperties() {
		Equalizer.Settings settings = new Equalizer.Settings();
		settings.curPreset = preset;
		settings.numBands = (short) levels.length;
		settings.bandLevels = levels.clone();
		return settings;
	}

	@Implementation
	protected void setProperties(Equalizer.Settings settings) {
		if (settings.numBands != levels.length || settings.bandLevels.length != levels.length) {
			throw new IllegalArgumentException("settings invalid band count: " + settings.numBands);
		}
		preset = settings.curPreset;
		System.arraycopy(settings.bandLevels, 0, levels, 0, levels.length);
	}
}
