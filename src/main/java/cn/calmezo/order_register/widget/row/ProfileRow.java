/*
 * Data for a profile row: a title and detail text plus the inherited action.
 */
package cn.calmezo.order_register.widget.row;

/**
 * “个人资料”操作项
 * 
 * 
 */
public class ProfileRow extends RowItem {
	public String title;
	public String detail;
}
