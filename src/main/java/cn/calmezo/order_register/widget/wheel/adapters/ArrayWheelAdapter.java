/*
 * Adapts a Java array to WheelViewAdapter: the count is the array length and each item's text is
 * the element's string form.
 */
package cn.calmezo.order_register.widget.wheel.adapters;

import android.content.Context;

/**
 * 数组滚轮适配器：条目文字为各元素的toString()
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
    private T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        T item = items[index];
        // A null element shows as empty text.
        return item == null ? "" : item.toString();
    }
}
