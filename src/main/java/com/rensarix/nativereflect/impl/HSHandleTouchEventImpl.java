/*
 * Singleton that turns a key event into touch commands from the bindings held by the key-bean
 * manager given when the instance is first created. Each event goes first to an optional
 * IHSReceiveEvent listener, and then one of three paths runs. Edit mode returns one command built
 * from the first binding, a key with several bindings queues a two-pass sequence in the shared
 * HSOrderClickCmdManager, and a key with one binding queues a single command there. The queued
 * paths pass timing to the order manager through addCmd, setDelayTime and setActionTime, keyed by
 * key code and each binding's key index.
 */
package com.rensarix.nativereflect.impl;

import com.rensarix.nativereflect.bean.KeyBean;
import com.rensarix.nativereflect.inf.IHSReceiveEvent;
import com.rensarix.sdk.bean.HSBaseKeyBean;
import com.rensarix.sdk.bean.HSMapPoint;
import com.rensarix.sdk.inf.IHShandleTouchEvent;
import com.rensarix.sdk.touch.HSOrderClickCmdManager;
import com.rensarix.sdk.touch.HSTouchCommand;

import java.util.List;

/**
 * Maps a hardware key event to touch commands, using the key bindings in HSKeyBeanManagerImpl. It
 * returns an array with one command for direct dispatch, an array holding null when the key is
 * unbound or its binding maps to no point, or null when the commands went to
 * HSOrderClickCmdManager.
 */
public class HSHandleTouchEventImpl implements IHShandleTouchEvent {
    public static final String TAG = "com.rensarix.nativereflect.impl.HSHandleTouchEventImpl";
    /**
     * Source of bindings: getDefineKeyMap maps a key code to its list of bindings, and isInEdit
     * selects the edit path.
     */
    private HSKeyBeanManagerImpl hsKeyBeanManager;
    private IHSReceiveEvent ihsReceiveEvent;
    private static HSHandleTouchEventImpl instance;
    private HSOrderClickCmdManager hsOrderTouchCmdManager;

    /**
     * The manager is used only when the instance is first created; the argument is ignored on
     * later calls.
     */
    public static HSHandleTouchEventImpl getInstance(HSKeyBeanManagerImpl hsKeyBeanManager) {
        if (instance == null) {
            instance = new HSHandleTouchEventImpl(hsKeyBeanManager);
        }
        return instance;
    }

    public void setIhsReceiveEvent(IHSReceiveEvent ihsReceiveEvent) {
        this.ihsReceiveEvent = ihsReceiveEvent;
    }

    private HSHandleTouchEventImpl(HSKeyBeanManagerImpl hsKeyBeanManager) {
        hsOrderTouchCmdManager = HSOrderClickCmdManager.getinstance();
        this.hsKeyBeanManager = hsKeyBeanManager;
    }

