/*
 * Feeds a RecyclerView from a list of DiagnosticsDisplayItem, inflating one shared layout for
 * every row and handing each item to a DiagnosticsItemViewHolder, which shows it as a header or a
 * content line. The list can be replaced through SetAdapterData or ClearData, and getItem and
 * getItemById read from whichever list is current.
 */
package com.syvolin.mobileapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.mobileapp.R;
import com.syvolin.mobileapp.models.DiagnosticsDisplayItem;

import java.util.ArrayList;
import java.util.List;

public class DiagnosticsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private Context mContext;
    private List<DiagnosticsDisplayItem> mItemList;

    public DiagnosticsRecyclerAdapter(Context context)
    {
        mContext = context;
        mItemList = new ArrayList<>();
    }

    /**
     * Keeps the caller's list reference rather than a copy, so changes the caller makes to that
     * list appear in the adapter.
     */
    public DiagnosticsRecyclerAdapter(Context context, List<DiagnosticsDisplayItem> itemList)
    {
        mContext = context;
        mItemList = itemList;
    }

    /**
     * Clears the current list before swapping the reference, so a list passed in earlier is
     * emptied for its owner too; the same list passed again is kept. Nothing is redrawn here, so
     * the caller must notify the adapter.
     */
    public void SetAdapterData(ArrayList<DiagnosticsDisplayItem> displayItems){
        if (mItemList != displayItems) {
            mItemList.clear();
        }
        mItemList = displayItems;
    }

    /**
     * Installs a new empty list, so getItemCount returns 0 once the adapter is notified.
     */
    public void ClearData(){
        SetAdapterData(new ArrayList<DiagnosticsDisplayItem>());
    }

    public boolean isEmpty(){
        return mItemList.isEmpty();
    }

    public DiagnosticsDisplayItem getItem(int position){
        return  mItemList.get(position);
    }

    /**
     * Scans linearly and returns the first item whose Id matches, or null if none does; with
     * duplicate Ids the later items are never found.
     */
    public DiagnosticsDisplayItem getItemById(int id){
        for (int i = 0; i < mItemList.size(); i++) {
            DiagnosticsDisplayItem item = mItemList.get(i);
            if(item.Id == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's size parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_diagnostics, parent, false);

        if(view == null) {
            throw new NullPointerException("View was no found");
        }

        return DiagnosticsItemViewHolder.newInstance(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        DiagnosticsItemViewHolder itemViewHolder = (DiagnosticsItemViewHolder) holder;
        final DiagnosticsDisplayItem model = mItemList.get(position);

        // Both listeners are passed as null, so this adapter installs no click or long-click
        // handling on its rows.
        View.OnLongClickListener onLongClickListener = null;
        View.OnClickListener onClickListener = null;
        itemViewHolder.setViewValues(model, onLongClickListener, onClickListener);
    }

    @Override
    public int getItemCount()
    {
        return mItemList == null ? 0 : mItemList.size();
    }
}
