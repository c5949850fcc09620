/* Stand-in for the host platform's explorer content provider (not the real product): a mount point. */
package org.knime.workbench.explorer.view;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Content mounted under a mount ID, see {@link org.knime.workbench.explorer.ExplorerMountTable}.
 */
public abstract class AbstractContentProvider {

    private final String m_mountID;

    /**
     * @param mountID the mount ID
     */
    protected AbstractContentProvider(final String mountID) {
        m_mountID = mountID;
    }

    /** @return the mount ID */
    public String getMountID() {
        return m_mountID;
    }

    /**
     * @return an icon for this mount point: here the workbench's shared folder image, or null when no workbench
     *         runs; subclasses may return another
     */
    public Image getImage() {
        if (PlatformUI.isWorkbenchRunning()) {
            return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
        }
        return null;
    }
}
