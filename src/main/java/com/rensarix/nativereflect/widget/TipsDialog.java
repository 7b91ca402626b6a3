/*
 * Shows a centred tips dialog whose layout is inflated in onCreate and whose sure view closes it.
 * onStart runs each time the dialog is shown. It makes the window background transparent, sets the
 * width to five sevenths of the first value from Utils.getScreenSize with height wrapping the
 * content, and lets a touch outside cancel the dialog.
 */
package com.rensarix.nativereflect.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.utils.Utils;

public class TipsDialog extends Dialog implements View.OnClickListener {
    private TextView mSureTv;
    public static final String TAG = TipsDialog.class.getName();

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int[] screenSize = Utils.getScreenSize(getContext());
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // Integer math truncates, so a value of 1080 gives 1080 * 5 / 7 = 771.
        params.width = screenSize[0]*5/7;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        setCanceledOnTouchOutside(true);
    }

    public TipsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        mSureTv = (TextView) findViewById(R.id.sure);
        // The sure view is the only one given this listener, and onClick matches it by reference.
        mSureTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mSureTv) {
            dismiss();
        }
    }
}
