/*
 * Shows the saved key configurations for one app and tracks the chosen one by its id. The starting
 * id comes from the app config stored for the owner's package name. Tapping a row replaces that id
 * in memory and rebinds every row, so only the matching row is highlighted. Tapping a row's delete
 * button hands that configuration to the owner's delete, and getSelect maps the id back to its
 * configuration.
 */
package com.rensarix.nativereflect.plug.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rensarix.nativereflect.R;
import com.rensarix.nativereflect.db.bean.KeyConfig;
import com.rensarix.nativereflect.plug.drag.main.PlugChoiceConfig;
import com.rensarix.nativereflect.utils.SharePerfenceUtils;

import java.util.List;

public class PlugChoiceConfigAdapter extends RecyclerView.Adapter {
    private List<KeyConfig> keyConfigList = null;
    private LayoutInflater inflater;
    private PlugChoiceConfig choiceConfig;
    /**
     * Holds the id of the chosen KeyConfig rather than a list position, so it stays on the same
     * entry when other rows are added or removed.
     */
    private long select = 0;

    public PlugChoiceConfigAdapter(PlugChoiceConfig choiceConfig, List<KeyConfig> list) {
        this.choiceConfig = choiceConfig;
        this.keyConfigList = list;
        inflater = LayoutInflater.from(choiceConfig.getContext());
        // If no entry has this id, no row is highlighted and getSelect returns null until the user
        // taps a row.
        select = SharePerfenceUtils.getInstance().getAppConfig(choiceConfig.getPkgName());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PlugChoiceHolder(inflater.inflate(R.layout.choice_config_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PlugChoiceHolder) {
            PlugChoiceHolder choiceHolder = (PlugChoiceHolder) holder;
            KeyConfig keyConfig = keyConfigList.get(position);
            choiceHolder.initdata(keyConfig);
            // Example: a stored id of 5 with entries whose ids are 3, 5 and 7 highlights only the
            // second row.
            if (keyConfig.getId() == select) {
                choiceHolder.setselect(true);
            } else {
                choiceHolder.setselect(false);
            }
        }

    }

    @Override
    public int getItemCount() {
        return keyConfigList != null ? keyConfigList.size() : 0;
    }

    /**
     * Scans the list in order and returns the first entry whose id matches, or null when none
     * does.
     */
    public KeyConfig getSelect() {

        for (KeyConfig config : keyConfigList) {
            if (config.getId() == select) {
                return config;
            }
        }

        return null;
    }


    class PlugChoiceHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView mDetail;

        LinearLayout mDeleteBt;
        ImageView mFocusFlagIv;

        ImageView mDeleteIcon;

        public PlugChoiceHolder(@NonNull View itemView) {
            super(itemView);
            mDetail = (TextView) itemView.findViewById(R.id.detail);
            mDeleteBt = (LinearLayout) itemView.findViewById(R.id.delete_bt);
            mFocusFlagIv = (ImageView) itemView.findViewById(R.id.focus_flag);
            mDeleteIcon = (ImageView) itemView.findViewById(R.id.delete_icon);
            itemView.setOnClickListener(this);
            // The row and its delete button share this listener, and onClick tells them apart by
            // comparing the clicked view with mDeleteBt.
            mDeleteBt.setOnClickListener(this);
        }

        public void initdata(KeyConfig config) {
            // Both views carry the same configuration as their tag, so either click can read it
            // without knowing the position.
            itemView.setTag(config);
            mDeleteBt.setTag(config);
            mDetail.setText(config.getDetail());

        }

        public void setselect(boolean select) {
            itemView.setSelected(select);
            mDeleteIcon.setSelected(select);
            if (select) {
                mDetail.setTextColor(choiceConfig.getResources().getColor(R.color.macro_select_color));
                mFocusFlagIv.setVisibility(View.VISIBLE);
            } else {
                mDetail.setTextColor(choiceConfig.getResources().getColor(R.color.white));
                // INVISIBLE rather than GONE keeps the flag's space, so the text does not shift
                // when the selection moves.
                mFocusFlagIv.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            if (mDeleteBt == v) {
                try {
                    // Any exception here, such as a failed cast of the tag, is caught and printed,
                    // and the click has no further effect.
                    KeyConfig config = (KeyConfig) v.getTag();
                    if (choiceConfig != null) {
                        choiceConfig.delete(config);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                try {
                    KeyConfig config = (KeyConfig) v.getTag();
                    // Only the in-memory id changes; nothing here writes it back to the stored
                    // config. notifyDataSetChanged rebinds all rows, so the previously chosen row
                    // loses its highlight too.
                    select = config.getId();
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
