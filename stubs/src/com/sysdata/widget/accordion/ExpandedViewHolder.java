/*
 * Stand-in for the sysdata FancyAccordionView library's ExpandedViewHolder (library not
 * served): base class for the row shown while an item is expanded.
 */
package com.sysdata.widget.accordion;

import android.view.View;

public abstract class ExpandedViewHolder extends ItemAdapter.ItemViewHolder<ExpandableItemHolder> {

    public ExpandedViewHolder(View itemView) {
        super(itemView);
    }
}
