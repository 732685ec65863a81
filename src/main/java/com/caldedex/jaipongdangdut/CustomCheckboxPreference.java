/*
 * Lets a checkbox preference's title wrap: the constructors only pass their arguments to the
 * superclass, and binding lets the superclass fill the row before turning off single-line mode on
 * the title view, if the row has one.
 */
package com.caldedex.jaipongdangdut;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A checkbox preference whose title may span several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Customizes the preference view
     * 
     * @param holder the view holder
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass binds first, so the title text is set before its line mode changes.
        super.onBindViewHolder(holder);
        // Let the title span several lines
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // A row layout may have no view with the standard title id, so a null lookup is skipped.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
