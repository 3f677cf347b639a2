/*
 * Carries the record of one site and moves it between three forms: JSON through getSiteJson and
 * parseSiteJson, an Android Parcel through the protected constructor, and Java serialization. The
 * paths cover different fields. The JSON writer emits 27 keys, the JSON parser reads those plus
 * createTime, and the Parcel constructor reads those 28 plus the two string bill counts. None of
 * these methods sets courierCount. Byte-typed codes are narrowed from JSON ints by a cast.
 */
package cn.calmezo.order_register.entities;

import android.os.Parcel;

import cn.calmezo.order_register.util.AppUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With no serialVersionUID declared, Java serialization uses one computed from the class shape, so
 * adding or removing a field breaks reading objects serialized before the change.
 */
public class Site implements Serializable {
    /**
     * 站点id
     */
    private String id;
    /**
     * 站点编号
     */
    private String siteCode;
    /**
     * 站点名称
     */
    private String name;
    /**
     * 站点住址
     */
    private String addr;
    /**
     * 省市区域id即area树一级所在id
     */
    private String area1Id;
    /**
     * 省市区域id即area树二级所在id
     */
    private String area2Id;
    /**
     * 省市区域id即area树三级所在id
     */
    private String area3Id;
    /**
     * 站点类型
     */
    private byte siteType;
    /**
     * 所属快递公司
     */
    private String companyId;
    /**
     * 所属快递公司名称
     */
    private String companyName;
    /**
     * 站点负责人
     */
    private String leaderId;
    /**
     * 站点负责人姓名
     */
    private String leaderName;
    /**
     * 站点负责人电话
     */
    private String leaderTel;
    /**
     * 站点负责人身份证号
     */
    private String leaderIdNum;

    /**
     * 公司法人
     */
    private String corporation;
    /**
     * 公司法人电话
     */
    private String corporationTel;
    /**
     * 公司法人身份证号
     */
    private String corporationIdNum;
    /**
     * 办公电话
     */
    private String officeTel;
    /**
     * 公司雇员数量
     */
    private int employeeAmount;
    /**
     * 站点管理经营状况
     */
    private byte manageStatus;
    /**
     * 账号状态
     */
    private byte status;
    /**
     * 上级站点
     */
    private String parentSiteId;
    /**
     * 上级站点负责人
     */
    private String parentLeaderId;
    /**
     * 操作者类型
     */
    private byte operatorType;
    /**
     * 操作Id
     */
    private String operatorId;
    /**
     * 累计运单数量
     */
    private int billCount;
    /**
     * 站点fae电话
     */
    private String faeTel;
    /**
     * 档案创建时间
     */
    private long createTime;
    /**
     * 站点累计运单
     */
    private String siteBillCount;
    /**
     * 站点今日运单
     */
    private String siteBillCountToday;
    /**
     * 站点收派员数量
     */
    private int courierCount;

    /**
     * Leaves strings null and numbers 0, for filling through setters or parseSiteJson.
     */
    public Site() {
    }

    /**
     * A Parcel is read strictly in sequence, so this order and each read's type must match the
     * order in which the values were written; swapping two lines shifts every later field.
     * courierCount is not read here and stays 0.
     */
    protected Site(Parcel parcel) {
        id = parcel.readString();
        siteCode = parcel.readString();
        name = parcel.readString();
        addr = parcel.readString();
        area1Id = parcel.readString();
        area2Id = parcel.readString();
        area3Id = parcel.readString();
        // Read as a single byte, so the writer must have used writeByte at exactly this position.
        siteType = parcel.readByte();
        companyId = parcel.readString();
        companyName = parcel.readString();
        leaderId = parcel.readString();
        leaderName = parcel.readString();
        leaderTel = parcel.readString();
        leaderIdNum = parcel.readString();
        corporation = parcel.readString();
        corporationTel = parcel.readString();
        corporationIdNum = parcel.readString();
        officeTel = parcel.readString();
        employeeAmount = parcel.readInt();
        manageStatus = parcel.readByte();
        status = parcel.readByte();
        parentSiteId = parcel.readString();
        parentLeaderId = parcel.readString();
        operatorType = parcel.readByte();
        operatorId = parcel.readString();
        billCount = parcel.readInt();
        faeTel = parcel.readString();
        // The only 8-byte read in the sequence, sitting between faeTel and siteBillCount.
        createTime = parcel.readLong();
        // The two string bill counts arrive only through this constructor and their setters;
        // neither JSON method touches them.
        siteBillCount = parcel.readString();
        siteBillCountToday = parcel.readString();
    }

