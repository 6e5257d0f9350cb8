/*
 * A TextureView that adds no behaviour of its own; the three constructors only pass their
 * arguments on, so the view can be built in code or inflated from XML.
 */
package pl.renrevan.rogermobilekey2.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera preview of the QR scanners (layout activity_camera).
 */
public class AutoFitTextureView extends TextureView {

    public AutoFitTextureView(Context context) {
        super(context);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
