/*
 * Mutable holder for one row: addrId plus short and full names, filled field by field through
 * setters, since it has no constructor or parser.
 */
package cn.calmezo.order_register.entities;

/**
 * One row of cityinfoplus in cityinfo_v2.db: a district with its province and city names.
 */
public class CityInfoPlus {
    private String addrId;
    private String pShortName;
    private String cShortName;
    private String dShortName;
    /**
     * pname, cname and dname hold the full names, beside the shorter forms above.
     */
    private String pname;
    private String cname;
    private String dname;

    public String getAddrId() {
        return addrId;
    }

    public void setAddrId(String addrId) {
        this.addrId = addrId;
    }

    /**
     * Accessor names copy the field name after get or set, so pShortName gives getpShortName
     * rather than getPShortName.
     */
    public String getpShortName() {
        return pShortName;
    }

    public void setpShortName(String pShortName) {
        this.pShortName = pShortName;
    }

    public String getcShortName() {
        return cShortName;
    }

    public void setcShortName(String cShortName) {
        this.cShortName = cShortName;
    }

    public void setdShortName(String dShortName) {
        this.dShortName = dShortName;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getDname() {
        return dname;
    }

    public void setDname(String dname) {
        this.dname = dname;
    }
}
