/*
 * Labels the navigator tree: the Databases node gets fixed text and the plugin's database image,
 * each Database its name and an image from its type and status, and anything else null.
 */
package io.toro.coder.database.ui.navigator;

import io.toro.coder.database.ui.DatabaseUtil;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.integrate.core.database.Database;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class DatabaseListLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof DatabaseList) {
			return "Databases";
		}
		if (element instanceof Database) {
			return ((Database) element).name();
		}
		return null;
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof DatabaseList) {
			return CoderUIPlugin.getImage(Images.DATABASE);
		}
		// The status is part of the image, so a refreshed Database with a new status changes its
		// icon.
		if (element instanceof Database) {
			Database database = (Database) element;
			return DatabaseUtil.getDatabaseImage(database.type(), database.status());
		}
		return null;
	}
}
