/*
 * Dialog that offers a firmware update. The caller sets the update text and an UpdateFwNewBean
 * before it is shown. initview copies the text into the view once, when the view is built, so
 * calling setUpdatecontent later has no effect. Tapping "sure" opens DfuNotificationActivity with
 * the bean, and either button then closes the dialog.
 */
package com.rensarix.nativereflect.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.activity.DfuNotificationActivity;
import com.rensarix.nativereflect.bean.UpdateFwNewBean;

public class DfuAutoUpdateFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = DfuAutoUpdateFragment.class.getName();
    private TextView mCancelBt;
    private View mLayout;
    private UpdateFwNewBean fwNewBean;
    private TextView mSureTv;
    private Handler mMainHandler;

    private TextView mUpdateContent;
    private String updatecontent;


    /**
     * Call this before the view is created, because initview reads the field only once.
     */
    public void setUpdatecontent(String updatecontent) {
        this.updatecontent = updatecontent;
    }

    public void setFwNewBean(UpdateFwNewBean fwNewBean) {
        this.fwNewBean = fwNewBean;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog cannot be cancelled by an outside tap, so the user closes it with one of its
        // two buttons.
        getDialog().setCanceledOnTouchOutside(false);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // The dialog is three quarters of the screen width wide, and its height follows the update
        // text.
        params.width = ((getResources().getDisplayMetrics().widthPixels) * 3) / 4;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_updatefw, null);
        initview();
        return mLayout;
    }

    private void initview() {
        mUpdateContent = mLayout.findViewById(R.id.updatecontent);
        mCancelBt = (TextView) mLayout.findViewById(R.id.button);
        mSureTv = mLayout.findViewById(R.id.sure);
        mCancelBt.setOnClickListener(this);
        mSureTv.setOnClickListener(this);
        mUpdateContent.setText(updatecontent);
    }

    @Override
    public void onClick(View view) {
        // Only the "sure" view starts the update activity. The other button just falls through to
        // dismiss.
        if (mSureTv == view) {
            // The bean passed is whatever setFwNewBean stored, which is null if the setter was
            // never called.
            DfuNotificationActivity.startActivity(getActivity(), fwNewBean);
        }
        dismiss();

    }

}
