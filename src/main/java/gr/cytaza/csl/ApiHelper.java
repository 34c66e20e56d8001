package gr.cytaza.csl;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import de.adorsys.android.securestoragelibrary.SecurePreferences;

public class ApiHelper {
    private static Context theContext;
    private static RequestQueue requestQueue;

    public static void setupContext(Context ctx){
        theContext = ctx;
    }

    /**
     * Needs setupContext first; returns an empty string when no URL is stored.
     */
    public static String getAPI_payment_url(){
        return SecurePreferences.getStringValue(theContext,"api_project_payment_url_ecomove","");
    }

    /**
     * The app's one request queue, started on first use over the application context, so every
     * request shares its dispatcher threads.
     */
    public static synchronized RequestQueue getRequestQueue(Context ctx){
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return requestQueue;
    }

}
