/*
 * Carries one update-check result. Most setters return the object itself, so UpdateManager can
 * fill every field from the server reply in one chained call. The two int flags are read back as
 * booleans. The class is Serializable, so the whole result can be passed as one object.
 */
package com.baidu.wifiblecollector.version;

import java.io.Serializable;

public class UpdateInfo implements Serializable {
    private String versionCode;
    private String versionInfo;
    private long apkSize;
    private String apkUrl;
    private String rawData;
    private String apkMd5;
    private int update;
    private int forceUpdate;
    private String path;

    /**
     * Only the value 1 counts as forced; 0 or any other number reads as false.
     */
    public boolean isForceUpdate() {
        return forceUpdate == 1;
    }

    public UpdateInfo setForceUpdate(int forceUpdate) {
        this.forceUpdate = forceUpdate;
        return this;
    }

    /**
     * Same rule as the force flag: only 1 means an update exists.
     */
    public boolean isUpdate() {
        return update == 1;
    }

    public UpdateInfo setUpdate(int update) {
        this.update = update;
        return this;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public UpdateInfo setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
        return this;
    }

    public long getApkSize() {
        return apkSize;
    }

    public UpdateInfo setApkSize(long apkSize) {
        this.apkSize = apkSize;
        return this;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public UpdateInfo setVersionCode(String versionCode) {
        this.versionCode = versionCode;
        return this;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public UpdateInfo setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
        return this;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public UpdateInfo setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public String getPath() {
        return path;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot end a setter chain.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Keeps the full response text; nothing in this class reads it back.
     */
    public UpdateInfo setRawData(String rawData) {
        this.rawData = rawData;
        return this;
    }
}
