/*
 * Stand-in for the sysdata FancyAccordionView library's FancyAccordionView (library not
 * served). A vertical RecyclerView (it sets its own LinearLayoutManager) backed by an
 * ItemAdapter, where one item at a time can be expanded.
 */
package com.sysdata.widget.accordion;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FancyAccordionView extends RecyclerView {

    private final ItemAdapter mItemAdapter = new ItemAdapter();

    public FancyAccordionView(Context context) {
        super(context);
        init(context);
    }

    public FancyAccordionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        setAdapter(mItemAdapter);
    }

    public void setCollapsedViewHolderFactory(ItemAdapter.ItemViewHolder.Factory factory,
                                              ItemAdapter.OnItemClickedListener listener, int viewType) {
        mItemAdapter.setCollapsedViewHolderFactory(factory, listener, viewType);
    }

    public void setExpandedViewHolderFactory(ItemAdapter.ItemViewHolder.Factory factory,
                                             ItemAdapter.OnItemClickedListener listener, int viewType) {
        mItemAdapter.setExpandedViewHolderFactory(factory, listener, viewType);
    }

    /** Shows these items; their ids become 0..n-1 in list order. */
    public void setAdapterItems(List<ExpandableItemHolder> items) {
        mItemAdapter.setItems(items);
    }

    /** Expands the item with this id (collapsing any other); -1 collapses all. */
    public void setExpandedItemId(long itemId) {
        mItemAdapter.setExpandedItemId(itemId);
    }

    /** The id of the expanded item, or -1 when none is expanded. */
    public long getExpandedItemId() {
        return mItemAdapter.getExpandedItemId();
    }
}
