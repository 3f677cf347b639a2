/*
 * Holds one employee entry that Gson fills through its fields, so the field names must match the
 * JSON keys; the counts read 0 when absent.
 */
package cn.calmezo.order_register.entities;

/**
 * One entry of the users list of sites/refreshSiteAndUsers (Gson): a user and its bill counts.
 */
public class RespEmployee {
    private UserInfo user;
    private int userBillCount;
    private int userBillCountToday;

    public UserInfo getUser() {
        return user;
    }

    public int getUserBillCount() {
        return userBillCount;
    }

    public int getUserBillCountToday() {
        return userBillCountToday;
    }
}
