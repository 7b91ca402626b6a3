package com.rensarix.nativereflect.bean;

import android.graphics.PointF;

import com.rensarix.sdk.bean.HSBaseKeyBean;
import com.rensarix.sdk.bean.HSKeyData;
import com.rensarix.sdk.bean.HSMapPoint;

/**
 * The app's key binding: a new one has its own data with an empty point.
 */
public class KeyBean extends HSBaseKeyBean {
    public KeyBean() {
        hsKeyData = new HSKeyData();
    }

    public void setHSKeyData(HSKeyData hsKeyData) {
        this.hsKeyData = hsKeyData;
    }

    /**
     * Where the binding touches for a key event: its point, which is already in the touch panel's
     * coordinates, with the event's action. Null when the binding has no point.
     */
    public HSMapPoint map(int index, int i, int action, float x, float y, int keyCode) {
        PointF point = hsKeyData.getPoint();
        if (point == null) {
            return null;
        }
        return new HSMapPoint(point.x, point.y, action);
    }
}
