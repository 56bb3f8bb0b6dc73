/*
 * Binds a list of sub file entries to RecyclerView rows, each showing the file's size, type label,
 * bank tag and version. The type label depends on the IC type stored through setIcType, so the
 * caller should set it before rows are bound. The adapter does not re-bind existing rows when that
 * value changes. Row views are found once per holder and then reused on every bind.
 */
package com.realsil.sdk.dfu.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.sdk.core.base.BaseRecyclerViewAdapter;
import com.realsil.sdk.dfu.R;
import com.realsil.sdk.dfu.image.BinIndicator;
import com.realsil.sdk.dfu.image.SubFileInfo;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.util.List;

public class SubFileAdapter
        extends BaseRecyclerViewAdapter<SubFileInfo, SubFileAdapter.SubFileViewHolder> {

    /**
     * Starts at 3, so rows are labelled by bit number until setIcType passes a value above 3.
     */
    private byte icType = 3;
    private int otaVersion = 0;

    public SubFileAdapter(Context context, List<SubFileInfo> entities) {
        super(context, entities);
    }

    @Override
    public void onViewRecycled(SubFileViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public SubFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SubFileViewHolder(mLayoutInflater.inflate(R.layout.rtk_dfu_itemview_sub_file_info,
                parent, false));
    }

    @Override
    public void onBindViewHolder(SubFileViewHolder holder, int position) {
        SubFileInfo subFileInfo = getEntity(position);
        // The size is inserted into the format pattern from the rtk_dfu_file_size string resource.
        holder.fileSizeView.setText(String.format(mContext.getString(R.string.rtk_dfu_file_size),
                subFileInfo.size));

        // IC types up to 3 identify sub files by bit number, newer ones by sub bin id
        if (icType <= 3) {
            holder.fileTypeView.setText(BinIndicator.parseBitNumber(icType, subFileInfo.bitNumber));
        } else {
            holder.fileTypeView.setText(BinIndicator.parseSubBinId(icType, subFileInfo.binId));
        }

        // Bit numbers 16 and up are tagged "Bank1". For example, bitNumber 17 shows the tag and
        // bitNumber 5 hides it. The else branch must set GONE because a recycled holder may still
        // be VISIBLE from its previous row.
        if (subFileInfo.bitNumber >= 16) {
            holder.bankView.setText("Bank1");
            holder.bankView.setVisibility(View.VISIBLE);
        } else {
            holder.bankView.setVisibility(View.GONE);
        }
        holder.fileVersionView.setText(DfuUtils.formatImageVersion(subFileInfo.version));
    }

    /**
     * Only affects rows bound after this call. Rows already on screen keep their old labels until
     * they are bound again.
     */
    public void setIcType(byte icType) {
        this.icType = icType;
    }

    public void setOtaVersion(int otaVersion) {
        this.otaVersion = otaVersion;
    }

    /**
     * Holds the four row TextViews, looked up once when the holder is created so each bind only
     * sets text.
     */
    public class SubFileViewHolder extends RecyclerView.ViewHolder {
        private TextView fileTypeView;
        private TextView bankView;
        private TextView fileSizeView;
        private TextView fileVersionView;

        public SubFileViewHolder(View itemView) {
            super(itemView);
            fileTypeView = itemView.findViewById(R.id.file_type);
            bankView = itemView.findViewById(R.id.tv_bank);
            fileSizeView = itemView.findViewById(R.id.file_size);
            fileVersionView = itemView.findViewById(R.id.file_version);
        }
    }
}
