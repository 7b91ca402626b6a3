/*
 * Binds a list of ApplicationInfo entries to rows that show an app's icon, label and a remove
 * icon. One caller-supplied click listener is shared by every remove icon. Each bind stores the
 * row's ApplicationInfo as the tag of both the remove icon and the row view, and the listener
 * reads that tag to tell which app was tapped. The adapter keeps the caller's list object itself,
 * so changes to that list need a notify call before they show.
 */
package com.rensarix.nativereflect.activity.adapter;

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

public class HomeDeleteAdapter extends RecyclerView.Adapter {

	private Context context;
	private List<ApplicationInfo> applicationInfos;
	private LayoutInflater inflater;
	private View.OnClickListener onAppRemoveListener;

	public HomeDeleteAdapter(Context context, List<ApplicationInfo> applicationInfos, View.OnClickListener onAppRemoveListener) {
		this.context = context;
		this.applicationInfos = applicationInfos;
		this.onAppRemoveListener=onAppRemoveListener;
		inflater = LayoutInflater.from(context);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new DeleteHolder(inflater.inflate(R.layout.app_remove_item, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof DeleteHolder) {
			ApplicationInfo applicationInfo = applicationInfos.get(position);
			((DeleteHolder) holder).initdata(applicationInfo);
		}

	}

	@Override
	public int getItemCount() {
		// A null list is treated as empty instead of failing.
		return applicationInfos != null ? applicationInfos.size() : 0;
	}

	public List<ApplicationInfo> getApplicationInfos() {
		return applicationInfos;
	}

	/**
	 * An inner class so it can reach the adapter's context and listener. The listener is attached
	 * once per holder, while the tags are reset on every bind, so recycled rows report the app
	 * they currently show.
	 */
	class DeleteHolder extends RecyclerView.ViewHolder {

		ImageView mIconIv;
		TextView mNameTv;
		ImageView mRemoveIv;

		public DeleteHolder(@NonNull View itemView) {
			super(itemView);
			mIconIv = itemView.findViewById(R.id.app_icon);
			mNameTv = itemView.findViewById(R.id.app_name);
			mRemoveIv = itemView.findViewById(R.id.remove_app);
			mRemoveIv.setOnClickListener(onAppRemoveListener);
		}

		public void initdata(ApplicationInfo applicationInfo) {
			mRemoveIv.setTag(applicationInfo);
			itemView.setTag(applicationInfo);
			Drawable icon = applicationInfo.loadIcon(context.getPackageManager());
			String label = applicationInfo.loadLabel(context.getPackageManager()).toString();
			mNameTv.setText(label);
			mIconIv.setImageDrawable(icon);
		}
	}
}
