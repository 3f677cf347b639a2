/*
 * Stand-in for the AutoLayout library (com.zhy.autolayout, not served by any
 * registry): AutoLinearLayout lays out exactly as the plain android.widget.LinearLayout; the screen-size scaling
 * of the library is not done.
 */
package com.zhy.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AutoLinearLayout extends LinearLayout {
    public AutoLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
