/* Stand-in for the host program (not the real product): menu with Preferences and Exit. */
package standin.host;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * A "File" menu holding the workbench's Preferences and Exit actions.
 */
public class HostActionBarAdvisor extends ActionBarAdvisor {

    private IWorkbenchAction m_preferences;

    private IWorkbenchAction m_quit;

    /** @param configurer the window's action bar configurer */
    public HostActionBarAdvisor(final IActionBarConfigurer configurer) {
        super(configurer);
    }

    @Override
    protected void makeActions(final IWorkbenchWindow window) {
        m_preferences = ActionFactory.PREFERENCES.create(window);
        register(m_preferences);
        m_quit = ActionFactory.QUIT.create(window);
        register(m_quit);
    }

    @Override
    protected void fillMenuBar(final IMenuManager menuBar) {
        final MenuManager file = new MenuManager("&File", "file");
        file.add(m_preferences);
        file.add(new Separator());
        file.add(m_quit);
        menuBar.add(file);
    }
}
