/*
 * Lists installed apps from a list of ApplicationInfo, followed by one trailing add tile. Both
 * kinds use the app_item layout and HomeHolder and differ only in icon, label and click listener.
 * A tap on an app reaches onClickListener with that app's ApplicationInfo as the view tag. A tap
 * on the add tile reaches onAddListener.
 */
package com.rensarix.nativereflect.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rensarix.nativereflect.R;

import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter {
    private static final int Item_type_Add = 0;
    private static final int Item_type_Click = 1;
    private Context context;
    private LayoutInflater inflater;
    private List<ApplicationInfo> applicationInfos = null;
    private View.OnClickListener onClickListener;
    private View.OnClickListener onAddListener;

    public HomeAdapter(Context context, List<ApplicationInfo> applicationInfos, View.OnClickListener listener, View.OnClickListener onAddListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.applicationInfos = applicationInfos;
        this.onClickListener = listener;
        this.onAddListener = onAddListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new HomeHolder(inflater.inflate(R.layout.app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HomeHolder) {
            HomeHolder homeHolder = (HomeHolder) holder;
            if (getItemViewType(position) == Item_type_Add) {
                homeHolder.initadd();
            } else {
                homeHolder.initdata(applicationInfos.get(position));
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per app plus the add tile, or just the add tile for a null or empty list. For
        // example, 3 apps give 4 rows: positions 0 to 2 are apps and 3 is the add tile.
        return (applicationInfos == null || applicationInfos.size() == 0) ? 1 : applicationInfos.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position, or any position when the list is empty, is the add tile. This keeps
        // get(position) in onBindViewHolder within range.
        return (applicationInfos == null || applicationInfos.size() == 0 || position == applicationInfos.size()) ? Item_type_Add : Item_type_Click;
    }

    class HomeHolder extends RecyclerView.ViewHolder {

        ImageView appIcon;
        TextView appName;

        public HomeHolder(@NonNull View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
        }

        public void initdata(ApplicationInfo info) {
            // The tag lets the shared listener tell which app was tapped. Icon and label are
            // loaded from the PackageManager on every bind.
            itemView.setTag(info);
            Drawable icon = info.loadIcon(context.getPackageManager());
            String appNameStr = info.loadLabel(context.getPackageManager()).toString();
            appName.setText(appNameStr);
            appIcon.setImageDrawable(icon);
            itemView.setOnClickListener(onClickListener);
        }

        public void initadd() {
            appName.setText(context.getString(R.string.add_game));
            appIcon.setImageResource(R.drawable.add);
            // The listener is set on every bind because a recycled holder may have last served the
            // other kind of row.
            itemView.setOnClickListener(onAddListener);
        }
    }

}
