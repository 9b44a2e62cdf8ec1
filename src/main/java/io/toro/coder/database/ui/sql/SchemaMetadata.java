package io.toro.coder.database.ui.sql;

import io.toro.integrate.core.database.Database;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is an element of Database Metadata holding schema information.
 */
public class SchemaMetadata
{
	/**
	 * Holds the schema reference.
	 */
	private Database.Schema schema;
	
	/**
	 * Tables of this schema.
	 */
	private Map<Database.Table,List<Database.Table.Column>> tables;
	
	/**
	 * Functions of this schema.
	 */
	private Map<Database.Function,List<Database.Function.Column>> functions;
	
	/**
	 * Procedures of this schema.
	 */
	private Map<Database.Function,List<Database.Function.Column>> procedures;

	/**
	 * Builds a SchemaMetadata with the schema to represent.
	 *
	 * @param schema Schema.
	 */
	public SchemaMetadata( Database.Schema schema )
	{
		this.schema = schema;
		// Linked maps keep tables, functions and procedures in insertion order, which is the order
		// the content assist proposes them in.
		this.tables = new LinkedHashMap<>();
		this.functions = new LinkedHashMap<>();
		this.procedures = new LinkedHashMap<>();
	}

	/**
	 * Get the local schema represented.
	 *
	 * @return Schema.
	 */
	public Database.Schema getSchema()
	{
		return this.schema;
	}

	/**
	 * Get the schema tables.
	 *
	 * @return Tables.
	 */
	public Map<Database.Table,List<Database.Table.Column>> getTables()
	{
		// Returns the live map; edits made through it change this schema.
		return this.tables;
	}

	/**
	 * Adds all table columns.
	 * @param tables Tables with their columns.
	 */
	public void addAllTables( Map<Database.Table,List<Database.Table.Column>> tables )
	{
		// Merges into existing entries: a table already present keeps its position but gets the
		// new column list. An empty map changes nothing.
		this.tables.putAll(tables);
	}

	/**
	 * Get the schema Functions.
	 *
	 * @return Functions.
	 */
	public Map<Database.Function,List<Database.Function.Column>> getFunctions()
	{
		return this.functions;
	}

	/**
	 * Adds all function columns.
	 * @param functions Functions with their columns.
	 */
	public void addAllFunctions( Map<Database.Function,List<Database.Function.Column>> functions )
	{
		// Same merge rule as addAllTables: repeated functions keep their position and take the new
		// column list.
		this.functions.putAll(functions);
	}

	/**
	 * Get the schema Procedures.
	 *
	 * @return Procedures.
	 */
	public Map<Database.Function,List<Database.Function.Column>> getProcedures()
	{
		return this.procedures;
	}

	/**
	 * Adds all procedure columns.
	 * @param procedures Procedures with their columns.
	 */
	public void addAllProcedures( Map<Database.Function,List<Database.Function.Column>> procedures )
	{
		// Same merge rule as addAllTables: repeated procedures keep their position and take the
		// new column list.
		this.procedures.putAll(procedures);
	}
}
