/*
 * Adapter base that keeps the caller's list by reference and lets subclasses map positions to
 * entities. Both list setters end with a full notifyDataSetChanged.
 */
package com.realsil.sdk.core.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of entities; a null list shows no rows.
 */
public abstract class BaseRecyclerViewAdapter<E, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    /**
     * Held as given, not copied: appendEntity adds to the caller's own list, and changes the
     * caller makes elsewhere appear only after a notify.
     */
    private List<E> mEntityList;

    public BaseRecyclerViewAdapter(Context context, List<E> entityList) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mEntityList = entityList;
    }

    /**
     * @return the entity at the position, or null for a position outside the list (NO_POSITION too)
     */
    public E getEntity(int position) {
        if (mEntityList == null || position < 0 || position >= mEntityList.size()) {
            return null;
        }
        return mEntityList.get(position);
    }

    public void setEntityList(List<E> list) {
        this.mEntityList = list;
        notifyDataSetChanged();
    }

    public void appendEntity(E entity) {
        // A null list becomes a new ArrayList on first append, so appending works after a null
        // constructor argument or setEntityList(null).
        if (mEntityList == null) {
            mEntityList = new ArrayList<>();
        }
        mEntityList.add(entity);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mEntityList == null ? 0 : mEntityList.size();
    }
}
