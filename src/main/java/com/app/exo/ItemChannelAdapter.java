/*
 * Shows each channel's name in its own row and keeps one selected position, marked by both the
 * selected state and a background colour. A tap moves the selection to the tapped row, rebinds the
 * old and new rows, then passes the position to the OnItemClickListener. The list is the caller's
 * own instance, not a copy.
 */
package com.app.exo;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensaza.fhm.R;

import java.util.ArrayList;

/**
 * One row per channel showing its name; the selected row gets a background colour of its own.
 */
public class ItemChannelAdapter extends RecyclerView.Adapter<ItemChannelAdapter.ViewHolder> {
    private final Context mContext;
    private final ArrayList<GetChannelResponse> mChannels;
    private final OnItemClickListener mListener;
    /**
     * Starts at 0, so the first row is highlighted before any tap.
     */
    private int mSelectedItemPosition = 0;

    public ItemChannelAdapter(Context context, ArrayList<GetChannelResponse> channels, OnItemClickListener listener) {
        mContext = context;
        mChannels = channels;
        mListener = listener;
    }

    /**
     * Both rows are notified so the old one loses its highlight; with the same position it is
     * simply rebound twice.
     */
    public void setSelectedItemPosition(int position) {
        int previous = mSelectedItemPosition;
        mSelectedItemPosition = position;
        notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        GetChannelResponse channel = mChannels.get(position);
        // A null entry shows an empty name rather than failing.
        holder.name.setText(channel == null ? "" : channel.getChannelName());
        holder.itemView.setSelected(position == mSelectedItemPosition);
        holder.itemView.setBackgroundColor(position == mSelectedItemPosition
                ? mContext.getResources().getColor(R.color.channel_selected) : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the holder's position at click time, since the position bound earlier may
                // be stale after list changes.
                int position = holder.getAdapterPosition();
                setSelectedItemPosition(position);
                mListener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.textView_channel_name);
        }
    }
}
