/*
 * Checks that DatabaseAdapterFactory adapts a structured selection by its first element alone. The
 * result is that element when it is an instance of the requested type. It is null when the first
 * element has another type, when the selection is empty, when the type is String, or when the
 * adaptable is not a selection at all.
 */
package io.toro.coder.database.ui.operation;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import io.toro.coder.database.ui.navigator.DatabaseList;
import io.toro.integrate.core.database.Database;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

public class DatabaseAdapterFactoryTest {

	private final DatabaseAdapterFactory factory = new DatabaseAdapterFactory();

	private final Database database = Database.builder().name("db").build();

	@Test
	public void adaptsToTheFirstSelectedElementOnly() {
		DatabaseList list = new DatabaseList(null);
		assertSame(database, factory.getAdapter(new StructuredSelection(new Object[] { database, list }), Database.class));
		assertSame(list, factory.getAdapter(new StructuredSelection(new Object[] { list, database }), DatabaseList.class));
		// A matching Database in second place is not found, so later elements are never searched.
		assertNull(factory.getAdapter(new StructuredSelection(new Object[] { "other", database }), Database.class));
		assertNull(factory.getAdapter(new StructuredSelection(database), DatabaseList.class));
		assertNull(factory.getAdapter(StructuredSelection.EMPTY, Database.class));
		assertNull(factory.getAdapter(new StructuredSelection(database), String.class));
		// A bare Database that is not wrapped in a selection gives null, even though it matches
		// the requested type.
		assertNull(factory.getAdapter(database, Database.class));
	}
}
