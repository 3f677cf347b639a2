/*
 * Data for a standard row: icon resource, label, optional description, whether to show the arrow,
 * plus the inherited action.
 */
package cn.calmezo.order_register.widget.row;

/**
 * 标准操作项
 */
public class NormalRow extends RowItem {
    public int iconRes;
    public String text;
    public String desc;
    public boolean showArrow;

    public NormalRow(int iconRes, String text, RowActionEnum action, boolean showArrow) {
        this.iconRes = iconRes;
        this.text = text;
        this.action = action;
        this.showArrow = showArrow;
    }
}
