/*
 * Contract the wheel reads: how many items there are and the text drawn at each index.
 */
package cn.calmezo.order_register.widget.wheel.adapters;

/**
 * 滚轮数据适配器：条目数与各条目文字
 */
public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);
}
