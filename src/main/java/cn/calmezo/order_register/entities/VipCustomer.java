/*
 * Holds one frequent customer as Gson builds it from its fields, so each field name must match the
 * server's JSON key. All values pass through plain getters and setters with no checks, and the
 * class is Serializable, so a whole customer can go through Java serialization.
 */
package cn.calmezo.order_register.entities;

import java.io.Serializable;

/**
 * 常用客户, as the server sends it (Gson); stored by id. gender: 1 男, 2 女.
 */
public class VipCustomer implements Serializable {
    private String id;
    /**
     * siteId is a string, the same type UserInfo uses for its siteId.
     */
    private String siteId;
    private String name;
    private String tel;
    /**
     * idNum is kept as sent; IdCardValidator.validate can check it, but nothing here does.
     */
    private String idNum;
    private String remarks;
    /**
     * gender is an int and reads 0 when the server omits it, which is neither value named in the
     * class comment.
     */
    private int gender;
    private String nation;
    private String birthday;
    private String nativePlace;
    private String headPicUrl;
    /**
     * createTime is a long number and reads 0 when absent.
     */
    private long createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getNativePlace() {
        return nativePlace;
    }

    public void setNativePlace(String nativePlace) {
        this.nativePlace = nativePlace;
    }

    public String getHeadPicUrl() {
        return headPicUrl;
    }

    public void setHeadPicUrl(String headPicUrl) {
        this.headPicUrl = headPicUrl;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
