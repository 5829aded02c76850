package ua.jalnedex.rush.gpstrackeronline;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix, not app code: Robolectric's controller has no zoom controls, and osmdroid's MapView
 * enables them on every zoom change. Named in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController extends org.robolectric.shadows.ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
