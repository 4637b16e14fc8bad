/*
 * Dialog preference for editing the equalizer with a preset spinner and five band bars. Every
 * change goes straight to the live Equalizer from UserSettingAct, or to a dummy one when there is
 * none. mCurrentSettings holds the state when the dialog opened and mNewSettings follows each
 * edit. On close these two are compared to revert or save. onCreateDialogView must run first,
 * because it sets the spinner, bars, level offset and both settings objects that the other
 * handlers use.
 */
package com.elnovia.gp2.ui;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.elnovia.gp2.MainFragmentActivity;
import com.elnovia.gp2.MusicEffect;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import mrgapless.gapless.player.R;

public class EqPreference extends DialogPreference implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
    static final String TAG = "EqPreference";

    /**
     * The context is cast to UserSettingAct in several places, so this preference must live in
     * that activity.
     */
    private Context mContext;
    private SeekBar[] mBands;

    private short mNumOfBands;
    /**
     * Also the spinner index of the trailing Custom entry.
     */
    private short mNumOfPresets;
    /**
     * Offset between band levels and seek progress: progress = level - mMinValue, so a range of
     * -1500..1500 maps level 0 to progress 1500.
     */
    private int mMinValue;
    private String mPresetName;

    private Spinner mSpinner;

    private Equalizer dummyEqualizer;
    private MediaPlayer dummyMediaPlayer;
    private AudioTrack dummyAudioTrack;

    private Equalizer.Settings mNewSettings;
    private Equalizer.Settings mCurrentSettings;

    public EqPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pref_eq, null);

        //detach the shared adView from its current parent
        AdView adView = null;
        if ((MainPlayer.PlayerAct != null) && (MainPlayer.PlayerAct.adView != null)) {
            adView = MainPlayer.PlayerAct.adView;
        } else if ((MainFragmentActivity.MainAct != null) && (MainFragmentActivity.MainAct.adView != null)) {
            adView = MainFragmentActivity.MainAct.adView;
        }

        if (adView != null) {
            LinearLayout adViewParent = (LinearLayout) view.findViewById(R.id.prefeq_admob_linearLayout);
            // A View can have only one parent, so the ad view is removed from its old parent
            // first; addView would throw otherwise.
            ViewGroup adViewOldParent = (ViewGroup) adView.getParent();
            if (adViewOldParent != null) {
                adViewOldParent.removeView(adView);
            }
            adViewParent.addView(adView);
        }

        Equalizer mEq = ((UserSettingAct) mContext).getEqualizer();

        // If there is no live equalizer, a throwaway AudioTrack supplies an audio session so that
        // presets and band ranges can still be read. Preset picks and band moves then act on this
        // dummy, also when it refuses the saved settings.
        if (mEq == null) {
            dummyAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 7056, AudioTrack.MODE_STREAM);
            dummyEqualizer = new Equalizer(0, dummyAudioTrack.getAudioSessionId());
            mEq = dummyEqualizer;
            try {
                dummyEqualizer.setProperties(MusicEffect.currentEqSettings);
            } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e1) {
            }
        }

        // mCurrentSettings is what a cancel restores; if the equalizer cannot report its state,
        // the normal settings string is used instead.
        try {
            mCurrentSettings = mEq.getProperties();
        } catch (IllegalStateException | NullPointerException e1) {
            mCurrentSettings = new Equalizer.Settings(MusicEffect.eqSettingsNormalVal);
        }
        // Parsed from the global settings' string form, giving a separate object that holds the
        // edits.
        mNewSettings = new Equalizer.Settings(MusicEffect.currentEqSettings.toString());

        // Without a preset count the dialog is returned with no spinner or bar listeners, but both
        // settings objects are already set for onDialogClosed.
        try {
            mNumOfPresets = mEq.getNumberOfPresets();
        } catch (IllegalStateException e2) {
            return view;
        }
        ArrayList<String> presetList = new ArrayList<String>();

        // Spinner entries are presets 0..n-1 followed by Custom at index n; with 5 presets, Custom
        // sits at index 5.
        for (short i = 0; i < mNumOfPresets; i++) {
            presetList.add(mEq.getPresetName(i));
        }
        presetList.add(mContext.getString(R.string.prefact_eq_custom_name));

        mMinValue = mEq.getBandLevelRange()[0];
        int max = mEq.getBandLevelRange()[1];
        Log.i(TAG, "min: " + mMinValue + " / max: " + max);
        int range = max - mMinValue;

        try {
            mSpinner = (Spinner) view.findViewById(R.id.prefeq_sp_preset);
            ArrayAdapter<String> presetAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_dropdown_item, presetList);
            mSpinner.setAdapter(presetAdapter);
            // A current preset of -1 selects the Custom entry, and each index is checked against
            // the spinner count, falling back to entry 0.
            if (mEq.getCurrentPreset() == -1) {
                if (mNumOfPresets < mSpinner.getCount()) {
                    mSpinner.setSelection(mNumOfPresets);
                } else {
                    mSpinner.setSelection(0);
                }
            } else {
                if (mEq.getCurrentPreset() < mSpinner.getCount()) {
                    mSpinner.setSelection(mEq.getCurrentPreset());
                } else {
                    mSpinner.setSelection(0);
                }
            }
            mSpinner.setOnItemSelectedListener(this);
        } catch (IndexOutOfBoundsException ignored) {
        }

        // The layout has exactly five band bars; bars beyond the device's band count are
        // disabled.
        mNumOfBands = 5;
        mBands = new SeekBar[mNumOfBands];

        mBands[0] = (SeekBar) view.findViewById(R.id.prefeq_sb_band1);
        mBands[1] = (SeekBar) view.findViewById(R.id.prefeq_sb_band2);
        mBands[2] = (SeekBar) view.findViewById(R.id.prefeq_sb_band3);
        mBands[3] = (SeekBar) view.findViewById(R.id.prefeq_sb_band4);
        mBands[4] = (SeekBar) view.findViewById(R.id.prefeq_sb_band5);

        for (SeekBar band : mBands) {
            // Every bar spans progress 0..range, which covers the whole band level range once
            // offset by mMinValue.
            band.setMax(range);
            band.setOnSeekBarChangeListener(this);
        }
        for (int i = mEq.getNumberOfBands(); i < mNumOfBands; i++) {
            mBands[i].setEnabled(false);
        }

        drawEQBands(mEq); //draw init values

        return view;
    }

    /**
     * On cancel, the live equalizer is restored to the settings captured when the dialog opened.
     * On OK, the new settings become global and are persisted. The dummy objects are released
     * either way.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {

        Log.i(TAG, "onDialogClosed) mCurrentSettings: " + mCurrentSettings.toString() + " / mNewSettings: " + mNewSettings.toString());

        if (!positiveResult) {
            Equalizer mEq = ((UserSettingAct) mContext).getEqualizer();
            if (mEq != null) {
                // Settings are compared by string form; if nothing was edited, the live equalizer
                // is left alone.
                if (!mCurrentSettings.toString().equals(mNewSettings.toString())) {
                    try {
                        mEq.setProperties(mCurrentSettings);
                    } catch (Exception e) {
                    }

                }
            }
        } else {

            if (!mCurrentSettings.toString().equals(mNewSettings.toString())) {
                // The edits become the global settings and, if persistence is enabled, are stored
                // as their string form.
                MusicEffect.currentEqSettings = mNewSettings;
                if (shouldPersist()) {
                    persistString(mNewSettings.toString());
                }
            }
            ((UserSettingAct) mContext).updateEqSummary("Preset: " + mPresetName);
        }

        // Dummy objects exist only when there was no live equalizer, and are released on both OK
        // and cancel.
        if (dummyEqualizer != null) dummyEqualizer.release();
        if (dummyMediaPlayer != null) dummyMediaPlayer.release();
        if (dummyAudioTrack != null) dummyAudioTrack.release();

    }

    /**
     * Picking Custom re-applies the latest edited settings; picking a preset applies it and copies
     * its properties into mNewSettings. In both cases the bars are then redrawn from the
     * equalizer.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Equalizer mEq = ((UserSettingAct) mContext).getEqualizer();
        if (mEq == null) mEq = dummyEqualizer;
        if (mEq != null) {
            if (pos == mNumOfPresets) {
                try {
                    mEq.setProperties(mNewSettings);
                } catch (Exception e) {
                }

                mPresetName = "Custom";
            } else {
                mEq.usePreset((short) pos);
                mNewSettings = mEq.getProperties();
                mPresetName = mEq.getPresetName((short) pos);
            }

            Log.i(TAG, "PRESET changed!!!: " + mEq.getProperties().toString());
            drawEQBands(mEq);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Sets each bar to level minus mMinValue, stopping at the smaller of the bar count and the
     * device band count.
     */
    private void drawEQBands(Equalizer mEq) {
        if (mEq != null) {
            for (short i = 0; i < mBands.length && i < mEq.getNumberOfBands(); i++) {
                mBands[i].setProgress(mEq.getBandLevel(i) - mMinValue);
            }
        }
    }

    /**
     * Levels are applied only when a drag ends, in onStopTrackingTouch, not on every progress
     * step.
     */
    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Any bar move switches the spinner to Custom and keeps that entry's label for the summary.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seek) {

        mSpinner.setSelection(mNumOfPresets);
        mPresetName = (String) mSpinner.getAdapter().getItem(mNumOfPresets);

        int value = seek.getProgress();

        Equalizer mEq = ((UserSettingAct) mContext).getEqualizer();

        if (mEq == null) mEq = dummyEqualizer;

        for (short i = 0; i < mBands.length; i++) {
            if (seek.equals(mBands[i])) {
                // Converts progress back to a level. Example: min -1500 and progress 2000 give
                // 500.
                mEq.setBandLevel(i, (short) (mMinValue + value));
                break;
            }
        }

        // Read back from the equalizer, so mNewSettings carries the new band level together with
        // the others.
        mNewSettings = mEq.getProperties();

        Log.i(TAG, "BAND changed!!!: " + mEq.getProperties().toString());
        Log.i(TAG, "custom preset? " + mEq.getCurrentPreset());
    }

}
