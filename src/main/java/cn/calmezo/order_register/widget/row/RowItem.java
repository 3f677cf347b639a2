/*
 * Base row data; a null action makes the normal and profile row views draw the row without a click
 * handler.
 */
package cn.calmezo.order_register.widget.row;

/**
 * 操作项基类
 *
 */
public class RowItem {
    public RowActionEnum action;
}
