/*
 * Callback with one boolean outcome, passed to onResult.
 */
package com.rensarix.nativereflect.inf;

public interface FragmentCallback {
    void onResult(boolean result);
}
