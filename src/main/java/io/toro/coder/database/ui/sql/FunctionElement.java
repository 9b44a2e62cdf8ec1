package io.toro.coder.database.ui.sql;

import io.toro.integrate.core.database.Database;

/**
 * Class is a Function Element holding the Function it represents.
 */
public class FunctionElement
{
	/**
	 * Reference to schema metadata.
	 */
	private SchemaMetadata schemaMetadata;
	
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
	 * @param schemaMetadata Schema metadata.
	 * @param function Function item.
	 * @param procedure True if function is procedure.
	 */
	public FunctionElement( SchemaMetadata schemaMetadata, Database.Function function, boolean procedure )
	{
		// Functions and procedures share Database.Function, so this flag is the only way to tell
		// them apart. The schema lets the node find its owning schema.
		this.schemaMetadata = schemaMetadata;
		this.function = function;
		this.procedure = procedure;
	}


	/**
	 * Gets the associated schema metadata.
	 *
	 * @return Schema metadata.
	 */
	public SchemaMetadata getSchemaMetadata()
	{
		return this.schemaMetadata;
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
		// Fixed at construction; there is no setter.
		return this.procedure;
	}
	
}
