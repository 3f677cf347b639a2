/*
 * Identifies which settings action a row triggers; RowActionListener receives one of these values.
 */
package cn.calmezo.order_register.widget.row;

public enum RowActionEnum {
    NET_SETTING, MDF_PASSWORD, APP_UPGRADE, SITE_MANAGE, SET_BUSINESS, VIP_CUSTOMER,
    PICKUP_SETTING, SEND_SETTING;
}
