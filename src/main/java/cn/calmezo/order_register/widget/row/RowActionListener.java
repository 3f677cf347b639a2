/*
 * Callback through which row views report the action of a tapped row.
 */
package cn.calmezo.order_register.widget.row;

public interface RowActionListener {
    void onAction(RowActionEnum action);
}
