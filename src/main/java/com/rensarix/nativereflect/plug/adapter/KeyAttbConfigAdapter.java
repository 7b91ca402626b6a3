/*
 * Lists one row per entry in the helper's copy list and labels each row with the helper's key text
 * and its one-based number. The row whose position equals the helper's selected index is
 * highlighted. A tap hands that row's position to the helper and then notifies the callback, so
 * the selection lives in the helper and not in the adapter.
 */
package com.rensarix.nativereflect.plug.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.plug.viewhelp.KeyAttrSettingHelp;

public class KeyAttbConfigAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private KeyAttrSettingHelp keyAttrSettingHelp;
    private Callback callback;

    public KeyAttbConfigAdapter(Context context, KeyAttrSettingHelp keyAttrSettingHelp, Callback callback) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.keyAttrSettingHelp = keyAttrSettingHelp;
        this.callback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AttbHolder(inflater.inflate(R.layout.attbitem, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AttbHolder) {
            ((AttbHolder) holder).init(position);
        }
    }

    @Override
    public int getItemCount() {
        // Row count is read from the helper's copy list on every call; the adapter keeps no count
        // of its own.
        return keyAttrSettingHelp.getCopyList().size();
    }

    class AttbHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView mKeyindex;

        public AttbHolder(@NonNull View itemView) {
            super(itemView);
            mKeyindex = itemView.findViewById(R.id.keyindex);
            itemView.setOnClickListener(this);
        }

        public void init(int pos) {
            // The number shown is the position plus one, so position 0 shows as 1 and position 2
            // as 3.
            String txt = context.getString(R.string.macro_key_text, keyAttrSettingHelp.getKeyText(), pos + 1);
            mKeyindex.setText(txt);
            // The position is stored as the tag so onClick can read it back. It is reset on every
            // bind because holders are reused for other positions.
            itemView.setTag(pos);

            if (keyAttrSettingHelp.getSelectindex() == pos) {
                itemView.setSelected(true);
            } else {
                itemView.setSelected(false);
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof Integer) {
                Integer pos = (Integer) view.getTag();
                // The adapter does not rebind rows after updating the helper, so the highlight
                // moves only when rows are bound again.
                keyAttrSettingHelp.selection(pos);
                if (callback != null) {
                    callback.selectnotify();
                }
            }
        }
    }

    /**
     * Lets the owner react after a tap has changed the helper's selection.
     */
    public interface Callback {

        void selectnotify();

    }


}
