/*
 * Holds one agent configuration record. parseAgentCfgJson fills it from a JSON object by reading
 * eight keys, and getAgentCfgJson writes it back, but puts only the name key into the result.
 * Missing string keys go through AppUtils.optStringOrNull, and a missing type becomes 0 through
 * optInt.
 */
package cn.calmezo.order_register.entities;

import cn.calmezo.order_register.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentCfg {
    private String id;
    /**
     * Narrowed from the JSON int by a byte cast, so values outside -128..127 wrap; for example,
     * 300 becomes 44.
     */
    private byte type;
    private String name;
    private String expressCompanyId;
    private String loginSiteId;
    private String siteId;
    /**
     * No getter or setter exists, so within this class only parseAgentCfgJson assigns it, and only
     * toString reads it.
     */
    private String createTime;
    private String operatorId;

    public JSONObject getAgentCfgJson() {
        JSONObject obj = new JSONObject();
        // A JSONException is printed rather than thrown, so callers get the object back even when
        // the name could not be added.
        try {
            obj.accumulate("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public void parseAgentCfgJson(JSONObject obj) {
        // A null object leaves every field as it was. Otherwise all eight fields are overwritten,
        // even for missing keys, with whatever optStringOrNull returns or 0 from optInt.
        if (obj != null) {
            id = AppUtils.optStringOrNull(obj, "id");
            type = (byte) obj.optInt("type");
            name = AppUtils.optStringOrNull(obj, "name");
            expressCompanyId = AppUtils.optStringOrNull(obj, "expressCompanyId");
            loginSiteId = AppUtils.optStringOrNull(obj, "loginSiteId");
            siteId = AppUtils.optStringOrNull(obj, "siteId");
            createTime = AppUtils.optStringOrNull(obj, "createTime");
            operatorId = AppUtils.optStringOrNull(obj, "operatorId");
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExpressCompanyId() {
        return expressCompanyId;
    }

    public void setExpressCompanyId(String expressCompanyId) {
        this.expressCompanyId = expressCompanyId;
    }

    public String getLoginSiteId() {
        return loginSiteId;
    }

    public void setLoginSiteId(String loginSiteId) {
        this.loginSiteId = loginSiteId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    @Override
    public String toString() {
        return "AgentCfg{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", expressCompanyId='" + expressCompanyId + '\'' +
                ", loginSiteId='" + loginSiteId + '\'' +
                ", siteId='" + siteId + '\'' +
                ", createTime='" + createTime + '\'' +
                ", operatorId='" + operatorId + '\'' +
                '}';
    }
}
