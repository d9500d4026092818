/*
 * Represents one light as a number plus the SSID and BSSID of its access point, compared by value.
 * equals and hashCode both use all three fields, so collections treat two lights as duplicates
 * only when the number, SSID and BSSID all match. A null field counts as equal only to another
 * null.
 */
package com.welbera.itwinkle.wifi.bean;

public class Light {

    private int num;
    private String ssid;
    private String bssid;

    public Light(int num,String ssid,String bssid){
        this.num = num;
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num){
        this.num = num;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid){
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Light light = (Light) o;

        if (num != light.num) return false;
        if (ssid != null ? !ssid.equals(light.ssid) : light.ssid != null) return false;
        // Despite the double negation, this returns true when the BSSIDs are equal or both null.
        return !(bssid != null ? !bssid.equals(light.bssid) : light.bssid != null);

    }

    @Override
    public int hashCode() {
        int result = num;
        // Each field is folded in with the usual 31 multiplier; a null field contributes 0.
        result = 31 * result + (ssid != null ? ssid.hashCode() : 0);
        result = 31 * result + (bssid != null ? bssid.hashCode() : 0);
        return result;
    }
}
