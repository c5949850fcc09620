/* Stand-in for the host platform's image repository (not the real product): the workbench's shared status icons. */
package org.knime.workbench.core.util;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Hands out status icons.
 */
public final class ImageRepository {

    /** The icons on offer. */
    public enum SharedImages {
        /** Error icon. */
        Error(ISharedImages.IMG_OBJS_ERROR_TSK),
        /** Warning icon. */
        Warning(ISharedImages.IMG_OBJS_WARN_TSK),
        /** OK icon (the workbench's info icon). */
        Ok(ISharedImages.IMG_OBJS_INFO_TSK);

        private final String m_workbenchKey;

        SharedImages(final String workbenchKey) {
            m_workbenchKey = workbenchKey;
        }
    }

    private static Image blank;

    private ImageRepository() {
    }

    /**
     * @param image which icon
     * @return the workbench's shared image for it; without a running workbench a blank 16x16 image (shared, do not
     *         dispose), or null when the calling thread has no display
     */
    public static Image getIconImage(final SharedImages image) {
        if (PlatformUI.isWorkbenchRunning()) {
            return PlatformUI.getWorkbench().getSharedImages().getImage(image.m_workbenchKey);
        }
        return getBlankImage();
    }

    private static synchronized Image getBlankImage() {
        final Display display = Display.getCurrent();
        if (display == null) {
            return null;
        }
        if (blank == null || blank.isDisposed() || blank.getDevice() != display) {
            blank = new Image(display, 16, 16);
            final Image created = blank;
            display.disposeExec(created::dispose);
        }
        return blank;
    }
}
