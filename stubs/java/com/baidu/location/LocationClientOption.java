// Stand-in for the Baidu location SDK's LocationClientOption, which no registry serves: the
// settings LocationClient reads (scan span and GPS use); the rest are accepted and kept.
package com.baidu.location;

public class LocationClientOption {

    public enum LocationMode {
        Battery_Saving
    }

    private LocationMode locationMode = LocationMode.Battery_Saving;
    private String prodName;
    private String coorType;
    private boolean openGps;
    private int scanSpan;

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** Milliseconds between fixes. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    boolean isOpenGps() {
        return openGps;
    }

    int getScanSpan() {
        return scanSpan;
    }
}
