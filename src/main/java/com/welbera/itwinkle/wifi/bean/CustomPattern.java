/*
 * Holds a fixed-capacity list of up to length entries, each a short buffer paired with a color,
 * along with model, data, times and speed settings, and converts to and from JSON with Gson.
 * Entries are kept packed at indices 0 to size-1: add appends until the list is full, and remove
 * shifts later entries down. set and the getters only act on positions below size. Slots from size
 * upward hold zero-filled five-element buffers, from the constructor or from remove.
 */
package com.welbera.itwinkle.wifi.bean;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CustomPattern implements Serializable {
    private static final long serialVersionUID = 1L;
    @Expose
    private String mModel;
    @Expose
    private String mData;
    @Expose
    private int[] mColor;
    @Expose
    private long mTimes;
    @Expose
    private int mSpeed;
    @Expose
    private int length;
    @Expose
    private short[][] mBuffer;
    @Expose
    private int size;

    public long mID;

    /**
     * There is no no-argument constructor, so fields missing from the JSON stay null or zero
     * instead of getting the arrays the constructor allocates.
     */
    public static CustomPattern CustomPatternFromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, CustomPattern.class);
    }

    public int getLength() {
        return length;
    }

    public CustomPattern(int length) {
        this.length = length;
        mColor = new int[length];
        mBuffer = new short[length][5];
        size = 0;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String mModel) {
        this.mModel = mModel;
    }

    public String getData() {
        return mData;
    }

    public void setData(String mData) {
        this.mData = mData;
    }

    public long getTimes() {
        return mTimes;
    }

    public void setTimes(long mTimes) {
        this.mTimes = mTimes;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public void setSpeed(int mSpeed) {
        this.mSpeed = mSpeed;
    }

    /**
     * This scans all length slots, not only those below size. It counts a slot only when its first
     * value is nonzero, so empty zero-filled slots are skipped, and so is a stored buffer that
     * starts with 0.
     */
    public int getBufferCount() {
        int count = 0;

        for (short[] temp : mBuffer) {
            if (temp[0] != 0) {
                count++;
            }
        }
        return count;
    }

    public void add(short[] buffer, int color) {
        // When the list is already full, the entry is dropped without any signal.
        if (size < length) {
            size++;
            mBuffer[size - 1] = buffer;
            mColor[size - 1] = color;
        }
    }

    public void remove(int index) {
        if (index >= size || index < 0) {
            return;
        }
        // Example: with size 3, remove(0) moves slots 1 and 2 down to 0 and 1, resets slot 2 to
        // zeros and sets size to 2.
        for (int i = index; i < size - 1; i++) {
            mBuffer[i] = mBuffer[i + 1];
            mColor[i] = mColor[i + 1];
        }
        mBuffer[size - 1] = new short[5];
        mColor[size - 1] = 0;
        size--;
    }

    public void set(short[] buffer, int color, int index) {
        // Only existing entries can be replaced; an index at or past size is ignored rather than
        // appended.
        if (index < size) {
            mBuffer[index] = buffer;
            mColor[index] = color;
        }
    }

    public short[] getBuffer(int index) {
        if (index >= size || index < 0) {
            return null;
        }
        return mBuffer[index];
    }

    public int getColor(int index) {
        if (index >= size || index < 0) {
            return 0;
        }
        return mColor[index];
    }

    public int size() {
        return size;
    }

    public String toJson() {
        Gson gson = new Gson();
        // Logs the full JSON under the "sys111" tag before returning it.
        String json = gson.toJson(this);
        Log.d("sys111", json);
        return json;
    }

}
