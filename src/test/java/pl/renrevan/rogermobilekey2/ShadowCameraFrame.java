package pl.renrevan.rogermobilekey2;

import android.graphics.Bitmap;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/**
 * The camera under Robolectric: the preview's current frame is the bitmap a test puts here.
 */
@Implements(TextureView.class)
public class ShadowCameraFrame extends ShadowView {
    /**
     * Static, so a test can set it before any TextureView exists; getBitmap() returns null until
     * then.
     */
    static Bitmap frame;

    @Implementation
    protected Bitmap getBitmap() {
        return frame;
    }
}
