/*
 * Carries one access point as a Parcelable so it can be passed between Android components: its
 * index, a display text, its SSID, its MAC and the SSID it was renamed to. writeToParcel and
 * CREATOR must handle the fields in the same order. Equality compares the MAC only, and clone
 * copies every field into a new item.
 */
package com.welbera.itwinkle.wifi.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class WiFiItem implements Parcelable {

    public int mIndex;

    public String mText; // 用来显示编号信息

    public String mSSID; // 在改名字时，用来还原网络时用

    public String mMac;

    public String mNewSSID; // 最新的ssid(即更名后的ssid)

    /**
     * The fields are read back in exactly the order writeToParcel writes them, so changing one
     * side without the other shifts every later value.
     */
    public static Parcelable.Creator<WiFiItem> CREATOR = new Creator<WiFiItem>() {
        @Override
        public WiFiItem createFromParcel(Parcel source) {
            WiFiItem wiFiItem = new WiFiItem();
            wiFiItem.mIndex = source.readInt();
            wiFiItem.mText = source.readString();
            wiFiItem.mSSID = source.readString();
            wiFiItem.mMac = source.readString();
            wiFiItem.mNewSSID = source.readString();
            return wiFiItem;
        }

        @Override
        public WiFiItem[] newArray(int size) {
            return new WiFiItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIndex);
        dest.writeString(mText);
        dest.writeString(mSSID);
        dest.writeString(mMac);
        dest.writeString(mNewSSID);
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal whenever their MAC strings match, whatever their index, text or
        // SSIDs.
        WiFiItem wiFiItem = (WiFiItem) o;
        return mMac.equals(wiFiItem.mMac);
    }

    @Override
    public WiFiItem clone() {
        WiFiItem wiFiItem = new WiFiItem();
        wiFiItem.mIndex = this.mIndex;
        wiFiItem.mMac = this.mMac;
        wiFiItem.mSSID = this.mSSID;
        wiFiItem.mText = this.mText;
        wiFiItem.mNewSSID = this.mNewSSID;
        return wiFiItem;
    }

}
