/*
 * Bundles a Site with two bill counts held as strings, mirroring the siteBillCount and
 * siteBillCountToday fields that Site itself carries.
 */
package cn.calmezo.order_register.entities;

public class RespSite {
    private Site site;
    private String siteBillCount;
    private String siteBillCountToday;

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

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
}
