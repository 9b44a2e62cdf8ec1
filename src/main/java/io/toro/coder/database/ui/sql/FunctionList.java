package io.toro.coder.database.ui.sql;

/**
 * Class is a Function List Element holding the schema whose Functions it represents.
 */
public class FunctionList
{
	/**
	 * Reference to schema metadata.
	 */
	private SchemaMetadata schemaMetadata;
	

	/**
	 * Gets a new Function List element.
	 *
	 * @param schemaMetadata Schema metadata.
	 */
	public FunctionList( SchemaMetadata schemaMetadata )
	{
		// Holds only the schema; this node carries no functions of its own.
		this.schemaMetadata = schemaMetadata;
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

}
