package gr.cytaza.csl;

import android.content.Context;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class ApiHelper {
    private static Context theContext;

    public static void setupContext(Context ctx){
        theContext = ctx;
    }

    /**
     * Needs setupContext first; returns an empty string when no URL is stored.
     */
    public static String getAPI_payment_url(){
        return SecurePreferences.getStringValue(theContext,"api_project_payment_url_ecomove","");
    }

}
