/*
 * Converts query objects to and from JSON text with the injected Jackson ObjectMapper. Any
 * exception from reading or writing is rethrown unchanged through sneakyThrow, so callers need no
 * throws clause but still receive the original checked exception.
 */
package io.toro.coder.database.ui.query;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(service = DatabaseQuerySerializer.class)
public class DatabaseQuerySerializer {
	
	@Reference 
	private ObjectMapper objMapper;
	
	public <T extends DatabaseQuery<T>> T deserialize(final String text, final Class<T> type) {
		try {
			return this.objMapper.readValue(text, type);
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
	
	public String serialize(final DatabaseQuery<?> query) {
		try {
			return this.objMapper.writeValueAsString(query);
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
}
