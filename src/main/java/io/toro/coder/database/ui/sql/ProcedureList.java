package io.toro.coder.database.ui.sql;

/**
 * Class is a Procedure List Element holding the schema whose Procedures it represents.
 */
public class ProcedureList
{
	/**
	 * Reference to schema metadata.
	 */
	private SchemaMetadata schemaMetadata;
	

	/**
	 * Gets a new Procedure List element.
	 *
	 * @param schemaMetadata Schema metadata.
	 */
	public ProcedureList( SchemaMetadata schemaMetadata )
	{
		// Holds only the schema; this node carries no procedures of its own.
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
