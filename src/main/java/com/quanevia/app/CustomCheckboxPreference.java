/*
 * A checkbox preference whose title can wrap over several lines. After the parent binds the row,
 * it looks up the title TextView by android.R.id.title and turns single-line mode off. The four
 * constructors only pass their arguments on to CheckBoxPreference.
 */
package com.quanevia.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(final Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomCheckboxPreference(final Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(final Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // A row layout with no view of that id keeps the binding the parent gave it.
        if(titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
