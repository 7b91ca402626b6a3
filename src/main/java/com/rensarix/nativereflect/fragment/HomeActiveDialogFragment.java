/*
 * Shows a centred dialog with an animation loaded through Glide, using the same layout as the DFU
 * completion dialog. Tapping the image or the finish button closes it, and nothing is reported
 * back, since there is no callback. show() builds and shows the fragment under TAG. onStart fixes
 * the window size and turns off cancelling by an outside tap.
 */
package com.rensarix.nativereflect.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;

public class HomeActiveDialogFragment extends DialogFragment {
    public final static String TAG = DeviceConnectDialogFragment.class.getName();
    private Button mFinishBt;

    public static void show(FragmentManager manager) {
        HomeActiveDialogFragment fragment = new HomeActiveDialogFragment();
        fragment.show(manager, TAG);
    }


    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = ((getResources().getDisplayMetrics().widthPixels) * 3) / 4;
        // The height keeps a 45:62 ratio to the width. On a 720-pixel-wide screen the width is 540
        // and the height is 540 * 62 / 45 = 744.
        params.height = (params.width * 62) / 45;
        window.setAttributes(params);
        // Only the two listeners below can close the dialog from its own UI.
        getDialog().setCanceledOnTouchOutside(false);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_dfucomplate, container, false);
        ImageView img = view.findViewById(R.id.image);
        // The cast requires the layout's finish view to be a Button; otherwise onCreateView throws
        // a ClassCastException.
        mFinishBt = (Button) view.findViewById(R.id.finish);
        // isCn() chooses between the active_anim and active_anim_en drawables.
        if (MyApplication.getApplication().isCn()) {
            Glide.with(this).load(R.drawable.active_anim).into(img);
        } else {
            Glide.with(this).load(R.drawable.active_anim_en).into(img);
        }

        // Tapping the image closes the dialog just as the finish button does.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mFinishBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }
}
