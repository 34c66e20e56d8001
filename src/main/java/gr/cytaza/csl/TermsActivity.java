/*
 * Shows the terms and privacy text. onCreateView joins four terms strings and seventeen privacy
 * strings, in that order, into one string, renders it as HTML with Html.fromHtml and sets it on
 * the termsText view. The text comes only from string resources; the lifecycle overrides only call
 * the superclass.
 */
package gr.cytaza.csl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TermsActivity extends MyFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, as onCreateView requires; the strings below are joined
        // before parsing, so a tag opened in one resource and closed in a later one still parses
        // as one element.
        final View v = inflater.inflate(R.layout.activity_terms, container, false);

        ((TextView) v.findViewById(R.id.termsText)).setText(Html.fromHtml(getResources().getString(R.string.terms) + getResources().getString(R.string.terms2) + getResources().getString(R.string.terms3) + getResources().getString(R.string.terms4) +
                getResources().getString(R.string.privacy1) + getResources().getString(R.string.privacy2) + getResources().getString(R.string.privacy3) + getResources().getString(R.string.privacy4) +
                getResources().getString(R.string.privacy5) + getResources().getString(R.string.privacy6) + getResources().getString(R.string.privacy7) + getResources().getString(R.string.privacy8) +
                getResources().getString(R.string.privacy9) + getResources().getString(R.string.privacy10) + getResources().getString(R.string.privacy11) + getResources().getString(R.string.privacy12) +
                getResources().getString(R.string.privacy13) + getResources().getString(R.string.privacy14) + getResources().getString(R.string.privacy15) + getResources().getString(R.string.privacy16) +
                getResources().getString(R.string.privacy17)));

        return v;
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

    /**
     * True only when an active network exists and reports itself connected; a null NetworkInfo
     * means no network.
     */
    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

}
