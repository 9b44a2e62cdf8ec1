/*
 * Runs inside a started workbench and checks the start state in one pass. It looks at the bundle
 * state, the active perspective id, the screen bounds of the navigator view relative to its shell,
 * and the workspace log for error entries.
 */
package io.toro.coder.database.ui.perspective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The start: the bundle is active, the Database perspective shows the navigator left of the editors, the log has no error. */
public class DatabasePerspectiveWorkbenchTest {

	@Test
	public void startOpensDatabasePerspectiveWithNavigator() throws Exception {
		assertEquals(Bundle.ACTIVE, Platform.getBundle("io.toro.coder.database.ui").getState());
		final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		assertEquals(DatabasePerspective.class.getName(), page.getPerspective().getId());
		final IViewPart navigator = page.findView("io.toro.coder.database.ui.navigator.DatabaseNavigator");
		assertNotNull("no navigator view", navigator);
		// The view's widget comes from its e4 MPart. Its bounds are mapped to display coordinates
		// so they can be compared with the shell's bounds, which are already in those coordinates.
		final Control control = (Control) navigator.getSite().getService(MPart.class).getWidget();
		final Rectangle view = control.getDisplay().map(control, null, control.getBounds());
		final Rectangle shell = control.getShell().getBounds();
		// Example with a shell 1000 wide: the view must start less than 50 pixels from the shell's
		// left edge and be wider than 125 but narrower than 333, using integer division.
		assertTrue("navigator not at the left, a fifth wide: " + view + " in " + shell, view.x - shell.x < shell.width / 20 && view.width > shell.width / 8 && view.width < shell.width / 3);
		// The log is the workspace's .metadata/.log, and a missing log counts as no errors. The
		// pattern matches entries of severity 4, which is IStatus.ERROR, at the start of any line.
		final Path log = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(".metadata/.log").toFile().toPath();
		// errors that this plug-in's contributions cause are logged under other bundles too
		assertFalse("errors in " + log, Files.exists(log) && Pattern.compile("^!ENTRY \\S+ 4 ", Pattern.MULTILINE).matcher(Files.readString(log)).find());
	}
}
