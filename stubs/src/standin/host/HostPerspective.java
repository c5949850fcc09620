/* Stand-in for the host program (not the real product): perspective showing the Licenses view. */
package standin.host;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Shows the Licenses view alone (the editor area is hidden).
 */
public class HostPerspective implements IPerspectiveFactory {

    /** ID of this perspective (see plugin.xml). */
    public static final String ID = "com.talbetia.licenses.stubs.perspective";

    /** ID of the Licenses view, registered by the licences bundle. */
    public static final String LICENSES_VIEW_ID = "com.talbetia.licenses.internal.view.LicenseStoreView";

    @Override
    public void createInitialLayout(final IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        layout.addView(LICENSES_VIEW_ID, IPageLayout.TOP, 0.95f, layout.getEditorArea());
    }
}
