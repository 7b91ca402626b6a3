package com.rensarix.nativereflect.plug.viewhelp;

import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.impl.HSKeyBeanManagerImpl;
import com.rensarix.nativereflect.plug.PlugManager;
import com.rensarix.nativereflect.plug.drag.Keyview;
import com.rensarix.nativereflect.utils.GsonUtils;
import com.rensarix.sdk.bean.HSBaseKeyBean;
import com.rensarix.sdk.bean.HSKeyData;

import java.util.HashMap;
import java.util.List;

/**
 * The settings of one key while its attribute windows are open. They work on a copy of the key's
 * steps from the key map, one step selected; saveMacroConfig writes the copy back.
 */
public class KeyAttrSettingHelp {
    /**
     * keyType of a multi-click key; 0 is a plain press.
     */
    private static final int KEY_TYPE_MULT_CLICK = 1;
    /**
     * A step's delay before it runs and its action time move in steps of 10 ms, and a seek bar's
     * progress counts these steps.
     */
    private static final long TIME_STEP = 10;
    private static final long MAX_TIME = 3000;
    private static final long MAX_ACTION_TIME = 1000;
    private static final int MAX_KEY_NUMBER = 10;

    private PlugManager plugManager;
    private Keyview keyview;
    private int keyCode;
    private List<HSBaseKeyBean> copyList;
    private int selectindex;

    public KeyAttrSettingHelp(PlugManager plugManager, Keyview keyview) {
        this.plugManager = plugManager;
        this.keyview = keyview;
        keyCode = keyview.getmKeydata().getHsKeyData().getKeyCode();
        copyList = copy(MyApplication.getApplication().getHsKeyBeanManager().getBeanList(keyCode));
    }

    /**
     * A deep copy, through the same JSON the configs are stored in.
     */
    private List<HSBaseKeyBean> copy(List<HSBaseKeyBean> beans) {
        HashMap<Integer, List<HSBaseKeyBean>> map = new HashMap<>();
        map.put(keyCode, beans);
        return GsonUtils.fromConfig(GsonUtils.toConfig(map)).get(keyCode);
    }

    public PlugManager getPlugManager() {
        return plugManager;
    }

    public String getKeyText() {
        return keyview.getText().toString();
    }

    public List<HSBaseKeyBean> getCopyList() {
        return copyList;
    }

    public int getSelectindex() {
        return selectindex;
    }

    /**
     * Selects a step by its place in the list.
     */
    public void selection(int index) {
        selectindex = index;
    }

    private HSKeyData getData() {
        return copyList.get(selectindex).getHsKeyData();
    }

    public boolean isPressGun() {
        return getData().isPressGun();
    }

    public void setPressGun(boolean pressGun) {
        getData().setPressGun(pressGun);
    }

    public int getPressGunDegree() {
        return getData().getPressGunDegree();
    }

    public void setPressGunDegree(int degree) {
        getData().setPressGunDegree(degree);
    }

    public boolean isMultClick() {
        return getData().getKeyType() == KEY_TYPE_MULT_CLICK;
    }

    /**
     * Turning multi-click off also drops its "with press"; turning it on keeps press-gun only as
     * its "with press".
     */
    public void setMultClick(boolean multClick) {
        if (multClick) {
            getData().setKeyType(KEY_TYPE_MULT_CLICK);
            getData().setPressGun(getData().isClickwithpress());
        } else {
            getData().setKeyType(0);
            getData().setClickwithpress(false);
        }
    }

    public int getMultClickDegree() {
        return getData().getMultClickDegree();
    }

    public void setMultClickDegree(int degree) {
        getData().setMultClickDegree(degree);
    }

    public boolean isWithPress() {
        return getData().isClickwithpress();
    }

    public void setWithPress(boolean withPress) {
        getData().setClickwithpress(withPress);
    }

    public int getKeyNumber() {
        return copyList.size();
    }

    /**
     * Adds a step after the last, a copy of it; false at MAX_KEY_NUMBER steps.
     */
    public boolean addKey() {
        if (copyList.size() >= MAX_KEY_NUMBER) {
            return false;
        }
        HSBaseKeyBean bean = copy(copyList.subList(copyList.size() - 1, copyList.size())).get(0);
        bean.getHsKeyData().setKeyIndex(copyList.size());
        copyList.add(bean);
        return true;
    }

    /**
     * Removes the last step; the first always stays.
     */
    public void removeKey() {
        if (copyList.size() > 1) {
            copyList.remove(copyList.size() - 1);
            if (selectindex >= copyList.size()) {
                selectindex = copyList.size() - 1;
            }
        }
    }

    private long limit(long time, long max) {
        return Math.max(0, Math.min(max, time));
    }

    public long getTime() {
        return getData().getKeyDelayTime();
    }

    public void setTime(long time) {
        getData().setKeyDelayTime(limit(time, MAX_TIME));
    }

    public void addTime() {
        setTime(getTime() + TIME_STEP);
    }

    public void reduceTime() {
        setTime(getTime() - TIME_STEP);
    }

    public int getProgress() {
        return (int) (getTime() / TIME_STEP);
    }

    public void setProgressTime(int progress) {
        setTime(progress * TIME_STEP);
    }

    public String getTimeStr() {
        return getTime() + "ms";
    }

    private long getActionTime() {
        return getData().getActioncontinuedTime();
    }

    private void setActionTime(long time) {
        getData().setActioncontinuedTime(limit(time, MAX_ACTION_TIME));
    }

    public void addActionTime() {
        setActionTime(getActionTime() + TIME_STEP);
    }

    public void reduceActionTime() {
        setActionTime(getActionTime() - TIME_STEP);
    }

    public int getActionProgress() {
        return (int) (getActionTime() / TIME_STEP);
    }

    public void setActionProgressTime(int progress) {
        setActionTime(progress * TIME_STEP);
    }

    public String getActionTimeStr() {
        return getActionTime() + "ms";
    }

    /**
     * Writes the copy back as the key's steps in the key map, numbered in their order.
     */
    public void saveMacroConfig() {
        HSKeyBeanManagerImpl keyBeanManager = MyApplication.getApplication().getHsKeyBeanManager();
        keyBeanManager.removeKeyMap(keyCode);
        for (int i = 0; i < copyList.size(); i++) {
            copyList.get(i).getHsKeyData().setKeyIndex(i);
            keyBeanManager.addKeyMap(keyCode, copyList.get(i));
        }
    }
}