    /**
     * Builds a new object with 27 keys named after the fields. createTime, siteBillCount,
     * siteBillCountToday and courierCount are left out, so a round trip through parseSiteJson
     * resets createTime to 0 through optLong.
     */
    public JSONObject getSiteJson() {
        JSONObject obj = new JSONObject();
        try {
            // Each key is accumulated once on an empty object, so accumulate behaves like put; a
            // second call with the same key would turn that value into a JSONArray.
            obj.accumulate("id", id);
            obj.accumulate("siteCode", siteCode);
            obj.accumulate("name", name);
            obj.accumulate("addr", addr);
            obj.accumulate("area1Id", area1Id);
            obj.accumulate("area2Id", area2Id);
            obj.accumulate("area3Id", area3Id);
            // Byte and int fields go in as boxed numbers, so they come out as JSON numbers that
            // parseSiteJson reads back with optInt.
            obj.accumulate("siteType", siteType);
            obj.accumulate("companyId", companyId);
            obj.accumulate("companyName", companyName);
            obj.accumulate("leaderId", leaderId);
            obj.accumulate("leaderName", leaderName);
            obj.accumulate("leaderTel", leaderTel);
            obj.accumulate("leaderIdNum", leaderIdNum);
            obj.accumulate("corporation", corporation);
            obj.accumulate("corporationTel", corporationTel);
            obj.accumulate("corporationIdNum", corporationIdNum);
            obj.accumulate("officeTel", officeTel);
            obj.accumulate("employeeAmount", employeeAmount);
            obj.accumulate("manageStatus", manageStatus);
            obj.accumulate("status", status);
            obj.accumulate("parentSiteId", parentSiteId);
            obj.accumulate("parentLeaderId", parentLeaderId);
            obj.accumulate("operatorType", operatorType);
            obj.accumulate("operatorId", operatorId);
            obj.accumulate("billCount", billCount);
            obj.accumulate("faeTel", faeTel);
        } catch (JSONException e) {
            // The exception is printed and swallowed, so the caller gets back whatever keys were
            // added before the failure.
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Copies 28 keys into the matching fields and overwrites each of them even when its key is
     * missing. Numbers fall back to 0, and strings get whatever optStringOrNull returns for an
     * absent key. siteBillCount, siteBillCountToday and courierCount keep their values.
     */
    public void parseSiteJson(JSONObject obj) {
        // A null argument does nothing, and every field keeps its current value.
        if (obj != null) {
            id = AppUtils.optStringOrNull(obj, "id");
            siteCode = AppUtils.optStringOrNull(obj, "siteCode");
            name = AppUtils.optStringOrNull(obj, "name");
            addr = AppUtils.optStringOrNull(obj, "addr");
            area1Id = AppUtils.optStringOrNull(obj, "area1Id");
            area2Id = AppUtils.optStringOrNull(obj, "area2Id");
            area3Id = AppUtils.optStringOrNull(obj, "area3Id");
            // The cast keeps only the low 8 bits: 127 stays 127, 128 becomes -128 and 300 becomes
            // 44. The same happens for manageStatus, status and operatorType.
            siteType = (byte) obj.optInt("siteType");
            companyId = AppUtils.optStringOrNull(obj, "companyId");
            companyName = AppUtils.optStringOrNull(obj, "companyName");
            leaderId = AppUtils.optStringOrNull(obj, "leaderId");
            leaderName = AppUtils.optStringOrNull(obj, "leaderName");
            leaderTel = AppUtils.optStringOrNull(obj, "leaderTel");
            leaderIdNum = AppUtils.optStringOrNull(obj, "leaderIdNum");
            corporation = AppUtils.optStringOrNull(obj, "corporation");
            corporationTel = AppUtils.optStringOrNull(obj, "corporationTel");
            corporationIdNum = AppUtils.optStringOrNull(obj, "corporationIdNum");
            officeTel = AppUtils.optStringOrNull(obj, "officeTel");
            // optInt yields 0 when the key is missing or cannot be read as an int, so a real 0
            // cannot be told apart from an absent value.
            employeeAmount = obj.optInt("employeeAmount");
            manageStatus = (byte) obj.optInt("manageStatus");
            status = (byte) obj.optInt("status");
            parentSiteId = AppUtils.optStringOrNull(obj, "parentSiteId");
            parentLeaderId = AppUtils.optStringOrNull(obj, "parentLeaderId");
            operatorType = (byte) obj.optInt("operatorType");
            operatorId = AppUtils.optStringOrNull(obj, "operatorId");
            billCount = obj.optInt("billCount");
            faeTel = AppUtils.optStringOrNull(obj, "faeTel");
            // Parsed with optLong, so values beyond the int range are kept, though getSiteJson
            // never writes this key back.
            createTime = obj.optLong("createTime");
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public void setSiteCode(String siteCode) {
        this.siteCode = siteCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getArea1Id() {
        return area1Id;
    }

    public void setArea1Id(String area1Id) {
        this.area1Id = area1Id;
    }

    public String getArea2Id() {
        return area2Id;
    }

    public void setArea2Id(String area2Id) {
        this.area2Id = area2Id;
    }

    public String getArea3Id() {
        return area3Id;
    }

    public void setArea3Id(String area3Id) {
        this.area3Id = area3Id;
    }

    /**
     * siteType, manageStatus, status and operatorType are signed bytes holding -128..127.
     */
    public byte getSiteType() {
        return siteType;
    }

    public void setSiteType(byte siteType) {
        this.siteType = siteType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getLeaderId() {
        return leaderId;
    }

    public void setLeaderId(String leaderId) {
        this.leaderId = leaderId;
    }

    public String getLeaderName() {
        return leaderName;
    }

    public void setLeaderName(String leaderName) {
        this.leaderName = leaderName;
    }

    public String getLeaderTel() {
        return leaderTel;
    }

    public void setLeaderTel(String leaderTel) {
        this.leaderTel = leaderTel;
    }

    public String getLeaderIdNum() {
        return leaderIdNum;
    }

    public void setLeaderIdNum(String leaderIdNum) {
        this.leaderIdNum = leaderIdNum;
    }

    public String getCorporation() {
        return corporation;
    }

    public void setCorporation(String corporation) {
        this.corporation = corporation;
    }

    public String getCorporationTel() {
        return corporationTel;
    }

    public void setCorporationTel(String corporationTel) {
        this.corporationTel = corporationTel;
    }

    public String getCorporationIdNum() {
        return corporationIdNum;
    }

    public void setCorporationIdNum(String corporationIdNum) {
        this.corporationIdNum = corporationIdNum;
    }

    public String getOfficeTel() {
        return officeTel;
    }

    public void setOfficeTel(String officeTel) {
        this.officeTel = officeTel;
    }

    public int getEmployeeAmount() {
        return employeeAmount;
    }

    public void setEmployeeAmount(int employeeAmount) {
        this.employeeAmount = employeeAmount;
    }

    public byte getManageStatus() {
        return manageStatus;
    }

    public void setManageStatus(byte manageStatus) {
        this.manageStatus = manageStatus;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public String getParentSiteId() {
        return parentSiteId;
    }

    public void setParentSiteId(String parentSiteId) {
        this.parentSiteId = parentSiteId;
    }

    public String getParentLeaderId() {
        return parentLeaderId;
    }

    public void setParentLeaderId(String parentLeaderId) {
        this.parentLeaderId = parentLeaderId;
    }

    public byte getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(byte operatorType) {
        this.operatorType = operatorType;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getFaeTel() {
        return faeTel;
    }

    public void setFaeTel(String faeTel) {
        this.faeTel = faeTel;
    }

    /**
     * Filled by parseSiteJson, the Parcel constructor, this setter pair or Java deserialization;
     * getSiteJson never emits it.
     */
    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * A string, unlike the int billCount, and carried by the Parcel constructor and this setter
     * pair but by neither JSON method.
     */
    public String getSiteBillCount() {
        return siteBillCount;
    }

    public void setSiteBillCount(String siteBillCount) {
        this.siteBillCount = siteBillCount;
    }

    public String getSiteBillCountToday() {
        return siteBillCountToday;
    }

    public void setSiteBillCountToday(String siteBillCountToday) {
        this.siteBillCountToday = siteBillCountToday;
    }

    /**
     * Neither the Parcel constructor nor parseSiteJson fills this field, so it is 0 unless
     * setCourierCount was called or the object came from Java deserialization.
     */
    public int getCourierCount() {
        return courierCount;
    }

    public void setCourierCount(int courierCount) {
        this.courierCount = courierCount;
    }

    /**
     * Prints all 31 fields with string values in single quotes, so a null string shows as 'null',
     * the same as the text null would.
     */
    @Override
    public String toString() {
        return "Site{" +
                "id='" + id + '\'' +
                ", siteCode='" + siteCode + '\'' +
                ", name='" + name + '\'' +
                ", addr='" + addr + '\'' +
                ", area1Id='" + area1Id + '\'' +
                ", area2Id='" + area2Id + '\'' +
                ", area3Id='" + area3Id + '\'' +
                ", siteType=" + siteType +
                ", companyId='" + companyId + '\'' +
                ", companyName='" + companyName + '\'' +
                ", leaderId='" + leaderId + '\'' +
                ", leaderName='" + leaderName + '\'' +
                ", leaderTel='" + leaderTel + '\'' +
                ", leaderIdNum='" + leaderIdNum + '\'' +
                ", corporation='" + corporation + '\'' +
                ", corporationTel='" + corporationTel + '\'' +
                ", corporationIdNum='" + corporationIdNum + '\'' +
                ", officeTel='" + officeTel + '\'' +
                ", employeeAmount=" + employeeAmount +
                ", manageStatus=" + manageStatus +
                ", status=" + status +
                ", parentSiteId='" + parentSiteId + '\'' +
                ", parentLeaderId='" + parentLeaderId + '\'' +
                ", operatorType=" + operatorType +
                ", operatorId='" + operatorId + '\'' +
                ", billCount=" + billCount +
                ", faeTel='" + faeTel + '\'' +
                ", createTime=" + createTime +
                ", siteBillCount='" + siteBillCount + '\'' +
                ", siteBillCountToday='" + siteBillCountToday + '\'' +
                ", courierCount=" + courierCount +
                '}';
    }
}
