/*
 * Checkbox preference whose title may wrap over several lines rather than being held to one line,
 * done by adjusting the title view after the standard binding.
 */
package com.valbeto.kicik.sureler;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up only after super has bound the row; layouts without a view under the framework
        // title id are skipped, keeping the default binding.
        TextView t = (TextView) holder.findViewById(android.R.id.title);
        if (t != null) {
            t.setSingleLine(false);
        }
    }
}
