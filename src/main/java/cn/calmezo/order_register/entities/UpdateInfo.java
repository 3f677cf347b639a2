/*
 * Immutable update offer: all five values come in through the constructor and are read back
 * through getters.
 */
package cn.calmezo.order_register.entities;

/**
 * 升级信息. upgradeLevel: 1 可选升级, 2 强制升级.
 */
public class UpdateInfo {
    private int upgradeLevel;
    private int versionCode;
    private String versionName;
    private String description;
    private String apkUrl;

    /**
     * Two ints then three strings in a fixed order, so swapping versionName and description still
     * compiles.
     */
    public UpdateInfo(int upgradeLevel, int versionCode, String versionName, String description, String apkUrl) {
        this.upgradeLevel = upgradeLevel;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.description = description;
        this.apkUrl = apkUrl;
    }

    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }

    public String getApkUrl() {
        return apkUrl;
    }
}
