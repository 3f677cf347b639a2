/*
 * Holds one user: account and pwd as typed at login, uid from the session, the server's profile
 * fields and two bill counters. parseUserJson copies the profile out of a server object and
 * getUserJson writes it back with account added; the bill counters move only through their
 * setters.
 */
package cn.calmezo.order_register.entities;

import cn.calmezo.order_register.util.AppUtils;

import com.lidroid.xutils.db.annotation.Id;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户. Stored by account; uid is the session id of the login. status: 0/1 资料待完善, 2 在职, 3 失效.
 * The JSON pair carries the server's user keys, never pwd or uid.
 */
public class UserInfo {
    /**
     * account is the key column; it is set by the constructor or setAccount, never by
     * parseUserJson.
     */
    @Id(column = "account")
    private String account;
    private String pwd;
    private String uid;
    private String id;
    private String name;
    private String tel;
    private String siteId;
    private String nation;
    private String birthday;
    private String nativePlace;
    private String idNum;
    private String headPicUrl;
    private String operatorId;
    /**
     * role, status, gender and operatorType are bytes, so the server's ints are cut to their low 8
     * bits on parse.
     */
    private byte role;
    private byte status;
    private byte gender;
    private byte operatorType;
    /**
     * createTime is a long and is written back as a number, unchanged.
     */
    private long createTime;
    private int billTodayCnt;
    private int billTotalCnt;

    /**
     * Leaves every field at its default: null strings and zero numbers.
     */
    public UserInfo() {
    }

    /**
     * Sets the two fields parseUserJson never writes; the rest wait for the server profile.
     */
    public UserInfo(String account, String pwd) {
        this.account = account;
        this.pwd = pwd;
    }

    public JSONObject getUserJson() {
        // accumulate on a fresh object acts like put, and put with a null value removes the key,
        // so a null field is left out rather than written as JSON null.
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("id", id);
            obj.accumulate("account", account);
            obj.accumulate("name", name);
            obj.accumulate("tel", tel);
            obj.accumulate("siteId", siteId);
            obj.accumulate("nation", nation);
            obj.accumulate("birthday", birthday);
            obj.accumulate("nativePlace", nativePlace);
            obj.accumulate("idNum", idNum);
            obj.accumulate("headPicUrl", headPicUrl);
            obj.accumulate("operatorId", operatorId);
            // Byte fields go in as numbers, e.g. status 2 becomes "status":2.
            obj.accumulate("role", role);
            obj.accumulate("status", status);
            obj.accumulate("gender", gender);
            obj.accumulate("operatorType", operatorType);
            obj.accumulate("createTime", createTime);
        } catch (JSONException e) {
            // A JSONException is only printed; the object built so far is still returned.
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * A null obj changes nothing. account and pwd stay as the login gave them.
     */
    public void parseUserJson(JSONObject obj) {
        if (obj != null) {
            // Each listed field is reassigned, so a key missing from obj does not keep an older
            // value.
            id = AppUtils.optStringOrNull(obj, "id");
            name = AppUtils.optStringOrNull(obj, "name");
            tel = AppUtils.optStringOrNull(obj, "tel");
            siteId = AppUtils.optStringOrNull(obj, "siteId");
            nation = AppUtils.optStringOrNull(obj, "nation");
            birthday = AppUtils.optStringOrNull(obj, "birthday");
            nativePlace = AppUtils.optStringOrNull(obj, "nativePlace");
            idNum = AppUtils.optStringOrNull(obj, "idNum");
            headPicUrl = AppUtils.optStringOrNull(obj, "headPicUrl");
            operatorId = AppUtils.optStringOrNull(obj, "operatorId");
            // optInt gives 0 for a missing or non-numeric key, and the cast keeps the low 8 bits,
            // e.g. 300 becomes 44 and 200 becomes -56.
            role = (byte) obj.optInt("role");
            status = (byte) obj.optInt("status");
            gender = (byte) obj.optInt("gender");
            operatorType = (byte) obj.optInt("operatorType");
            // optLong likewise gives 0 when createTime is missing.
            createTime = obj.optLong("createTime");
        }
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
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

    public String getIdNum() {
        return idNum;
    }

    public void setIdNum(String idNum) {
        this.idNum = idNum;
    }

    public String getHeadPicUrl() {
        return headPicUrl;
    }

    public void setHeadPicUrl(String headPicUrl) {
        this.headPicUrl = headPicUrl;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public byte getRole() {
        return role;
    }

    public void setRole(byte role) {
        this.role = role;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public byte getGender() {
        return gender;
    }

    public void setGender(byte gender) {
        this.gender = gender;
    }

    public byte getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(byte operatorType) {
        this.operatorType = operatorType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getBillTodayCnt() {
        return billTodayCnt;
    }

    /**
     * The bill counters come only through these setters; neither JSON method touches them.
     */
    public void setBillTodayCnt(int billTodayCnt) {
        this.billTodayCnt = billTodayCnt;
    }

    public int getBillTotalCnt() {
        return billTotalCnt;
    }

    public void setBillTotalCnt(int billTotalCnt) {
        this.billTotalCnt = billTotalCnt;
    }
}
