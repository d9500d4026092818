/*
 * Holds the latest Wi-Fi scan results for the whole process and looks up access points whose SSID
 * is exactly "iTwinkle WiFi" or "iTwinkle WiFi 01". setAPList must come before any lookup, because
 * the lookups iterate mAPList without a null check. release empties the list and drops the
 * singleton, so the next getInstance builds a new, empty holder.
 */
package com.welbera.itwinkle.wifi.bean;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

public class APList {

    private static APList mInstance;
    private List<ScanResult> mAPList;

    private APList() {
    }

    public synchronized static APList getInstance() {
        if (mInstance == null) {
            mInstance = new APList();
        }
        return mInstance;
    }

    public void release() {
        if(mAPList != null){
            // setAPList stores the caller's reference, so this clear also empties the list the
            // caller passed in.
            mAPList.clear();
        }

        mAPList = null;
        mInstance = null;
    }

    public List<ScanResult> getAPList() {
        return mAPList;
    }

    public void setAPList(List<ScanResult> list) {
        mAPList = list;
    }

    /**
     * Returns the first exact SSID match, filling only its SSID and BSSID, or null when none
     * matches.
     */
    public WiFiItem getITwinkleWiFi(){
        ScanResult result;
        WiFiItem wiFiItem = null;

        for (int i = 0; i < mAPList.size(); i++) {
            result = mAPList.get(i);
            if (result.SSID.equals("iTwinkle WiFi")) {
                wiFiItem = new WiFiItem();
                wiFiItem.mSSID = result.SSID;
                wiFiItem.mMac = result.BSSID;
                return wiFiItem;
            }
        }
        return wiFiItem;
    }

    /**
     * Every exact match becomes a Light numbered -1. When nothing matches, the result is an empty
     * list rather than null.
     */
    public List<Light> getITwinkleWiFiList(){
        ScanResult result;
        Light light;
        List<Light> list = new ArrayList<>();

        for (int i = 0; i < mAPList.size(); i++) {
            result = mAPList.get(i);
            if (result.SSID.equals("iTwinkle WiFi")) {
                light = new Light(-1,result.SSID,result.BSSID);
                list.add(light);
            }
        }
        return list;
    }

    public boolean isITwinkleWiFi01Exit(){
        for(ScanResult result : mAPList){
            // The match is exact and case-sensitive, so "iTwinkle WiFi" alone does not count.
            if(result.SSID.equals("iTwinkle WiFi 01")){
                return true;
            }
        }
        return false;
    }
}
