/*
 * Shows a dialog for editing a crossfade value and an auto flag, and saves both to the default
 * shared preferences only when the dialog is confirmed. mValue is the single value shared by the
 * three digit pickers and the seek bar: each control's listener updates mValue and then refreshes
 * the other controls from it. When the dialog opens, the current value and flag are read from the
 * hosting UserSettingAct, and the shared ad view is moved into the dialog's layout. In auto mode
 * the controls are disabled and the value comes from the activity's auto setting.
 */
package com.elnovia.gp2.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.elnovia.gp2.MainFragmentActivity;
import com.google.android.gms.ads.AdView;

import mrgapless.gapless.player.R;

public class GaplessPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener,
        NumberPicker.OnValueChangeListener {
    private static final String androidns="http://schemas.android.com/apk/res/android";

    /**
     * Must be a UserSettingAct, because onCreateDialogView and onCheckedChanged cast it to read
     * the stored settings.
     */
    private Context mContext;

    private SeekBar mSeekBar;
    private CheckBox mCheckBox;
    private NumberPicker mNPicker1, mNPicker2, mNPicker3;

    private String mSuffix = null;
    /**
     * The pickers can represent 0 to 9990 in steps of 10, and the units digit is never shown.
     */
    private int mValue = 0;

    private boolean mIsGaplessAuto;

    final static String TAG = "GaplessPreference";
    /**
     * maxValue and seekBarMax make each seek bar step worth 10. For example, progress 999 maps to
     * 999*9990/999 = 9990.
     */
    private final static int maxValue = 9990;
    private final static int seekBarMax = 999;
    public GaplessPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        mSuffix = " " + mContext.getString(R.string.prefact_gapless_unit);
    }

    @Override
    protected View onCreateDialogView() {
        View view = ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pref_gap,
                null);

        // Detach the shared ad view from whichever layout currently holds it
        AdView mAdView = null;
        // The player activity's ad view is used first, and the main activity's ad view only when
        // the player's is absent.
        if (null != MainPlayer.PlayerAct && null != MainPlayer.PlayerAct.adView) {
            mAdView = MainPlayer.PlayerAct.adView;
        } else if (null != MainFragmentActivity.MainAct && null != MainFragmentActivity.MainAct.adView) {
            mAdView = MainFragmentActivity.MainAct.adView;
        }
        if (null != mAdView) {
            LinearLayout linearLayout = (LinearLayout) view
                    .findViewById(R.id.prefgap_admob_linearLayout);
            // A view can have only one parent, so it must be removed from its old parent before
            // addView, or addView throws.
            ViewGroup adViewOldParent = (ViewGroup) mAdView.getParent();
            if (null != adViewOldParent) {
                adViewOldParent.removeView(mAdView);
            }
            linearLayout.addView(mAdView);
        }

        // Each picker holds a single decimal digit, 0 to 9.
        mNPicker1 = (NumberPicker)view.findViewById(R.id.prefgap_np1);
        mNPicker1.setMinValue(0);
        mNPicker1.setMaxValue(9);
        mNPicker1.setOnValueChangedListener(this);

        mNPicker2 = (NumberPicker)view.findViewById(R.id.prefgap_np2);
        mNPicker2.setMinValue(0);
        mNPicker2.setMaxValue(9);
        mNPicker2.setOnValueChangedListener(this);

        mNPicker3 = (NumberPicker)view.findViewById(R.id.prefgap_np3);
        mNPicker3.setMinValue(0);
        mNPicker3.setMaxValue(9);
        mNPicker3.setOnValueChangedListener(this);

        mSeekBar = (SeekBar)view.findViewById(R.id.prefgap_sb);
        mSeekBar.setOnSeekBarChangeListener(this);

        mCheckBox = (CheckBox)view.findViewById(R.id.prefgap_auto);
        mCheckBox.setOnCheckedChangeListener(this);

        mValue = ((UserSettingAct)mContext).getCrossFading();
        mIsGaplessAuto = ((UserSettingAct)mContext).getIsGaplessAuto();
        mCheckBox.setChecked(mIsGaplessAuto);
        mSeekBar.setEnabled(!mIsGaplessAuto);
        mNPicker1.setEnabled(!mIsGaplessAuto);
        mNPicker2.setEnabled(!mIsGaplessAuto);
        mNPicker3.setEnabled(!mIsGaplessAuto);

        // In auto mode the displayed value is replaced by the auto value, which is also what gets
        // saved if the dialog is confirmed.
        if (mIsGaplessAuto) {
            mValue = ((UserSettingAct)mContext).getAutoCrossFading();
        }
        Log.i(TAG, "mValue: " + mValue);

        // The max must be set before setSeekBarProgress; otherwise progress above the default max
        // would be clamped.
        mSeekBar.setMax(seekBarMax);

        setSeekBarProgress();
        setNumberPickers();

        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        // setProgress called from setSeekBarProgress also triggers this callback with fromTouch
        // false, so the guard stops picker changes from echoing back.
        if (fromTouch) {
            // For example, progress 500 gives 500*9990/999 = 5000, so the pickers show 5, 0, 0.
            mValue = (value * maxValue) / seekBarMax;
            setNumberPickers();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {}
    @Override
    public void onStopTrackingTouch(SeekBar seek) {}

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // On cancel nothing is written, and the next opening reloads mValue from the activity,
        // discarding the edits.
        if (positiveResult) {
            Log.i(TAG, "onDialogClosed) mValue: " + mValue);
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt(mContext.getString(R.string.pref_crossfading), mValue);
            edit.putBoolean(mContext.getString(R.string.pref_crossfading_auto),
                    mIsGaplessAuto);
            // commit writes synchronously before the dialog finishes closing.
            edit.commit();
            super.onDialogClosed(positiveResult);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mIsGaplessAuto = isChecked;
        mSeekBar.setEnabled(!mIsGaplessAuto);
        mNPicker1.setEnabled(!mIsGaplessAuto);
        mNPicker2.setEnabled(!mIsGaplessAuto);
        mNPicker3.setEnabled(!mIsGaplessAuto);
        // Unchecking auto keeps the auto value in mValue rather than restoring the earlier manual
        // value.
        if (mIsGaplessAuto) {
            mValue = ((UserSettingAct)mContext).getAutoCrossFading();
        }
        setNumberPickers();
        setSeekBarProgress();
    }

    // The three pickers hold the thousands, hundreds and tens digits of the value
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        int val1 = 0, val2 = 0, val3 = 0;
        // The picker that changed reports newVal, and the other two digits are read from their
        // widgets. For example, 1, 2, 3 gives 1230.
        if (picker.equals(mNPicker1)) {
            val1 = (newVal) * 1000;
            val2 = mNPicker2.getValue() * 100;
            val3 = mNPicker3.getValue() * 10;
        } else if (picker.equals(mNPicker2)) {
            val1 = (mNPicker1.getValue()) * 1000;
            val2 = (newVal) * 100;
            val3 = mNPicker3.getValue() * 10;
        } else if (picker.equals(mNPicker3)) {
            val1 = (mNPicker1.getValue()) * 1000;
            val2 = (mNPicker2.getValue()) * 100;
            val3 = (newVal) * 10;
        } else {
            // A picker other than the three built here leaves mValue unchanged.
            return;
        }
        mValue = val1 + val2 + val3;
        setSeekBarProgress();
    }

    private void setNumberPickers() {
        // For example, 4567 splits into 4, 5, 6, and the 7 is dropped.
        int val1 = mValue / 1000;
        int val2 = (mValue % 1000) / 100;
        int val3 = (mValue % 100) / 10;
        mNPicker1.setValue(val1);
        mNPicker2.setValue(val2);
        mNPicker3.setValue(val3);
    }

    private void setSeekBarProgress() {
        // Integer division truncates, so 1235 gives 1235*999/9990 = 123.
        mSeekBar.setProgress((mValue * seekBarMax) / maxValue);
    }
}
