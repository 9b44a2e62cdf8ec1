package io.toro.coder.database.ui.operation;

import io.toro.coder.database.ui.navigator.DatabaseList;
import io.toro.integrate.core.database.Database;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Lets a structured selection adapt to a Database or DatabaseList by returning its first element,
 * but only when that element already has the requested type.
 */
public class DatabaseAdapterFactory implements IAdapterFactory {
	private static final Class<?>[] adapterList = new Class<?>[]{
			Database.class,
			DatabaseList.class
	};
	
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		if (!(adaptableObject instanceof IStructuredSelection)) {
			return null;
		}
		if (adapterType != Database.class && adapterType != DatabaseList.class) {
			return null;
		}
		
		IStructuredSelection selection = (IStructuredSelection) adaptableObject;
		// Only the first element is checked. A selection of a DatabaseList followed by a Database,
		// asked for Database, yields null.
		if (!selection.isEmpty()
				&& adapterType.isInstance(selection.getFirstElement())) {
			return (T) selection.getFirstElement();
		}
		return null;
	}
	
	@Override
	public Class<?>[] getAdapterList() {
		return adapterList;
	}
	
}
