/*
 * Stand-in for the sysdata FancyAccordionView library's CollapsedViewHolder (library not
 * served): base class for the row shown while an item is collapsed.
 */
package com.sysdata.widget.accordion;

import android.view.View;

public abstract class CollapsedViewHolder extends ItemAdapter.ItemViewHolder<ExpandableItemHolder> {

    public CollapsedViewHolder(View itemView) {
        super(itemView);
    }
}
