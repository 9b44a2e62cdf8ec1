/*
 * Builds the tool tip body for a database entry: a two-column grid of full-width rows showing
 * status, driver class, URL and username, each with an icon. An error section follows when the
 * database reports a startup error. hasToolTip decides which targets reach
 * createToolTipContentArea, so the cast there relies on it accepting only Database objects.
 */
package io.toro.coder.database.ui.navigator;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.tooltip.ToolTipViewer;
import io.toro.coder.ui.util.ClipboardUtil;
import io.toro.integrate.core.database.Database;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Tool tip viewer for database entries.
 */
public class DatabaseToolTipViewer implements ToolTipViewer {
	
	@Override
	public Composite createToolTipContentArea(Object target, Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		
		// Two columns are needed only by the error section, so every info label spans both columns
		// to sit on its own row.
		GridLayoutFactory.swtDefaults().numColumns(2).margins(4, 4).applyTo(area);
		
		Database database = (Database) target;
		
		CLabel statusLabel = new CLabel(area, SWT.NONE);
		GridDataFactory.swtDefaults().span(2, 1).applyTo(statusLabel);
		// Turns the enum name into readable text. ERROR becomes "Error", and an underscored name
		// such as A_B would become "A b", because only the first letter is capitalized.
		statusLabel.setText("Status: " + StringUtils.capitalize(
				String.join(" ", database.status().toString().toLowerCase().split("_"))));
		statusLabel.setImage(CoderUIPlugin.getImage(Images.DATABASE));
		
		CLabel driverLabel = new CLabel(area, SWT.NONE);
		GridDataFactory.swtDefaults().span(2, 1).applyTo(driverLabel);
		driverLabel.setText("Driver Class: " + database.driverClassName());
		driverLabel.setImage(CoderUIPlugin.getImage(Images.JAVA));
		
		CLabel urlLabel = new CLabel(area, SWT.NONE);
		GridDataFactory.swtDefaults().span(2, 1).applyTo(urlLabel);
		urlLabel.setText("URL: " + database.url());
		urlLabel.setImage(CoderUIPlugin.getImage(Images.URL));
		
		CLabel usernameLabel = new CLabel(area, SWT.NONE);
		GridDataFactory.swtDefaults().span(2, 1).applyTo(usernameLabel);
		usernameLabel.setText("Username: " + database.username());
		usernameLabel.setImage(CoderUIPlugin.getImage(Images.USER_ACTIVE_AVATAR));
		
		// A null or blank startup error adds nothing, so the tip shows just the four info rows.
		if (StringUtils.isNotBlank(database.startupError())) {
			CLabel errorLbl = new CLabel(area, SWT.NONE);
			errorLbl.setImage(CoderUIPlugin.getImage(Images.WARNING));
			GridDataFactory.swtDefaults().applyTo(errorLbl);
			errorLbl.setText("Error:");
			
			Text errorText = new Text(area, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
			errorText.setFont(JFaceResources.getTextFont());
			errorText.setEditable(false);
			// The read-only text takes column two and spans three rows with a 300 by 300 hint, so
			// a long error scrolls instead of stretching the tip. The copy button therefore lands
			// in column one, under the "Error:" label.
			GridDataFactory.swtDefaults().span(1, 3).hint(300, 300).applyTo(errorText);
			errorText.setText(database.startupError());
			
			ButtonBuilder.newButton(area, "Copy to Clipboard")
					.selectionListener(SelectionListener.widgetSelectedAdapter(e -> {
						// A new Clipboard is opened for each click and disposed right after, which
						// releases its native resources.
						Clipboard clipboard = new Clipboard(parent.getDisplay());
						ClipboardUtil.setContents(clipboard,
								Collections.singletonList(database.startupError()),
								Collections.singletonList(TextTransfer.getInstance()));
						clipboard.dispose();
					})).layoutData(GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP)
							.create());
		}
		
		return area;
	}
	
	@Override
	public boolean hasToolTip(Object object) {
		return object instanceof Database;
	}
	
}
