/*
 * Plain bean of three strings, os, type and version, each read and written only through its getter
 * and setter. Nothing is validated or defaulted, so unset fields stay null.
 */
package com.bravelin.driver.rent.utils;

/**
 * What the bridge's getInfo hands to the H5 page.
 */
public class VerInfoEntity {
    private String os;
    private String type;
    private String version;

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
