package com.rensarix.sdk.bean;

/**
 * One key binding of the pad. Stored in the key configs as {"hsKeyData":{...}}; the app's KeyBean
 * extends it and sets the data through the protected field.
 */
public class HSBaseKeyBean {
    protected HSKeyData hsKeyData;

    public HSKeyData getHsKeyData() {
        return hsKeyData;
    }
}
