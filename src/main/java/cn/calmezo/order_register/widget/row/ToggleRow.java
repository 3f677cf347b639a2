/*
 * Data for a switch row: icon, label and initial checked state; the constructor leaves the
 * inherited action null.
 */
package cn.calmezo.order_register.widget.row;

/**
 * 状态开关操作项
 * 
 */
public class ToggleRow extends RowItem {
    public int iconRes;
    public String text;
    public boolean checked;

    public ToggleRow(int iconRes, String text, boolean checked) {
        this.iconRes = iconRes;
        this.text = text;
        this.checked = checked;
    }
}
