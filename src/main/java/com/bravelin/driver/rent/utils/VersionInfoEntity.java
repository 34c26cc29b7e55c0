/*
 * Plain bean of a version code, a name and a url. DdPreference.spWriteVersionInfo stores it as
 * JSON built from these getters. When unset, versionCode is 0 and both strings are null.
 */
package com.bravelin.driver.rent.utils;

/**
 * The app's newest version as the server describes it.
 */
public class VersionInfoEntity {
    private int versionCode;
    private String versionName;
    private String url;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
