/*
 * Accordion row view holder for the expanded state, showing a SampleItem's title and description.
 * A holder is created only by its nested Factory, because its constructor is private. The Factory
 * inflates the layout id received as viewType, and separately reports the layout id it was created
 * with. Binding fills both text views, and recycling does no work.
 */
package gr.cytaza.csl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.sysdata.widget.accordion.ExpandableItemHolder;
import com.sysdata.widget.accordion.ExpandedViewHolder;
import com.sysdata.widget.accordion.ItemAdapter;

public final class SampleExpandedViewHolder extends ExpandedViewHolder {

    @Override
    protected ItemAdapter.ItemViewHolder.Factory getViewHolderFactory() {
        return null;
    }

    private TextView mTitleTextView;
    private TextView mDescriptionTextView;

    /**
     * Private, so only Factory builds holders; the layout must contain both
     * sample_layout_expanded_title and sample_layout_expanded_description.
     */
    private SampleExpandedViewHolder(@NonNull View itemView) {
        super(itemView);
        mTitleTextView = itemView.findViewById(R.id.sample_layout_expanded_title);
        mDescriptionTextView = itemView.findViewById(R.id.sample_layout_expanded_description);
    }

    @Override
    protected void onBindItemView(ExpandableItemHolder item) {
        // Both casts assume item.item is a SampleItem, so any other item type throws
        // ClassCastException before any text is set.
        mTitleTextView.setText(((SampleItem) item.item).getTitle());
        mDescriptionTextView.setText(((SampleItem) item.item).getDescription());
    }

    @Override
    protected void onRecycleItemView() {
        /* nothing */
    }

    public static class Factory implements ItemAdapter.ItemViewHolder.Factory {

        private final int mItemViewLayoutId;

        /**
         * Same as calling the public constructor; the layout id is stored unchanged and returned
         * by getItemViewLayoutId.
         */
        @NonNull
        public static Factory create(@LayoutRes int itemViewresId) {
            return new Factory(itemViewresId);
        }

        public Factory(@LayoutRes int itemViewLayoutId) {
            mItemViewLayoutId = itemViewLayoutId;
        }

        @Override
        public ItemAdapter.ItemViewHolder<?> createViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The layout comes from viewType, not from mItemViewLayoutId, and is not attached to
            // parent at this point.
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(viewType, parent, false);
            return new SampleExpandedViewHolder(itemView);
        }

        @Override
        @LayoutRes
        public int getItemViewLayoutId() {
            return mItemViewLayoutId;
        }
    }
}
