/*
 * Checkbox preference whose constructors all pass straight through to the support-library
 * CheckBoxPreference; the only change is that its bound title view may span several lines.
 */
package com.caldedex.sholawatmerdu;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

  public CustomCheckboxPreference(Context ctx) {
    super(ctx);
  }

  public CustomCheckboxPreference(Context ctx, AttributeSet attr) {
    super(ctx,attr);
  }

  public CustomCheckboxPreference(Context ctx, AttributeSet attr, int defaultStyle) {
    super(ctx,attr,defaultStyle);
  }

  public CustomCheckboxPreference(Context ctx, AttributeSet attr, int defaultStyle,
    int defaultResId) {
    super(ctx,attr,defaultStyle,defaultResId);
  }

  // let the title wrap over several lines
  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // The title is found by the platform's standard title id.
    TextView t = (TextView)holder.findViewById(android.R.id.title);
    // If the bound layout has no such view, the title is left as the superclass set it.
    if (t!=null) {
      t.setSingleLine(false);
    }
  }
}
