/*
 * Stand-in for the device's equalizer: Robolectric's ShadowEqualizer keeps each parameter apart,
 * so a band level or the preset is unanswerable until set (getBandLevel throws) and setProperties
 * and setBandLevel never see each other. This keeps the levels and the preset together, as a
 * device does: 5 bands, no presets, a 0..0 level range (Robolectric's defaults). A test may give
 * the device another band count and presets, each of which sets every band to 100 * (index + 1).
 */
package com.elnovia.host;

import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class ShadowHostEqualizer extends ShadowEqualizer {
	/** The device's band count and preset names, for the equalizers made after they are set. */
	public static short bands = 5;
	public static String[] presets = {};

	private short preset = -1;
	private final short[] levels = new short[bands];

	/** The Equalizer reads the band count and the presets as parameters 0, 7 and 8 (by index). */
	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		ByteBuffer param = parameter.order(ByteOrder.nativeOrder());
		switch (param.getInt(0)) {
		case 0:
			return Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(0, bands));
		case 7:
			return Optional.of(ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(0, (short) presets.length));
		case 8:
			return Optional.of(ByteBuffer.wrap((presets[param.getInt(4)] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
		default:
			return super.getDefaultParameter(parameter);
		}
	}

	@Implementation
	protected void usePreset(short index) {
		preset = index;
		Arrays.fill(levels, (short) (100 * (index + 1)));
	}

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
