/*
 * Stand-in for the AutoLayout library (com.zhy.autolayout, not served by any
 * registry): AutoRelativeLayout lays out exactly as the plain android.widget.RelativeLayout; the screen-size scaling
 * of the library is not done.
 */
package com.zhy.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AutoRelativeLayout extends RelativeLayout {
    public AutoRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
