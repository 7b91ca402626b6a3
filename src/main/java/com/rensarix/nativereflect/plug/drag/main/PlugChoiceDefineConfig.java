/*
 * Shows a two-pane overlay of predefined configurations for the current package: titles on one
 * side and, for the tapped title, content entries whose introduce text is shown below. A title tap
 * queries DBUtils for that title's content and, posted to mLayout, marks the title, replaces
 * defineContentList and clears the content selection. A content tap stores the entry in
 * defineContent and updates the selection and text. Confirm parses that entry's config, replaces
 * every mapping under the key code of the Keyview this overlay was opened for, and turns each
 * bean's stored physical rectangle into a screen point before adding it and asking PlugManager to
 * reload.
 */
package com.rensarix.nativereflect.plug.drag.main;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ScreenUtils;
import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.bean.KeyBean;
import com.rensarix.nativereflect.db.DBUtils;
import com.rensarix.nativereflect.db.bean.DefineContent;
import com.rensarix.nativereflect.db.bean.DefineTitle;
import com.rensarix.nativereflect.db.inf.IDBQueryCallback;
import com.rensarix.nativereflect.plug.PlugManager;
import com.rensarix.nativereflect.plug.adapter.PlugChoiceDefineContentAdapter;
import com.rensarix.nativereflect.plug.adapter.PlugChoiceDefineTitleAdapter;
import com.rensarix.nativereflect.plug.drag.Keyview;
import com.rensarix.nativereflect.utils.GsonUtils;
import com.rensarix.nativereflect.utils.Utils;
import com.rensarix.sdk.bean.HSBaseKeyBean;
import com.rensarix.sdk.util.HSTouchMapKeyUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlugChoiceDefineConfig extends FrameLayout implements View.OnClickListener {
    /**
     * In onClick the left and right offsets are divided by PHY_TOTAL_WIDTH and the bottom offset
     * by PHY_TOTAL_HEIGHT.
     */
    private static final double PHY_TOTAL_WIDTH = 20.143885;
    private static final double PHY_TOTAL_HEIGHT = 6.3488126;

    private static final double PHY_TOTAL_WIDTH_1 = 26.599627;
    private static final double PHY_TOTAL_HEIGHT_1 = 8.487849;

    private static final double PHY_TOTAL_WIDTH_2 = 33.494106;
    private static final double PHY_TOTAL_HEIGHT_2 = 7.1672406;
    public static final String TAG = PlugChoiceDefineConfig.class.getName();
    private View mLayout;
    private TextView mCancelTv;
    private TextView mSureTv;
    private RecyclerView mTitleRecycleView;
    private RecyclerView mContentRecycleView;
    private PlugChoiceDefineTitleAdapter titleAdapter;
    /**
     * Backing lists shared with the two adapters; they are only changed with clear and addAll, so
     * the adapters keep seeing the same instances.
     */
    private List<DefineTitle> defineTitleList = new ArrayList<>();
    private List<DefineContent> defineContentList = new ArrayList<>();
    private PlugChoiceDefineContentAdapter contentAdapter;
    private PlugManager plugManager;
    private TextView mIntroduceTv;
    /**
     * The key whose mapping is replaced on confirm; its key code is written into every imported
     * bean.
     */
    private Keyview keyview;
    /**
     * The last content entry tapped; while it is null, confirm only closes the overlay.
     */
    private DefineContent defineContent = null;

    public PlugChoiceDefineConfig(Context context, PlugManager plugManager, Keyview keyview) {
        super(context);
        this.plugManager = plugManager;
        this.keyview = keyview;
        initview();
        initdata();
    }

    private void initview() {
        mLayout = LayoutInflater.from(getContext()).inflate(R.layout.plug_choice_define_config, null);
        mCancelTv = mLayout.findViewById(R.id.cancle);
        mSureTv = mLayout.findViewById(R.id.sure);
        mTitleRecycleView = mLayout.findViewById(R.id.title);
        mContentRecycleView = mLayout.findViewById(R.id.content);
        mIntroduceTv = mLayout.findViewById(R.id.introduce);
        mCancelTv.setOnClickListener(this);
        mSureTv.setOnClickListener(this);
        // Cached when the view is built; onClick reads ScreenUtils again rather than using these
        // fields.
        screenWidth = ScreenUtils.getScreenWidth();
        screenHeight = ScreenUtils.getScreenHeight();
        addView(mLayout);
    }

    private void initdata() {
        titleAdapter = new PlugChoiceDefineTitleAdapter(getContext(), defineTitleList, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views whose tag is not a DefineTitle are ignored.
                if (v.getTag() instanceof DefineTitle) {
                    DefineTitle title = (DefineTitle) v.getTag();
                    DBUtils.getInstance().getDefineContent(plugManager.getPkgName(), title.getContent_id(), new IDBQueryCallback<List<DefineContent>>() {
                        @Override
                        public void result(List<DefineContent> data) {
                            // The update is posted to mLayout so list and adapter changes happen
                            // on the UI thread.
                            if (mLayout != null)
                                mLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // indexOf yields -1 if the title is no longer listed; the
                                        // content selection is reset to -1 because the entries it
                                        // indexed are being replaced.
                                        titleAdapter.setSelect(defineTitleList.indexOf(title));
                                        titleAdapter.notifyDataSetChanged();
                                        defineContentList.clear();
                                        defineContentList.addAll(data);
                                        contentAdapter.setSelect(-1);
                                        contentAdapter.notifyDataSetChanged();
                                    }
                                });
                        }
                    });

                }
            }
        });
        mTitleRecycleView.setAdapter(titleAdapter);
        mTitleRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        contentAdapter = new PlugChoiceDefineContentAdapter(getContext(), defineContentList, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored once the overlay is detached, so a late tap does not update a
                // removed view.
                if (isAttachedToWindow() && v.getTag() instanceof DefineContent) {
                    // Assigned immediately rather than inside the posted runnable, so confirm sees
                    // the latest tap even before the UI catches up.
                    defineContent = (DefineContent) v.getTag();
                    mIntroduceTv.post(new Runnable() {
                        @Override
                        public void run() {
                            contentAdapter.setSelect(defineContentList.indexOf(defineContent));
                            contentAdapter.notifyDataSetChanged();
                            mIntroduceTv.setText(defineContent.getIntroduce());
                        }
                    });
                }


            }
        });
        mContentRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mContentRecycleView.setAdapter(contentAdapter);
        // Titles load once at construction; the content list stays empty until a title is tapped.
        DBUtils.getInstance().getDefineTitleConfig(plugManager.getPkgName(), new IDBQueryCallback<List<DefineTitle>>() {
            @Override
            public void result(List<DefineTitle> data) {
                if (mLayout != null)
                    mLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            defineTitleList.clear();
                            defineTitleList.addAll(data);
                            titleAdapter.notifyDataSetChanged();
                        }
                    });
            }
        });
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams params;
        params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // Rotation is reported in degrees
        if (HSTouchMapKeyUtils.getScreenRotation() == 90 ||
                HSTouchMapKeyUtils.getScreenRotation() == 270) {
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.RGBA_8888;
        return params;
    }

    private int screenWidth;
    private int screenHeight;

    @Override
    public void onClick(View v) {
        if (v == mSureTv) {
            if (defineContent != null) {
                int cw = ScreenUtils.getScreenWidth();
                int ch = ScreenUtils.getScreenHeight();
                PointF phySize = Utils.getPhonePhySize();
                // Logs an Import_Macro analytics event carrying the entry's package name and title
                // concatenated.
                MobclickAgent.onEvent(MyApplication.getApplication(),"Import_Macro",defineContent.getPkgName()+defineContent.getTitle());
                // An entry with an empty config, or one that parses to nothing, changes no
                // mappings and only closes the overlay.
                if (!TextUtils.isEmpty(defineContent.getConfig())) {
                    HashMap<Integer, List<HSBaseKeyBean>> integerListHashMap = GsonUtils.fromConfig(defineContent.getConfig());
                    if (integerListHashMap != null && !integerListHashMap.isEmpty()) {
                        // Every mapping under this key code is removed before the imported beans
                        // are added, so the import replaces rather than merges.
                        int keyCode = keyview.getmKeydata().getHsKeyData().getKeyCode();
                        MyApplication.getApplication().getHsKeyBeanManager().removeKeyMap(keyCode);
                        for (Integer key : integerListHashMap.keySet()) {
                            List<HSBaseKeyBean> hsBaseKeyBeans = integerListHashMap.get(key);
                            for (int i = 0; i < hsBaseKeyBeans.size(); i++) {
                                HSBaseKeyBean hsKeyBean = hsBaseKeyBeans.get(i);
                                // Each imported bean is reassigned to this key code whatever key
                                // it was stored under; the outer map key only drives the loop.
                                hsKeyBean.getHsKeyData().setKeyCode(keyCode);
                                KeyBean keyBean = new KeyBean();
                                keyBean.setHSKeyData(hsKeyBean.getHsKeyData());
                                PointF point = new PointF();
                                // Scale the stored physical offsets to this device, then map them to screen coordinates
                                RectF phyRect = hsKeyBean.getHsKeyData().getPhyRect();
                                // Right offset is rescaled by phySize.y / PHY_TOTAL_WIDTH and
                                // measured back from the far edge of cw. Example: right 10,
                                // phySize.y 15, cw 2400 gives right ≈ 7.446 and point.y ≈ 2400 -
                                // 1191.4 = 1208.6. A zero offset skips the branch.
                                if (phyRect.right != 0) {
                                    phyRect.right = (float) (phyRect.right * phySize.y / PHY_TOTAL_WIDTH);
                                    point.y = cw - (cw * phyRect.right) / phySize.y;
                                }
                                // Left offset is measured from the near edge and, since it runs
                                // after the right branch, overwrites point.y when both are
                                // non-zero. Example: left 5, phySize.y 15, cw 2400 gives left ≈
                                // 3.723 and point.y ≈ 595.7.
                                if (phyRect.left != 0) {
                                    phyRect.left = (float) (phyRect.left * phySize.y / PHY_TOTAL_WIDTH);
                                    point.y = (cw * phyRect.left) / phySize.y;
                                }
                                // Bottom offset sets point.x from ch and phySize.x; top is not
                                // read. Example: bottom 2, phySize.x 7, ch 1080 gives bottom ≈
                                // 2.205 and point.x ≈ 340.2.
                                if (phyRect.bottom != 0) {
                                    phyRect.bottom *= (phySize.x / PHY_TOTAL_HEIGHT);
                                    point.x = (ch * phyRect.bottom) / phySize.x;
                                }
                                // An axis whose offsets are all zero leaves that coordinate of the
                                // point at 0.
                                keyBean.getHsKeyData().setPoint(point);
                                MyApplication.getApplication().getHsKeyBeanManager().addKeyMap(keyCode, keyBean);
                            }
                        }
                        // Reload only happens when a non-empty config was actually imported.
                        plugManager.reloadConfig();
                    }
                }
            }
            // Confirm closes the overlay in every case, including when no entry was chosen.
            plugManager.removeView(this);
        }
        // Checked with a separate if rather than else-if; the two buttons are different views, so
        // at most one branch runs.
        if (v == mCancelTv) {
            plugManager.removeView(this);
        }
    }
}
