package com.rensarix.sdk.bean;

/**
 * A key mapped to the screen: the point to touch and the action to send there.
 */
public class HSMapPoint {
    public float x;
    public float y;
    public int action;

    public HSMapPoint(float x, float y, int action) {
        this.x = x;
        this.y = y;
        this.action = action;
    }
}
