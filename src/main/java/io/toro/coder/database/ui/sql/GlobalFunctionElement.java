package io.toro.coder.database.ui.sql;

import io.toro.integrate.core.database.Database;

/**
 * Function holder.
 */
public class GlobalFunctionElement
{
	/**
	 * Function item.
	 */
	private Database.Function function;
	
	/**
	 * Flag to check whether function is a procedure or not.
	 */
	private boolean procedure;

	/**
	 * Gets a new Function element.
	 *
	 * @param function Function item.
	 * @param procedure True if function is procedure.
	 */
	public GlobalFunctionElement( Database.Function function, boolean procedure )
	{
		// Global functions belong to no schema, so unlike FunctionElement only the function and
		// the procedure flag are kept.
		this.function = function;
		this.procedure = procedure;
	}
	
	/**
	 * Gets the associated function item.
	 *
	 * @return Function item.
	 */
	public Database.Function getFunction()
	{
		return this.function;
	}


	/**
	 * Checks whether this function is procedure item.
	 *
	 * @return True if this is a procedure.
	 */
	public boolean isProcedure()
	{
		return this.procedure;
	}
	
}
