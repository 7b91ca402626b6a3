/*
 * Lists define titles by name and marks the row whose position equals select with the highlight
 * color and a visible marker. Each row's tap goes to the owner's listener, with the DefineTitle as
 * the view tag. While select is -1, binding row 0 triggers its click, so the owner is handed the
 * first title automatically. Only setSelect changes select, and new highlights appear only after
 * the owner rebinds rows.
 */
package com.rensarix.nativereflect.plug.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.db.bean.DefineTitle;

import java.util.List;

public class PlugChoiceDefineTitleAdapter extends RecyclerView.Adapter {

    private List<DefineTitle> defineTitleList;
    private LayoutInflater inflater;
    private Context context;
    private View.OnClickListener listener;
    /**
     * Position of the chosen title, or -1 for none. It is a plain index and is not adjusted when
     * the list changes.
     */
    private int select = -1;

    public PlugChoiceDefineTitleAdapter(Context context, List<DefineTitle> defineTitleList, View.OnClickListener listener) {
        this.defineTitleList = defineTitleList;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    public int getSelect() {
        return select;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TitleHolder(inflater.inflate(R.layout.title, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TitleHolder) {
            TitleHolder titleHolder = (TitleHolder) holder;
            titleHolder.initdata(defineTitleList.get(position));
            if (select == position) {
                titleHolder.itemView.setSelected(true);
                titleHolder.title.setTextColor(context.getResources().getColor(R.color.macro_select_color));
                titleHolder.pre.setVisibility(View.VISIBLE);
            } else {
                titleHolder.itemView.setSelected(false);
                titleHolder.title.setTextColor(context.getResources().getColor(R.color.white));
                titleHolder.pre.setVisibility(View.INVISIBLE);
            }
            // This is placed after initdata so the listener and tag are already attached when the
            // click fires. If the listener never calls setSelect, every later bind of row 0 fires
            // it again.
            if (select == -1 && position == 0) {
                titleHolder.itemView.callOnClick();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Size is read live from the list passed to the constructor, which the adapter keeps by
        // reference.
        return defineTitleList.size();
    }

    class TitleHolder extends RecyclerView.ViewHolder {

        TextView title;

        ImageView pre;

        public TitleHolder(@NonNull View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.text);
            pre = itemView.findViewById(R.id.title_pre);

        }

        public void initdata(DefineTitle defineTitle) {
            title.setText(defineTitle.getName());
            // The tag and listener are set on each bind because a reused holder may have shown
            // another title.
            itemView.setTag(defineTitle);
            itemView.setOnClickListener(listener);
        }
    }
}
