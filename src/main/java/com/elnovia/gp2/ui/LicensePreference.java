/*
 * Shows a dialog containing the inflated license layout, with only a positive button.
 */
package com.elnovia.gp2.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import mrgapless.gapless.player.R;

public class LicensePreference extends DialogPreference {

    public LicensePreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Clearing the negative button text removes the cancel button from the dialog.
        setNegativeButtonText(null);
    }
	
	@Override
    protected View onCreateDialogView() {
        return ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pref_license,
                null);
    }
}
