/*
 * Shows an app-update dialog with update text and a progress bar, and turns its confirm button
 * into an install action once an APK path is known. Callers set the content, finish flag and file
 * path before the view is built, because initview reads them only once. Download and update
 * callbacks may arrive from other threads and reach the views by posting. The confirm button's tag
 * carries the path from those callbacks to onClick, which installs it through Utils.
 */
package com.rensarix.nativereflect.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.bean.UpdateFwNewBean;
import com.rensarix.nativereflect.inf.IDownloadCallback;
import com.rensarix.nativereflect.inf.ILocalUpdateCallback;
import com.rensarix.nativereflect.utils.Utils;

import java.io.File;

public class UpdateAppDialogFragment extends DialogFragment implements View.OnClickListener, IDownloadCallback, ILocalUpdateCallback {
    public static final String TAG = UpdateAppDialogFragment.class.getName();
    private View mLayout;
    private TextView mCancelBt;
    private TextView mSureTv;
    private TextView mUpdateContent;
    /**
     * Read only in initview; true fills the bar to 100 when the view is built.
     */
    private boolean finish = false;
    private String updatecontent;
    private ProgressBar mProgress;
    private String filePath = "";

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public void setUpdatecontent(String updatecontent) {
        this.updatecontent = updatecontent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so that progress can post from any thread; progress calls made before
        // onCreate find it null and are dropped.
        mMainHandler = new Handler(Looper.getMainLooper());


    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().setCanceledOnTouchOutside(false);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Width is three quarters of the screen width in integer math, so 1080 px gives 1080*3/4 =
        // 810.
        params.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.fragment_updateapp, null);
        initview();
        return mLayout;

    }

    private void initview() {
        mUpdateContent = mLayout.findViewById(R.id.updatecontent);
        mProgress = mLayout.findViewById(R.id.update_seek);
        mCancelBt = mLayout.findViewById(R.id.button);
        mSureTv = mLayout.findViewById(R.id.sure);
        mCancelBt.setOnClickListener(this);
        mSureTv.setOnClickListener(this);
        mUpdateContent.setText(updatecontent);
        if (finish) {
            mProgress.setProgress(100);
        }
        // Tagging the path and showing the install label is what lets onClick install; with an
        // empty path the button keeps its default label and confirming only dismisses.
        if (!TextUtils.isEmpty(filePath)) {
            mSureTv.setTag(filePath);
            mSureTv.setText(getString(R.string.install));
        }
    }

    private Handler mMainHandler;

    /**
     * Moves setProgress onto the main thread; the bar must already be inflated when the posted
     * runnable runs.
     */
    public void progress(final int progress) {
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgress.setProgress(progress);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (mCancelBt == view) {
            dismiss();
        }
        if (mSureTv == view) {
            // The label decides the action: only the install string makes onClick cast the tag to
            // a path and install it, and the dialog closes either way.
            if (getString(R.string.install).equals(mSureTv.getText())) {
                String tag = (String) mSureTv.getTag();
                Utils.installApk(getActivity(), new File(tag));
            }
            dismiss();
        }
    }

    @Override
    public void download(long sumsize, long downsize) {

        // Computes a whole percent in long arithmetic before the int cast, and sumsize must be
        // nonzero; for example 512 of 2048 gives 51200 / 2048 = 25.
        progress((int) (downsize * 100 / sumsize));
    }

    @Override
    public void update(boolean isNeed, String version, String uplog) {
        progress(100);
        if (!isNeed) {
            mUpdateContent.post(new Runnable() {
                @Override
                public void run() {
                    mUpdateContent.setGravity(Gravity.CENTER);
                    mUpdateContent.setText(getString(R.string.noneedupdate));
                }
            });
        }
    }

    @Override
    public void updateLocal(final String localfile, String uplog) {
        progress(100);
        Utils.installApk(getContext(), new File(localfile));
    }

    @Override
    public void updateFw(UpdateFwNewBean updateFwNewBean) {

    }

    @Override
    public void downfinish(boolean success, final String filepath) {
        // The success flag is not read; the runnable fills the bar, stores filepath as the tag and
        // relabels the button, so the next confirm click installs that file.
        mUpdateContent.post(new Runnable() {
            @Override
            public void run() {
                progress(100);
                mSureTv.setTag(filepath);
                mSureTv.setText(getString(R.string.install));
            }
        });
    }

    @Override
    public void downloadfailed() {

    }

    @Override
    public void downloadfinish() {

    }
}
