/*
 * Plain holder for a music entry's name, its path and an asset file descriptor.
 */
package com.welbera.itwinkle.wifi.bean;

import android.content.res.AssetFileDescriptor;

public class Music {

    public String mName;

    public String mPath;

    public AssetFileDescriptor mDescriptor; // 本地的音乐文件便利
}