    @Override
    public HSTouchCommand[] handleTouchEvent(int keyCode, int action, int index, float mOriginX, float mOriginY) {
        // The listener sees every event, bound or not, before any mapping is done.
        if (ihsReceiveEvent != null) {
            ihsReceiveEvent.receive(keyCode, action, index, mOriginX, mOriginY);
        }
        // One slot that stays null unless the edit path fills it; the queued paths replace the
        // whole array with null.
        HSTouchCommand cmds[] = new HSTouchCommand[1];
        {
            // A key is handled only when the manager exists and the key code has a non-empty
            // binding list; anything else reaches the null slot.
            if (hsKeyBeanManager != null && hsKeyBeanManager.getDefineKeyMap().get(keyCode) != null && hsKeyBeanManager.getDefineKeyMap().get(keyCode).size() > 0) {
                List<HSBaseKeyBean> keyBeans = hsKeyBeanManager.getDefineKeyMap().get(keyCode);

                int count = keyBeans.size();
                // 如果是开始编辑按键
                if (hsKeyBeanManager.isInEdit()) {
                    // Editing maps only the first binding with the event's own action and returns
                    // the result through newCommand for direct dispatch, without using the order
                    // manager; a null point leaves the slot null.
                    HSBaseKeyBean info = keyBeans.get(0);
                    KeyBean kbean = new KeyBean();
                    kbean.setHSKeyData(info.getHsKeyData());

                    HSMapPoint point = kbean.map(index, 0, action, mOriginX, mOriginY, keyCode);
                    if (point != null) {
                        cmds[0] = HSTouchCommand.newCommand(index, keyCode, action, (int) point.x, (int) point.y);
                    }
                } else if (count > 1) {
                    // Any action other than 0 returns null at once, so the whole sequence is
                    // queued from one event with action 0, and other actions for this key produce
                    // nothing here.
                    if (action != 0) {
                        return null;
                    }
                    // The first pass maps each binding with action 0, the second with action 1.
                    // Only the first binding calls addCmd; the others set a delay time under their
                    // own key index. A binding that maps to no point is skipped.
                    for (int i = 0; i < count; i++) {
                        HSBaseKeyBean info = keyBeans.get(i);
                        KeyBean kbean = new KeyBean();
                        kbean.setHSKeyData(info.getHsKeyData());
                        HSMapPoint point = kbean.map(index, i, 0, mOriginX, mOriginY, keyCode);
                        if (point == null) {
                            continue;
                        }
                        HSTouchCommand touchCommand = HSTouchCommand.makeCommand(index, keyCode, point
                                .action, (int) point.x, (int) point.y, System
                                .currentTimeMillis(), kbean.getHsKeyData().getKeyIndex(), 0);
                        touchCommand.setMultclickdegree(kbean.getHsKeyData().getMultClickDegree());
                        touchCommand.setmActionTime(kbean.getHsKeyData().getActioncontinuedTime());
                        touchCommand.setWithPress(kbean.getHsKeyData().isClickwithpress());
                        touchCommand.setPressdegree(kbean.getHsKeyData().getPressGunDegree());
                        // Every command in a sequence gets action type 0, unlike the
                        // single-binding path.
                        touchCommand.setActionType(0);
                        if (i == 0) {
                            // With three bindings, each pass makes three map calls. At i 0, addCmd
                            // gets the total count 3 and that binding's delay; i 1 and 2 only
                            // store their delays; and each mapped binding stores its continued
                            // time. The second pass repeats this with action 1.
                            hsOrderTouchCmdManager.addCmd(index, keyCode, keyBeans.size(), 0, kbean.getHsKeyData().getKeyDelayTime(), touchCommand, keyBeans);
                        } else {
                            hsOrderTouchCmdManager.setDelayTime(keyCode, kbean.getHsKeyData().getKeyIndex(), kbean.getHsKeyData().getKeyDelayTime());
                        }
                        hsOrderTouchCmdManager.setActionTime(keyCode, kbean.getHsKeyData().getKeyIndex(), kbean.getHsKeyData().getActioncontinuedTime());
                    }
                    for (int i = 0; i < count; i++) {
                        HSBaseKeyBean info = keyBeans.get(i);
                        KeyBean kbean = new KeyBean();
                        kbean.setHSKeyData(info.getHsKeyData());
                        HSMapPoint point = kbean.map(index, i, 1, mOriginX, mOriginY, keyCode);
                        if (point == null) {
                            continue;
                        }
                        HSTouchCommand touchCommand = HSTouchCommand.makeCommand(index, keyCode, point
                                .action, (int) point.x, (int) point.y, System
                                .currentTimeMillis(), kbean.getHsKeyData().getKeyIndex(), 0);
                        touchCommand.setMultclickdegree(kbean.getHsKeyData().getMultClickDegree());
                        touchCommand.setmActionTime(kbean.getHsKeyData().getActioncontinuedTime());
                        touchCommand.setWithPress(kbean.getHsKeyData().isClickwithpress());
                        touchCommand.setPressdegree(kbean.getHsKeyData().getPressGunDegree());
                        touchCommand.setActionType(0);

                        if (i == 0) {
                            hsOrderTouchCmdManager.addCmd(index, keyCode, keyBeans.size(), 0, kbean.getHsKeyData().getKeyDelayTime(), touchCommand, keyBeans);
                        } else {
                            hsOrderTouchCmdManager.setDelayTime(keyCode, kbean.getHsKeyData().getKeyIndex(), kbean.getHsKeyData().getKeyDelayTime());
                        }
                        hsOrderTouchCmdManager.setActionTime(keyCode, kbean.getHsKeyData().getKeyIndex(), kbean.getHsKeyData().getActioncontinuedTime());
                    }
                    // The sequence now belongs to the order manager, so nothing is returned for
                    // direct dispatch.
                    cmds = null;
                } else {
                    HSBaseKeyBean info = keyBeans.get(0);
                    KeyBean kbean = new KeyBean();
                    kbean.setHSKeyData(info.getHsKeyData());
                    // A single binding keeps the event's action; if it maps to no point, the array
                    // with its null slot is returned.
                    HSMapPoint point = kbean.map(index, 0, action, mOriginX, mOriginY, keyCode);
                    if (point == null) {
                        return cmds;
                    }
                    HSTouchCommand touchCommand = HSTouchCommand.makeCommand(index, keyCode, point
                            .action, (int) point.x, (int) point.y, System
                            .currentTimeMillis(), kbean.getHsKeyData().getKeyIndex(), 0);
                    touchCommand.setMultclickdegree(kbean.getHsKeyData().getMultClickDegree());
                    touchCommand.setmActionTime(kbean.getHsKeyData().getActioncontinuedTime());
                    touchCommand.setWithPress(kbean.getHsKeyData().isClickwithpress());
                    touchCommand.setPressdegree(kbean.getHsKeyData().getPressGunDegree());
                    // A press-gun binding gets action type 2; any other binding uses its key type
                    // as the action type.
                    if (kbean.getHsKeyData().isPressGun()) {
                        touchCommand.setActionType(2);
                    } else {
                        touchCommand.setActionType(kbean.getHsKeyData().getKeyType());
                    }
                    hsOrderTouchCmdManager.addCmd(index, keyCode, keyBeans.size(), 0, kbean.getHsKeyData().getKeyDelayTime(), touchCommand, keyBeans);
                    // addCmd receives the command while it still carries the binding's continued
                    // time; after that, the command and the manager's entry for this key index are
                    // both set to 0.
                    touchCommand.setmActionTime(0);
                    hsOrderTouchCmdManager.setActionTime(keyCode, kbean.getHsKeyData().getKeyIndex(), 0);
                    cmds = null;
                }
            } else {
                cmds[0] = null;
            }
        }

        return cmds;
    }
}
