/*
 * Shows one card per row of a cursor that swapCursor hands in. Binding and both tap handlers go
 * through cursorAt, which moves the one shared cursor to the row in question. A subclass's
 * bindCard and the listeners then read that row straight from the cursor.
 */
package com.mivorio.dev16141.app15410;

import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev16141.app15410.databinding.CardItemBinding;

/**
 * One card for each row of a cursor. A tap on a card, or on its share button, goes to the
 * listener with the cursor moved to that card's row.
 */
public abstract class CardListAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface OnItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    protected final MivorioRecyclerActivity activity;
    private final OnItemClickListener clickListener;
    private final OnItemShareListener shareListener;
    /**
     * Null until swapCursor is called, and then the list shows no cards.
     */
    private Cursor cursor;

    protected CardListAdapter(MivorioRecyclerActivity activity, OnItemClickListener clickListener, OnItemShareListener shareListener) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    /** Fills a card from the cursor's current row. */
    protected abstract void bindCard(ViewDataBinding binding, Cursor cursor);

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        // Every card is rebound, since the adapter cannot tell which rows of the new cursor match
        // the old ones.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // The cursor must have an "_id" column; getColumnIndexOrThrow throws
        // IllegalArgumentException when it lacks one.
        return cursorAt(position).getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardItemBinding binding = CardItemBinding.inflate(LayoutInflater.from(activity), parent, false);
        final ItemViewHolder holder = new ItemViewHolder(binding);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time rather than when the holder is made, because a
                // holder is reused for other rows as the list scrolls.
                clickListener.onItemClick(cursorAt(holder.getAdapterPosition()), holder.getAdapterPosition());
            }
        });
        binding.itemShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareListener.onItemShare(cursorAt(holder.getAdapterPosition()), holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindCard(holder.binding, cursorAt(position));
    }

    /**
     * Only one cursor is shared, so a cursor handed out here points at the right row only until
     * the next call moves it. Listeners and bindCard must read it before then.
     */
    private Cursor cursorAt(int position) {
        cursor.moveToPosition(position);
        return cursor;
    }
}
