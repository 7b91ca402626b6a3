package com.rensarix.nativereflect.inf;

/**
 * Hears every raw key event of the pad before it is mapped.
 */
public interface IHSReceiveEvent {
    void receive(int keyCode, int action, int index, float x, float y);
}
