/*
 * Lists define contents by title and highlights the row at the stored position. Row taps go to a
 * listener supplied by the owner, with the row's DefineContent as the view tag. While no position
 * is selected, binding row 0 clicks it in code, so the listener receives the first item without a
 * user tap. The adapter never changes the selection itself; only setSelect does, and the owner
 * must rebind rows to show a new highlight.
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
import com.rensarix.nativereflect.db.bean.DefineContent;

import java.util.List;

public class PlugChoiceDefineContentAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<DefineContent> defineContentList;
    private Context context;
    private View.OnClickListener onClickListener;
    /**
     * -1 means no row is selected; any other value is a list position.
     */
    private int select = -1;


    public PlugChoiceDefineContentAdapter(Context context, List<DefineContent> defineContentList, View.OnClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.defineContentList = defineContentList;
        this.context = context;
        this.onClickListener = listener;

    }

    public int getSelect() {
        return select;
    }

    public void setSelect(int select) {
        this.select = select;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContentHolder(inflater.inflate(R.layout.content, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ContentHolder) {
            ContentHolder contentHolder = (ContentHolder) holder;
            contentHolder.initdata(defineContentList.get(position));
            if (select == position) {
                contentHolder.itemView.setSelected(true);
                // INVISIBLE rather than GONE keeps the marker's space, so the title does not shift
                // between states.
                contentHolder.pre.setVisibility(View.VISIBLE);
                contentHolder.mContentTv.setTextColor(context.getResources().getColor(R.color.macro_select_color));
            } else {
                contentHolder.itemView.setSelected(false);
                contentHolder.pre.setVisibility(View.INVISIBLE);
                contentHolder.mContentTv.setTextColor(context.getResources().getColor(R.color.white));
            }

            // This runs after initdata because that call attaches the listener and tag the click
            // depends on. It repeats on each bind of row 0 for as long as select stays -1, for
            // example when the list scrolls back to the top.
            if (select == -1 && position == 0) {
                contentHolder.itemView.callOnClick();
            }
        }
    }

    @Override
    public int getItemCount() {
        return defineContentList.size();
    }

    class ContentHolder extends RecyclerView.ViewHolder {
        TextView mContentTv;
        ImageView pre;

        public ContentHolder(@NonNull View itemView) {
            super(itemView);
            mContentTv = (TextView) itemView.findViewById(R.id.text);
            pre = (ImageView) itemView.findViewById(R.id.title_pre);
        }

        public void initdata(DefineContent define) {
            mContentTv.setText(define.getTitle());
            // The tag carries the item so the shared listener can tell which entry was tapped.
            itemView.setTag(define);
            itemView.setOnClickListener(onClickListener);
        }

    }
}
