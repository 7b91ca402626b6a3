/*
 * Item decoration that adds 20 pixels of space above every RecyclerView item. The private
 * constructor leaves instance as the only shared object.
 */
package com.rensarix.nativereflect.activity.manager;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HomeItem extends RecyclerView.ItemDecoration {
	public static HomeItem instance=new HomeItem();

	private HomeItem(){

	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);
		outRect.top=20;
	}
}
