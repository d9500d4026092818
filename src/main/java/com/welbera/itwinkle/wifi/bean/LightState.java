/*
 * Holds one process-wide copy of the current light settings: on/off, light number, type, mode,
 * color, value and custom-pattern JSON. Gson serializes these settings for storage. Whichever
 * getInstance call runs first creates the instance; once it exists, both overloads return it and
 * any JSON passed in is ignored. release drops the instance so the next getInstance call builds a
 * new one.
 */
package com.welbera.itwinkle.wifi.bean;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

public class LightState implements Serializable{

    private boolean isOn = true;

    public static final int SYSTEM_PATTERN = 0x02;
    public static final int COLOR = 0x01;
    public static final int CUSTOM = 0x03;

    private int lightNum;
    private int type;
    private int mode;
    private int color;
    private int value;
    private String customJson = "";

    private static LightState mLightState;

    private LightState(){
    }

    public static LightState getInstance(){
        if(mLightState == null){
            // The lock is taken only while the instance is null, and the second check inside it
            // stops two threads from both creating one.
            synchronized(LightState.class) {
                if(mLightState == null){
                    mLightState = new LightState();
                }
            }
        }
        return mLightState;
    }

    public static LightState getInstance(String json){
        if(mLightState == null){
            synchronized(LightState.class) {
                if(mLightState == null){
                    if(json != null){
                        Gson gson = new Gson();
                        // Gson uses the private no-argument constructor, so fields missing from
                        // the JSON keep their defaults, such as isOn true and an empty customJson.
                        mLightState = gson.fromJson(json,LightState.class);
                    }else{
                        mLightState = new LightState();
                    }
                }
            }
        }
       return mLightState;
    }

    public boolean isOn() {
        return isOn;
    }

    public void setOn(boolean isOn) {
        this.isOn = isOn;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getCustomJson() {
        return customJson;
    }

    public void setCustomJson(String customJson) {
        this.customJson = customJson;
    }

    public int getLightNum() {
        return lightNum;
    }

    public void setLightNum(int num) {
        lightNum = num;
    }

    /**
     * This serializes the singleton rather than this object, and returns null after release. Gson
     * skips static fields, so only the settings appear in the output.
     */
    public String toJson(){
        if(mLightState == null){
            return null;
        }
        Gson gson = new Gson();
        String jsonString = gson.toJson(mLightState);
        Log.d("sys111",jsonString);
        return jsonString;
    }

    public static void release(){
        mLightState = null;
    }

}
