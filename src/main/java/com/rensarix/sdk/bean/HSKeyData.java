/*
 * Plain getters and setters over fields that Gson fills and writes directly, so renaming a field
 * breaks reading configs already stored. The two points and the rectangle start as empty objects.
 * A config that lacks them keeps those defaults, because Gson builds the object through its
 * no-argument constructor.
 */
package com.rensarix.sdk.bean;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The data of one key binding: which key and step it is, how it acts, and where it touches. The
 * field names are the JSON names of the stored configs.
 */
public class HSKeyData {
    private boolean isPressGun;
    private int keyCode;
    private long keyDelayTime;
    private int keyIndex;
    private int keyPointId;
    private int keyType;
    private int multClickDegree;
    private int pressGunDegree;
    /**
     * Has no setter: callers change, in place, the RectF that getPhyRect returns.
     */
    private RectF mPhyRect = new RectF();
    private PointF mappingPoint = new PointF();
    private PointF point = new PointF();
    private long actioncontinuedTime;
    private boolean clickwithpress;

    public boolean isPressGun() {
        return isPressGun;
    }

    /**
     * The field keeps its "is" prefix, so its JSON name is isPressGun, not pressGun.
     */
    public void setPressGun(boolean pressGun) {
        isPressGun = pressGun;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public long getKeyDelayTime() {
        return keyDelayTime;
    }

    public void setKeyDelayTime(long keyDelayTime) {
        this.keyDelayTime = keyDelayTime;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public int getKeyType() {
        return keyType;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }

    public int getMultClickDegree() {
        return multClickDegree;
    }

    public void setMultClickDegree(int multClickDegree) {
        this.multClickDegree = multClickDegree;
    }

    public int getPressGunDegree() {
        return pressGunDegree;
    }

    public void setPressGunDegree(int pressGunDegree) {
        this.pressGunDegree = pressGunDegree;
    }

    public RectF getPhyRect() {
        return mPhyRect;
    }

    public PointF getPoint() {
        return point;
    }

    /**
     * Stores the caller's PointF itself, not a copy, so later changes to that object show here.
     */
    public void setPoint(PointF point) {
        this.point = point;
    }

    public long getActioncontinuedTime() {
        return actioncontinuedTime;
    }

    public void setActioncontinuedTime(long actioncontinuedTime) {
        this.actioncontinuedTime = actioncontinuedTime;
    }

    public boolean isClickwithpress() {
        return clickwithpress;
    }

    public void setClickwithpress(boolean clickwithpress) {
        this.clickwithpress = clickwithpress;
    }
}
