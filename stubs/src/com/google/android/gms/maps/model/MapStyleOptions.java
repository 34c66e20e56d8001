/*
 * Stand-in for Google Maps' MapStyleOptions (the real SDK is served only from Google's
 * repository and needs Google Play services). It keeps a map style JSON, which must be a JSON
 * array; the raw-resource factory reads the resource as UTF-8 text.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {

    /** The style JSON as given. */
    public final String json;

    /** Throws IllegalArgumentException when json is not a JSON array. */
    public MapStyleOptions(String json) {
        if (json == null) {
            throw new IllegalArgumentException("style JSON must not be null");
        }
        try {
            new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid map style JSON: " + e.getMessage(), e);
        }
        this.json = json;
    }

    /**
     * Reads the raw resource as the style JSON. Throws Resources.NotFoundException when the
     * resource cannot be read, IllegalArgumentException when it is not a JSON array.
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resId) {
        InputStream in = context.getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new MapStyleOptions(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            Resources.NotFoundException notFound =
                    new Resources.NotFoundException("Failed to read style resource 0x" + Integer.toHexString(resId));
            notFound.initCause(e);
            throw notFound;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
    }
}
