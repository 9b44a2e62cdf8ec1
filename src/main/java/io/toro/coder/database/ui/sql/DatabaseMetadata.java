package io.toro.coder.database.ui.sql;

import io.toro.integrate.core.database.Database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is for holding the database metadata information.
 */
public class DatabaseMetadata
{
	/**
	 * Name of the Connection Pool.
	 */
	private String connectionPoolName;

	/**
	 * Schemas holding Tables and Functions.
	 */
	private List<SchemaMetadata> schemas;
	
	/**
	 * Global Functions.
	 */
	private Map<Database.Function,List<Database.Function.Column>> globalFunctionColumns;
	/**
	 * Holds the keys of the column map most recently passed to addAllGlobalFunctionColumns, in
	 * that map's iteration order.
	 */
	private List<Database.Function> globalFunctions;

	/**
	 * Global Procedures.
	 */
	private Map<Database.Function,List<Database.Function.Column>> globalProcedureColumns;
	private ArrayList<Database.Function> globalProcedures;
	
	/**
	 * Built In Functions.
	 */
	private Map<Database.KeywordType,List<String>> builtInFunctions;

	/**
	 * Builds a new DatabaseMetadata object.
	 */
	public DatabaseMetadata()
	{
		// Every collection starts empty, so the getters return non-null collections. The linked
		// maps keep entries in insertion order.
		this.schemas = new ArrayList<>();
		this.globalFunctions = new ArrayList<>();
		this.globalFunctionColumns = new LinkedHashMap<>();
		this.globalProcedures = new ArrayList<>();
		this.globalProcedureColumns = new LinkedHashMap<>();
		this.builtInFunctions = new LinkedHashMap<>();
		this.connectionPoolName = "";
	}

	/**
	 * @return Connection Pool Name.
	 */
	public String getConnectionPoolName()
	{
		return this.connectionPoolName;
	}
	
	/**
	 * Sets Connection Pool name property.
	 */
	public void setConnectionPoolName(String connectionPoolName) 
	{
		this.connectionPoolName = connectionPoolName;
	}
	
	/**
	 * Get the schemas held in this resource.
	 *
	 * @return Schemas.
	 */
	public List<SchemaMetadata> getSchemas()
	{
		// Returns the live list; changes made through it change this object.
		return this.schemas;
	}

	/**
	 * Adds all schemas.
	 *
	 * @param gloopSchemas Schemas.
	 */
	public void addAllSchema( List<SchemaMetadata> gloopSchemas )
	{
		this.schemas.addAll(gloopSchemas);
	}
	
	/**
	 * Adds schema.
	 *
	 * @param gloopSchema Schema.
	 */
	public void addSchema( SchemaMetadata gloopSchema )
	{
		this.schemas.add(gloopSchema);
	}

	/**
	 * @return All the Function Columns.
	 */
	public Map<Database.Function,List<Database.Function.Column>> getGlobalFunctionColumns()
	{
		return this.globalFunctionColumns;
	}
	
	/**
	 * @return All the Functions.
	 */
	public List<Database.Function> getGlobalFunctions()
	{
		return this.globalFunctions;
	}

	/**
	 * Adds All Function Columns.
	 * @param globalFunctionColumns Function Columns.
	 */
	public void addAllGlobalFunctionColumns(Map<Database.Function,List<Database.Function.Column>> globalFunctionColumns)
	{
		// The list is replaced by this call's keys, while putAll below merges into the column map.
		// After two calls the map may hold functions the list lacks. An empty argument empties the
		// list and leaves the map unchanged.
		this.globalFunctions.clear();
		this.globalFunctions.addAll(globalFunctionColumns.keySet());
		
		this.globalFunctionColumns.putAll(globalFunctionColumns);
	}

	/**
	 * @return all the Procedure Columns.
	 */
	public Map<Database.Function,List<Database.Function.Column>> getGlobalProcedureColumns()
	{
		return this.globalProcedureColumns;
	}
	
	/**
	 * @return All the Procedure.
	 */
	public ArrayList<Database.Function> getGlobalProcedures()
	{
		return this.globalProcedures;
	}

	/**
	 * Adds all the Procedure Columns.
	 * @param globalProcedureColumns Procedure Columns.
	 */
	public void addAllGlobalProcedureColumns(Map<Database.Function,List<Database.Function.Column>> globalProcedureColumns)
	{
		// Same rule as for functions: the procedure list takes only this call's keys. The column
		// map keeps earlier entries and overwrites the column lists of repeated keys.
		this.globalProcedures.clear();
		this.globalProcedures.addAll(globalProcedureColumns.keySet());
		
		this.globalProcedureColumns.putAll(globalProcedureColumns);
	}

	/**
	 * @return Built In fucntions.
	 */
	public Map<Database.KeywordType,List<String>> getBuiltInFunctions()
	{
		return this.builtInFunctions;
	}
	
	/**
	 * Adds Built in Fucntions.
	 */
	public void addBuiltInFunctions( Database.KeywordType keywordType, List<String> functions )
	{
		// Replaces any earlier list for the same keyword type; the given list is stored by
		// reference.
		this.builtInFunctions.put(keywordType, functions);
	}
	
	/**
	 * Adds All Built in Functions.
	 */
	public void addAllBuiltInFunctions( Map<Database.KeywordType,List<String>> builtInFunctions )
	{
		this.builtInFunctions.putAll(builtInFunctions);
	}
	
	/**
	 * Clears this object.
	 */
	public void clear()
	{
		// The connection pool name is left as it is.
		this.schemas.clear();
		this.globalFunctionColumns.clear();
		this.globalProcedureColumns.clear();
		this.globalFunctions.clear();
		this.globalProcedures.clear();
		this.builtInFunctions.clear();
	}
}
