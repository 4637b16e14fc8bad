/*
 * A dialog preference that only displays the inflated contributor layout and has no value to save.
 */
package com.elnovia.gp2.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import mrgapless.gapless.player.R;

public class ContributerPreference extends DialogPreference {

    public ContributerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A null negative text removes the cancel button, so the dialog has only its positive
        // button.
        setNegativeButtonText(null);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return inflater.inflate(R.layout.pref_contributer, null);
    }
}
