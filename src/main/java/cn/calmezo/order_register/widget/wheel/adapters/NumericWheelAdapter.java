/*
 * Presents the consecutive integers from minValue to maxValue as wheel items, with index 0 being
 * minValue.
 */
package cn.calmezo.order_register.widget.wheel.adapters;

import android.content.Context;

/**
 * 数字滚轮适配器：minValue到maxValue（含），可按format格式化
 */
public class NumericWheelAdapter implements WheelViewAdapter {
    private int minValue;
    private int maxValue;
    private String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        // Both ends are included: 1..12 gives 12 items.
        return maxValue - minValue + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        int value = minValue + index;
        // format is a String.format pattern taking one int, e.g. "%02d" turns 5 into "05"; without
        // a format the plain decimal is used.
        return format != null ? String.format(format, value) : Integer.toString(value);
    }
}
