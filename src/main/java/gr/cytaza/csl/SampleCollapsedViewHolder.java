/*
 * Accordion row view holder for the collapsed state, showing only the title of a SampleItem. Its
 * nested Factory is the only way to build one, because the holder's constructor is private. The
 * Factory inflates the row from the layout id passed in as viewType and reports a fixed layout id
 * back to the adapter.
 */
package gr.cytaza.csl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.sysdata.widget.accordion.CollapsedViewHolder;
import com.sysdata.widget.accordion.ExpandableItemHolder;
import com.sysdata.widget.accordion.ItemAdapter;

public final class SampleCollapsedViewHolder extends CollapsedViewHolder {

    @Override
    protected ItemAdapter.ItemViewHolder.Factory getViewHolderFactory() {
        return null;
    }

    private TextView mTitleTextView;

    /**
     * Private, so instances come only from Factory.createViewHolder; the inflated layout must
     * contain sample_layout_collapsed_title.
     */
    private SampleCollapsedViewHolder(@NonNull View itemView) {
        super(itemView);
        mTitleTextView = itemView.findViewById(R.id.sample_layout_collapsed_title);
    }

    @Override
    protected void onBindItemView(final ExpandableItemHolder item) {
        // Assumes the holder wraps a SampleItem; any other item type throws ClassCastException
        // here.
        mTitleTextView.setText(((SampleItem) item.item).getTitle());
    }

    @Override
    protected void onRecycleItemView() {
        //nothing
    }

    public static class Factory implements ItemAdapter.ItemViewHolder.Factory {

        private final int mItemViewLayoutId;

        @NonNull
        public static Factory create(@LayoutRes int itemViewLayoutId) {
            return new Factory(itemViewLayoutId);
        }

        Factory(@LayoutRes int itemViewLayoutId) {
            mItemViewLayoutId = itemViewLayoutId;
        }

        @Override
        public ItemAdapter.ItemViewHolder<?> createViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates viewType as the layout resource id, while mItemViewLayoutId is only
            // reported through getItemViewLayoutId.
            View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(viewType, parent, false);
            return new SampleCollapsedViewHolder(itemView);
        }

        @Override
        @LayoutRes
        public int getItemViewLayoutId() {
            return mItemViewLayoutId;
        }
    }
}
