/*
 * Stand-in for android-gif-drawable's GifTextView, whose GIF decoding is native code for
 * Android devices only. Here it is a plain TextView; backgrounds and compound drawables set
 * in layouts or code are shown as ordinary (non-animated) drawables.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class GifTextView extends TextView {

    public GifTextView(Context context) {
        super(context);
    }

    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
