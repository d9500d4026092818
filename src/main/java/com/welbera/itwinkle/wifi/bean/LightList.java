/*
 * Keeps one process-wide list of Light entries with no duplicates, as judged by Light.equals, and
 * offers helpers for numbering lights. release empties the list and drops the singleton, so
 * callers should call getInstance again afterwards to get a fresh, empty list.
 */
package com.welbera.itwinkle.wifi.bean;

import java.util.ArrayList;

public class LightList {

    private ArrayList<Light> mLightList;
    private static LightList list;

    private LightList(){
        mLightList = new ArrayList<>();
    }

    public static LightList getInstance(){
        if(list == null){
            list = new LightList();
        }
        return list;
    }

    public ArrayList<Light> getLightList(){
        return mLightList;
    }

    public void release() {
        if (list != null && mLightList != null) {
            mLightList.clear();
            mLightList = null;
            list = null;
        }
    }

    public void addLight(Light light){
        if(mLightList != null && !mLightList.contains(light)){
            mLightList.add(light);
        }
    }

    /**
     * num here is a position in the list, not a light's number; a position past the end is
     * ignored.
     */
    public void removeLight(int num){
        if(mLightList != null && mLightList.size() > num){
            mLightList.remove(num);
        }
    }

    public void clearList(){
        if(mLightList != null){
            mLightList.clear();
        }
    }

    /**
     * Returns true when more than one light carries num. Otherwise it returns false if any light
     * is numbered num-1, and true if none is. Example: for numbers {1,2,3}, canBeRemoved(3) finds
     * 2 and returns false, while canBeRemoved(1) returns true.
     */
    public boolean canBeRemoved(int num){
        int count = 0;
        for(Light light : mLightList){
            if(light.getNum() == num){
                count++;
            }
        }
        if(count > 1){
            return true;
        }
        for(Light light : mLightList){
            if(light.getNum() < num){
                for(int i = 0;i < mLightList.size();i++){
                    if(num - mLightList.get(i).getNum() == 1){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the highest number plus one. max starts at 0, so an empty list gives 1, and lights
     * numbered -1 never lower the result.
     */
    public int nextLightShouldBe(){
        int max = 0;
        for(Light light : mLightList){
            if(light.getNum() > max){
                max = light.getNum();
            }
        }
        return max + 1;
    }

    public boolean isEmpty(){
        return mLightList.size() == 0;
    }

    public int getLightCount(){
        return mLightList.size();
    }
}
