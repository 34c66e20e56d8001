/*
 * Shows a frequently-asked-questions screen as an accordion of 31 entries, each pairing a
 * "questionN" string resource with its "answerN" resource. onCreateView sets up collapsed and
 * expanded holder factories under one view type, restores which entry was open from the saved
 * state, then loads the entries. onSaveInstanceState stores the open entry's id under the same
 * key, so the open entry survives the fragment being recreated.
 */
package gr.cytaza.csl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sysdata.widget.accordion.ExpandableItemHolder;
import com.sysdata.widget.accordion.FancyAccordionView;
import com.sysdata.widget.accordion.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends MyFragment {
    /**
     * Bundle key shared by save and restore for the id of the open accordion entry.
     */
    private static final String KEY_EXPANDED_ID = "expandedId";
    public static final int VIEW_TYPE_1 = 1;

    private FancyAccordionView mRecyclerView;
    private Toast mToast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        View v = inflater.inflate(R.layout.activity_faq, container, false);
        changeLogo(v);


        // init the RecyclerView
        mRecyclerView = (FancyAccordionView) v.findViewById(R.id.fancy_accordion_view);
        mRecyclerView.setCollapsedViewHolderFactory(
                SampleCollapsedViewHolder.Factory.create(R.layout.sample_layout_collapsed), mListener, VIEW_TYPE_1);
        mRecyclerView.setExpandedViewHolderFactory(
                SampleExpandedViewHolder.Factory.create(R.layout.sample_layout_expanded), mListener, VIEW_TYPE_1);

        // Only a recreated fragment has a bundle; -1 is used when no id was saved.
        if (b != null) {
            mRecyclerView.setExpandedItemId(b.getLong(KEY_EXPANDED_ID, -1L));
        }

        // load to RecyclerView
        loadData();
        return v;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_EXPANDED_ID, mRecyclerView.getExpandedItemId());
    }

    /**
     * Tapping an entry only cancels a toast still on screen; expanding and collapsing are left to
     * the accordion view.
     */
    private ItemAdapter.OnItemClickedListener mListener = new ItemAdapter.OnItemClickedListener() {
        @Override
        public void onItemClicked(View view, int position, long itemId) {
            // cancel any toast still on screen
            if (mToast != null)
                mToast.cancel();
        }
    };

    /**
     * The count must match the string resources: i = 0 reads "question1"/"answer1" and i = 30
     * reads "question31"/"answer31". A missing name gives identifier 0, and getString then throws
     * Resources.NotFoundException.
     */
    private void loadData() {
        int dataCount = 31;
        List<ExpandableItemHolder> items = new ArrayList<>(dataCount);

        for (int i = 0; i < dataCount; i++) {
            SampleItem item = SampleItem.create(getItemTitle(i), getItemDescription(i));
            ExpandableItemHolder holder = new ExpandableItemHolder(item, VIEW_TYPE_1);
            items.add(holder);
        }

        mRecyclerView.setAdapterItems(items);
    }

    private String getItemTitle(int i) {
        return getString(getResources().getIdentifier("question"+(i+1), "string", getActivity().getPackageName()));
    }

    private String getItemDescription(int i) {
        return getString(getResources().getIdentifier("answer"+(i+1), "string", getActivity().getPackageName()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
