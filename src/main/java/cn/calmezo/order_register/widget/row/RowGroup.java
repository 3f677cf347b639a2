/*
 * Holds the items for one GroupView; the constructor sets only items, so title stays null unless
 * assigned.
 */
package cn.calmezo.order_register.widget.row;

import java.util.ArrayList;

/**
 * 分组布局类
 *
 */
public class RowGroup {
    public ArrayList<RowItem> items;
    public String title;

    public RowGroup(ArrayList<RowItem> items) {
        this.items = items;
    }
}
