package com.rensarix.nativereflect.impl;

import com.rensarix.nativereflect.db.bean.KeyConfig;
import com.rensarix.sdk.bean.HSBaseKeyBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The key map in use: for each pad key code, its bindings in step order. It also holds the saved
 * config the map was loaded from (null when none) and whether the key editor is open.
 */
public class HSKeyBeanManagerImpl {
    private HashMap<Integer, List<HSBaseKeyBean>> defineKeyMap = new HashMap<>();
    private KeyConfig config;
    private boolean inEdit = false;

    public HashMap<Integer, List<HSBaseKeyBean>> getDefineKeyMap() {
        return defineKeyMap;
    }

    /**
     * Appends the binding as the key's next step.
     */
    public void addKeyMap(int keyCode, HSBaseKeyBean keyBean) {
        List<HSBaseKeyBean> list = defineKeyMap.get(keyCode);
        if (list == null) {
            list = new ArrayList<>();
            defineKeyMap.put(keyCode, list);
        }
        list.add(keyBean);
    }

    public void removeKeyMap(int keyCode) {
        defineKeyMap.remove(keyCode);
    }

    public void clearKeyMap() {
        defineKeyMap.clear();
    }

    /**
     * The key's bindings; an empty list when it has none.
     */
    public List<HSBaseKeyBean> getBeanList(int keyCode) {
        List<HSBaseKeyBean> list = defineKeyMap.get(keyCode);
        return list != null ? list : new ArrayList<HSBaseKeyBean>();
    }

    public void setConfig(KeyConfig config) {
        this.config = config;
    }

    public boolean isInEdit() {
        return inEdit;
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
    }
}
