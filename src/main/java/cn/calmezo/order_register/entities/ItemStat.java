/*
 * Maps one row of a table stored through the xUtils database annotations, pairing a uid and a date
 * string with two counters, submit and toSubmit. The four-argument constructor fills everything
 * except the key, and the no-arg constructor leaves every field at its default.
 */
package cn.calmezo.order_register.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;

//所有表记录当天应该上交的数量和实际上交的记录
public class ItemStat {
    /**
     * The Java field _id is stored under the column name id. Objects built with the four-argument
     * constructor keep it at 0 until set_id is called.
     */
    @Id(column = "id")
    private int _id;

    @Column
    private String uid;

    @Column
    private String date;

    @Column
    private int submit;

    @Column
    private int toSubmit;

    public ItemStat() {
    }

    public ItemStat(String uid, String date, int submit, int toSubmit) {
        this.uid = uid;
        this.date = date;
        this.submit = submit;
        this.toSubmit = toSubmit;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int id) {
        this._id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSubmit() {
        return submit;
    }

    public void setSubmit(int submit) {
        this.submit = submit;
    }

    public int getToSubmit() {
        return toSubmit;
    }

    public void setToSubmit(int toSubmit) {
        this.toSubmit = toSubmit;
    }

    @Override
    public String toString() {
        return "ItemStat{" +
                "_id=" + _id +
                ", uid=" + uid +
                ", date='" + date + '\'' +
                ", submit=" + submit +
                ", toSubmit=" + toSubmit +
                '}';
    }
}
