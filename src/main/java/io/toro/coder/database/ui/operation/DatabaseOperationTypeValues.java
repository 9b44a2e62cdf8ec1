/*
 * Supplies the allowed values for the database operation command parameter, mapping display labels
 * to the strings DatabaseOperationHandler switches on. Changing a constant changes what the
 * handler matches.
 */
package io.toro.coder.database.ui.operation;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.eclipse.core.commands.IParameterValues;

public class DatabaseOperationTypeValues implements IParameterValues {
	
	public static final String START_DATABASE  = "start";
	public static final String STOP_DATABASE   = "stop";
	public static final String DELETE_DATABASE = "delete";
	public static final String EDIT_DATABASE   = "edit";
	
	@Override
	public Map<String, String> getParameterValues() {
		return ImmutableMap.of(
				"Start", START_DATABASE,
				"Stop", STOP_DATABASE,
				"Edit", EDIT_DATABASE,
				"Delete", DELETE_DATABASE
		);
	}
}
