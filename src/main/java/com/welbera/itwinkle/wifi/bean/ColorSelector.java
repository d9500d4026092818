/*
 * Serializable holder for one color int; the fixed serialVersionUID keeps serialized forms
 * readable across builds.
 */
package com.welbera.itwinkle.wifi.bean;

import java.io.Serializable;

public class ColorSelector implements Serializable{

    private static final long serialVersionUID = 7089649312851981924L;

    public int mColor;
}
