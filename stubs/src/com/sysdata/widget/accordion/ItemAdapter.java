/*
 * Stand-in for the sysdata FancyAccordionView library's ItemAdapter (library not served).
 * A RecyclerView adapter over ExpandableItemHolders: every item is shown by the collapsed
 * factory registered for its view type, except the one expanded item, which is shown by the
 * expanded factory. The factory's layout id is used as the RecyclerView view type and passed
 * to Factory.createViewHolder. Tapping a row expands it (collapsing the previous one) or, if
 * it is the expanded row, collapses it, and then calls the registered OnItemClickedListener.
 */
package com.sysdata.widget.accordion;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder<?>> {

    /** Called after a row is tapped (and the expanded item has been updated). */
    public interface OnItemClickedListener {
        void onItemClicked(View view, int position, long itemId);
    }

    /** Base class of the accordion's row holders. */
    public abstract static class ItemViewHolder<T> extends RecyclerView.ViewHolder {

        /** Creates holders for one kind of row. */
        public interface Factory {
            ItemViewHolder<?> createViewHolder(ViewGroup parent, int viewType);

            int getItemViewLayoutId();
        }

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        final void bindItem(Object item) {
            onBindItemView((T) item);
        }

        protected abstract void onBindItemView(T item);

        protected void onRecycleItemView() {
        }

        protected abstract Factory getViewHolderFactory();
    }

    private final List<ExpandableItemHolder> mItems = new ArrayList<ExpandableItemHolder>();

    private final Map<Integer, ItemViewHolder.Factory> mCollapsedFactories = new HashMap<Integer, ItemViewHolder.Factory>();
    private final Map<Integer, OnItemClickedListener> mCollapsedListeners = new HashMap<Integer, OnItemClickedListener>();
    private final Map<Integer, ItemViewHolder.Factory> mExpandedFactories = new HashMap<Integer, ItemViewHolder.Factory>();
    private final Map<Integer, OnItemClickedListener> mExpandedListeners = new HashMap<Integer, OnItemClickedListener>();
    /** Layout id (RecyclerView view type) to the factory that inflates it. */
    private final Map<Integer, ItemViewHolder.Factory> mFactoriesByLayout = new HashMap<Integer, ItemViewHolder.Factory>();

    private long mExpandedItemId = RecyclerView.NO_ID;

    public ItemAdapter() {
        setHasStableIds(true);
    }

    public void setCollapsedViewHolderFactory(ItemViewHolder.Factory factory,
                                              OnItemClickedListener listener, int viewType) {
        mCollapsedFactories.put(viewType, factory);
        mCollapsedListeners.put(viewType, listener);
        mFactoriesByLayout.put(factory.getItemViewLayoutId(), factory);
        notifyDataSetChanged();
    }

    public void setExpandedViewHolderFactory(ItemViewHolder.Factory factory,
                                             OnItemClickedListener listener, int viewType) {
        mExpandedFactories.put(viewType, factory);
        mExpandedListeners.put(viewType, listener);
        mFactoriesByLayout.put(factory.getItemViewLayoutId(), factory);
        notifyDataSetChanged();
    }

    /** Replaces the items; their ids become 0..n-1 in list order. */
    public void setItems(List<ExpandableItemHolder> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).itemId = i;
        }
        if (mExpandedItemId != RecyclerView.NO_ID && positionOf(mExpandedItemId) < 0) {
            mExpandedItemId = RecyclerView.NO_ID;
        }
        notifyDataSetChanged();
    }

    /** Expands the item with this id (collapsing any other); -1 collapses all. */
    public void setExpandedItemId(long itemId) {
        if (itemId < 0) {
            itemId = RecyclerView.NO_ID;
        }
        if (itemId == mExpandedItemId) {
            return;
        }
        int oldPosition = positionOf(mExpandedItemId);
        mExpandedItemId = itemId;
        if (oldPosition >= 0) {
            notifyItemChanged(oldPosition);
        }
        int newPosition = positionOf(itemId);
        if (newPosition >= 0) {
            notifyItemChanged(newPosition);
        }
    }

    /** The id of the expanded item, or -1 when none is expanded. */
    public long getExpandedItemId() {
        return mExpandedItemId;
    }

    private int positionOf(long itemId) {
        if (itemId < 0) {
            return -1;
        }
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).itemId == itemId) {
                return i;
            }
        }
        return -1;
    }

    private boolean isExpanded(ExpandableItemHolder holder) {
        return mExpandedItemId != RecyclerView.NO_ID && holder.itemId == mExpandedItemId;
    }

    private ItemViewHolder.Factory factoryFor(ExpandableItemHolder holder) {
        Map<Integer, ItemViewHolder.Factory> factories =
                isExpanded(holder) ? mExpandedFactories : mCollapsedFactories;
        ItemViewHolder.Factory factory = factories.get(holder.viewType);
        if (factory == null) {
            throw new IllegalStateException("No " + (isExpanded(holder) ? "expanded" : "collapsed")
                    + " view holder factory for view type " + holder.viewType);
        }
        return factory;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).itemId;
    }

    @Override
    public int getItemViewType(int position) {
        return factoryFor(mItems.get(position)).getItemViewLayoutId();
    }

    @Override
    public ItemViewHolder<?> onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder.Factory factory = mFactoriesByLayout.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No view holder factory for layout " + viewType);
        }
        final ItemViewHolder<?> holder = factory.createViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onItemTapped(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder<?> holder, int position) {
        holder.bindItem(mItems.get(position));
    }

    @Override
    public void onViewRecycled(ItemViewHolder<?> holder) {
        holder.onRecycleItemView();
    }

    void onItemTapped(View view, int position) {
        ExpandableItemHolder item = mItems.get(position);
        boolean wasExpanded = isExpanded(item);
        OnItemClickedListener listener = wasExpanded
                ? mExpandedListeners.get(item.viewType)
                : mCollapsedListeners.get(item.viewType);
        setExpandedItemId(wasExpanded ? RecyclerView.NO_ID : item.itemId);
        if (listener != null) {
            listener.onItemClicked(view, position, item.itemId);
        }
    }
}
