/*
 * DatabaseToolTipViewer is tested directly in a plain shell, without a workbench page. A Database
 * gets a tooltip and a DatabaseList does not. The content area lists labels for status, driver,
 * URL and username, then an error label, the error text and a copy button, and that button puts
 * the text on the clipboard. When the startup error is blank, the area holds four children.
 */
package io.toro.coder.database.ui.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.integrate.core.database.Database;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

public class DatabaseToolTipViewerTest {

	/**
	 * A new shell is created for each test instance, and the After method disposes it.
	 */
	private final Shell shell = new Shell(Display.getDefault());

	@After
	public void disposeShell() {
		shell.dispose();
	}

	@Test
	public void showsTheDatabaseAndCopiesItsStartupError() {
		Database database = Database.builder().name("bad").driverClassName("org.h2.Driver").url("jdbc:h2:nowhere:x")
				.username("sa").status(Database.Status.ERROR).startupError("No suitable driver").build();
		DatabaseToolTipViewer viewer = new DatabaseToolTipViewer();
		assertTrue(viewer.hasToolTip(database));
		assertFalse(viewer.hasToolTip(new DatabaseList(null)));

		Control[] children = viewer.createToolTipContentArea(database, shell).getChildren();
		// Only the CLabels are collected, which leaves out the error Text and the copy Button that
		// follow them.
		List<String> labels = Arrays.stream(children).filter(CLabel.class::isInstance)
				.map(label -> ((CLabel) label).getText()).collect(Collectors.toList());
		assertEquals(Arrays.asList("Status: Error", "Driver Class: org.h2.Driver", "URL: jdbc:h2:nowhere:x",
				"Username: sa", "Error:"), labels);
		// Child 5 is the Text after the "Error:" label, and child 6 is the copy button.
		assertEquals("No suitable driver", ((Text) children[5]).getText());

		Button copy = (Button) children[6];
		assertEquals("Copy to Clipboard", copy.getText());
		copy.notifyListeners(SWT.Selection, null);
		Clipboard clipboard = new Clipboard(shell.getDisplay());
		// The button's selection listener puts the error text on the system clipboard, where a new
		// Clipboard reads it.
		assertEquals("No suitable driver", clipboard.getContents(TextTransfer.getInstance()));
		clipboard.dispose();
	}

	@Test
	public void leavesTheErrorOutWhenThereIsNone() {
		// A startup error of only a space counts as none, so no error row or copy button is added.
		Database database = Database.builder().name("good").status(Database.Status.STARTED).startupError(" ").build();
		Composite area = new DatabaseToolTipViewer().createToolTipContentArea(database, shell);
		// Four children remain, and the first is the status label.
		assertEquals(4, area.getChildren().length);
		assertEquals("Status: Started", ((CLabel) area.getChildren()[0]).getText());
	}
}
