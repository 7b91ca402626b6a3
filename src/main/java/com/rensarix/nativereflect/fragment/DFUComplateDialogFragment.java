/*
 * Shows a centred dialog with an image that is chosen by language and loaded through Glide, plus a
 * finish view. show() builds the fragment, stores the callback and shows it under TAG. onStart
 * gives the window a fixed size and turns off cancelling by an outside tap, so the only ways to
 * close it are tapping the image or the finish view. Each of these reports true to the callback
 * and then dismisses.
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
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.rensarix.nativereflect.MyApplication;
import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.inf.FragmentCallback;

public class DFUComplateDialogFragment extends DialogFragment {
    public final static String TAG = DFUComplateDialogFragment.class.getName();
    private FragmentCallback fragmentCallback;


    /**
     * The callback is kept only in a field, not in the fragment's arguments.
     */
    public static void show(FragmentManager manager, FragmentCallback fragmentCallback) {
        DFUComplateDialogFragment fragment = new DFUComplateDialogFragment();
        fragment.fragmentCallback = fragmentCallback;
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
        // The height keeps a 45:62 ratio to the width. On a 1080-pixel-wide screen the width is
        // 810 and the height is 810 * 62 / 45 = 1116.
        params.height = (params.width * 62) / 45;
        window.setAttributes(params);
        // Together with the two listeners below, this makes tapping the image or the finish view
        // the only way to close the dialog from its own UI.
        getDialog().setCanceledOnTouchOutside(false);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_dfucomplate, container, false);
        ImageView img = view.findViewById(R.id.image);
        // isCn() chooses between the dfu_reboot and dfu_reboot_en drawables.
        if (MyApplication.getApplication().isCn()) {
            Glide.with(this).load(R.drawable.dfu_reboot).into(img);
        } else {
            Glide.with(this).load(R.drawable.dfu_reboot_en).into(img);
        }

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback may be null, for example when show() was given null. When it is
                // set, the result is always true.
                if (fragmentCallback != null) {
                    fragmentCallback.onResult(true);
                }
                dismiss();
            }
        });

        view.findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragmentCallback != null) {
                    fragmentCallback.onResult(true);
                }
                dismiss();
            }
        });
        return view;
    }
}
