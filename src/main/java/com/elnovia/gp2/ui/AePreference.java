package com.elnovia.gp2.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.elnovia.gp2.MusicEffect;

import mrgapless.gapless.player.R;

/**
 * Audio effect preference dialog with bass boost and virtualizer strength bars (0 to 1000).
 * Changes are applied live and are reverted on cancel.
 */
public class AePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    static final String TAG = "AePreference";

    private Context mContext;
    private SeekBar mBBSeekBar;
    private SeekBar mVRSeekBar;

    public AePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pref_ae, null);

        mBBSeekBar = (SeekBar) view.findViewById(R.id.prefae_sb_bb);
        mBBSeekBar.setMax(1000);
        mBBSeekBar.setProgress(MusicEffect.currentBBStrength);
        mBBSeekBar.setOnSeekBarChangeListener(this);

        mVRSeekBar = (SeekBar) view.findViewById(R.id.prefae_sb_vr);
        mVRSeekBar.setMax(1000);
        mVRSeekBar.setProgress(MusicEffect.currentVRStrength);
        mVRSeekBar.setOnSeekBarChangeListener(this);

        return view;
    }

    /**
     * On OK the strengths become global and are stored; on cancel the live effects get the
     * strengths they had when the dialog opened.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        Log.i(TAG, "onDialogClosed) bb: " + mBBSeekBar.getProgress() + " / vr: " + mVRSeekBar.getProgress());

        if (positiveResult) {
            MusicEffect.currentBBStrength = (short) mBBSeekBar.getProgress();
            MusicEffect.currentVRStrength = (short) mVRSeekBar.getProgress();

            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            edit.putInt(mContext.getString(R.string.pref_bb_key), MusicEffect.currentBBStrength);
            edit.putInt(mContext.getString(R.string.pref_vr_key), MusicEffect.currentVRStrength);
            edit.commit();

            ((UserSettingAct) mContext).updateAeSummary(mContext.getString(R.string.prefact_summary_bb) + ": " + MusicEffect.currentBBStrength);
        } else {
            applyStrengths(MusicEffect.currentBBStrength, MusicEffect.currentVRStrength);
        }
    }

    private void applyStrengths(short bbStrength, short vrStrength) {
        BassBoost bassBoost = ((UserSettingAct) mContext).getBassBoost();
        if (bassBoost != null) {
            bassBoost.setStrength(bbStrength);
        }
        Virtualizer virtualizer = ((UserSettingAct) mContext).getVirtualizer();
        if (virtualizer != null) {
            virtualizer.setStrength(vrStrength);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        applyStrengths((short) mBBSeekBar.getProgress(), (short) mVRSeekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
