/*
 * Shows CharacteristicInfo entries in a RecyclerView, each row giving the key in hex and the value
 * formatted by DfuUtils.formatLinkKey. The base adapter supplies the entity list, the layout
 * inflater and the context. onCreateViewHolder inflates a row and onBindViewHolder fills it. Each
 * view holder also adds a long-press listener that copies the entry's raw value bytes, as hex, to
 * the system clipboard and then shows a toast through the adapter's one shared Toast.
 */
package com.realsil.sdk.dfu.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.ota.CharacteristicInfo;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.util.List;

public class DebugInfoAdapter extends BaseRecyclerViewAdapter<CharacteristicInfo, DebugInfoAdapter.DebugInfoViewHolder> {
    /**
     * One Toast reused by every long press, so a new message replaces the text of the existing
     * toast instead of stacking several; it is created on first use.
     */
    private Toast toast;

    public DebugInfoAdapter(Context context, List<CharacteristicInfo> entityList) {
        super(context, entityList);
    }

    @Override
    public void onViewRecycled(DebugInfoViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public DebugInfoAdapter.DebugInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DebugInfoViewHolder(mLayoutInflater.inflate(R.layout.rtk_dfu_itemview_debug_info, parent, false));
    }

    @Override
    public void onBindViewHolder(DebugInfoAdapter.DebugInfoViewHolder holder, int position) {
        CharacteristicInfo entity = getEntity(position);

        // Pads to at least four hex digits, so a key of 42 shows as "0x002a"; longer keys are not
        // cut.
        holder.keyText.setText(String.format("0x%04x", entity.key));
        holder.valueText.setText(DfuUtils.formatLinkKey(entity.value));
    }

    public class DebugInfoViewHolder extends RecyclerView.ViewHolder {
        private TextView keyText;
        private TextView valueText;

        public DebugInfoViewHolder(View itemView) {
            super(itemView);
            keyText = itemView.findViewById(R.id.text_key);
            valueText = itemView.findViewById(R.id.text_value);

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The entity is looked up from the holder's current adapter position at click
                    // time, so the copied value matches the row as it is now, not as it was when
                    // bound.
                    CharacteristicInfo entity = getEntity(getAdapterPosition());
                    if (entity != null) {
                        copyText(v.getContext(), DataConverter.bytes2Hex(entity.value));
                        showToast("Copy to Clipboard");
                    }
                    // Returning false leaves the long click unconsumed, so Android can still pass
                    // it to other long-click handling.
                    return false;
                }
            });
        }
    }

    private void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }

        toast.show();
    }

    /**
     * A null context makes this a silent no-op; otherwise the text replaces the clipboard's
     * primary clip under the label "copy text".
     */
    public static void copyText(Context context, String text){
        if(context==null){
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copy text", text));
    }
}
