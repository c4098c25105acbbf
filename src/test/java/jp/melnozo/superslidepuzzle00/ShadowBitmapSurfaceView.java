/*
 * Each shadowed SurfaceView gets its own BitmapHolder sized to the display. The app draws into
 * buffer through lockCanvas, and unlockCanvasAndPost copies the whole buffer onto screen. Tests
 * read screen as the last posted frame.
 */
package jp.melnozo.superslidepuzzle00;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface, which Robolectric lacks: the holder hands out a canvas over a screen-sized
 * buffer, and a posted frame becomes the screen.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
    private final BitmapHolder holder = new BitmapHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /**
     * Two bitmaps keep a half-drawn frame off screen; only a post copies the buffer across.
     */
    static final class BitmapHolder extends FakeSurfaceHolder {
        final Bitmap screen;
        private final Bitmap buffer;

        BitmapHolder() {
            DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
            buffer = screen.copy(Bitmap.Config.ARGB_8888, true);
        }

        @Override
        public Canvas lockCanvas() {
            // Every call wraps the same buffer, so what earlier frames drew stays until it is
            // painted over.
            return new Canvas(buffer);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The copy runs under screen's lock, so a reader that synchronizes on screen never
            // sees a frame half copied.
            synchronized (screen) {
                new Canvas(screen).drawBitmap(buffer, 0, 0, null);
            }
        }
    }
}
