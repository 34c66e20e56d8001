/*
 * Stand-in for the sysdata FancyAccordionView library's ExpandableItemHolder (library not
 * served). It wraps one accordion item with its view type; the adapter gives it an id equal
 * to its position in the list passed to setAdapterItems.
 */
package com.sysdata.widget.accordion;

public class ExpandableItemHolder {

    /** The wrapped item, handed unchanged to the view holders. */
    public final Object item;

    final int viewType;
    long itemId = -1L;

    public ExpandableItemHolder(Object item, int viewType) {
        this.item = item;
        this.viewType = viewType;
    }
}
