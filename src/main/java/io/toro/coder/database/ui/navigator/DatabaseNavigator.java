/*
 * Database navigator view that returns its common viewer directly when asked for a TreeViewer
 * adapter and passes every other adapter type to the parent navigator.
 */
package io.toro.coder.database.ui.navigator;

import com.google.common.base.Objects;

import io.toro.coder.ui.navigator.CoderNavigator;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.navigator.CommonViewer;

public class DatabaseNavigator extends CoderNavigator {

	@Override
	public <T> T getAdapter(final Class<T> adapter) {
		T result=null;
		if (Objects.equal(adapter, TreeViewer.class)) {
			CommonViewer viewer = this.getCommonViewer();
			return (T) viewer;
		}
		result = super.getAdapter(adapter);
		return result;
	}
}
