/*
 * Supplies the text, styled text, font and icon for each node of the database metadata tree,
 * choosing each one from the node's runtime type. getText returns the string of getStyledText, so
 * plain and styled labels always agree. getStyledText and getImage both walk an instanceof chain
 * in which the first matching type wins. getFont gives the JFace text font to metadata nodes, and
 * every other node falls back to the viewer's default.
 */
package io.toro.coder.database.ui.sql;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.integrate.core.database.Database;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Provider of Labels Widget.
 */
public class DatabaseMetadataLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider, IFontProvider
{
	@Override
	public Font getFont(Object element)
	{
		// Raw metadata objects (schemas, tables, functions, their columns) and plain strings are
		// all drawn in the JFace text font.
		if ( element instanceof SchemaMetadata ||
			 element instanceof Database.Table ||
			 element instanceof Database.Table.Column ||
			 element instanceof Database.Function ||
			 element instanceof Database.Function.Column ||
			 element instanceof String )
		{
			return JFaceResources.getTextFont();
		}
		else if ( element instanceof Map.Entry<?,?> )
		{
			// A map entry is judged by its key. An entry keyed by a table or function shares the
			// text font, and any other entry falls through to null.
			Map.Entry<?,?> entry = (Map.Entry<?,?>) element;
			final Object elementKey = entry.getKey();
			if ( elementKey instanceof Database.Table || elementKey instanceof Database.Function )
				return JFaceResources.getTextFont();
		}
		
		// Returning null leaves the viewer's default font in place.
		return null;
	}

	@Override
	public String getText(Object element)
	{
		return this.getStyledText(element).getString();
	}
	
	@Override
	public StyledString getStyledText(Object element)
	{
		// Each branch below appends at most one label. A node type that matches none of them is
		// shown through its toString.
		StyledString styledText = new StyledString();
		if ( element instanceof GlobalFunctionList )
		{
			styledText.append("Global Functions");
		}
		else if ( element instanceof GlobalProcedureList )
		{
			styledText.append("Global Procedures");
		}
		else if ( element instanceof BuiltInFunctionList )
		{
			styledText.append("Built-in Functions");
		}		
		else if ( element instanceof SchemaElement )
		{
			SchemaMetadata schemaMetadata = ((SchemaElement)element).getSchemaMetadata();
			final Database.Schema schema = schemaMetadata.getSchema();

			// Builds the schema label from the name and catalog. Name "public" with catalog "main"
			// gives "public - main". A blank name with catalog "main" gives "main". When both are
			// blank, the label falls back to "Schema".
			String name = null;
			if ( !StringUtils.isBlank(schema.name()) )
			{
				name = schema.name() + 
						( StringUtils.isBlank(schema.catalogName()) ? "" :
							(" - " + schema.catalogName()) );
			}
			else if ( !StringUtils.isBlank(schema.catalogName()) )
			{
				name = schema.catalogName();
			}

			if ( name == null ) name = "Schema";

			styledText.append(name);
		}
		else if ( element instanceof TableElement )
		{
			styledText.append( ((TableElement)element).getTable().name() );
		}
		else if ( element instanceof Database.Table.Column )
		{
			Database.Table.Column column = (Database.Table.Column)element;
			
			// Column name "id", type "INT", size 10 and isNullable "YES" give "id INT(10) NULL",
			// with the type in the SQL keyword colour. Any other isNullable value, null included,
			// shows "NOT NULL" in gray.
			styledText.append(column.name()).append(' ')
				.append( column.dataTypeName(),  CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_SQL_KEYWORD")) ).append('(')
				.append( Integer.toString(column.columnSize()) ).append(") ")
				.append( "YES".equals(column.isNullable()) ? "NULL" : "NOT NULL", CoderStyler.getGrayStyler() );
		}
		else if ( element instanceof Database.Function.Column )
		{
			Database.Function.Column column = (Database.Function.Column)element;
			
			// Parameter "p" with type code 1, type "VARCHAR", length 20 and isNullable "NO" gives
			// "p IN VARCHAR(20) NOT NULL". An unknown type code gives an empty mode, which leaves
			// two spaces between the name and the type.
			styledText.append(column.name()).append(' ')
				.append( this.getFunctionType( column.columnType() ), CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_SQL_KEYWORD")) ).append(' ')
				.append( column.typeName(),  CoderStyler.getColorStyler(CoderUIPlugin.getColor("CODER_COLOR_SQL_KEYWORD")) )
				.append('(').append( Integer.toString(column.length()) ).append(") ")
				.append( "YES".equals(column.isNullable()) ? "NULL" : "NOT NULL", CoderStyler.getGrayStyler() );
		}
		else if ( element instanceof SchemaList )
		{
			styledText.append("Schemas");
		}
		else if ( element instanceof TableList )
		{
			styledText.append("Tables");
		}
		else if ( element instanceof FunctionList )
		{
			styledText.append("Functions");
		}
		else if ( element instanceof ProcedureList )
		{
			styledText.append("Procedures");
		}
		else if ( element instanceof FunctionElement )
		{
			styledText.append( ((FunctionElement)element).getFunction().name() );
		}
		else if ( element instanceof GlobalFunctionElement )
		{
			styledText.append( ((GlobalFunctionElement)element).getFunction().name() );
		}
		else if ( element instanceof Database.KeywordType )
		{
			Database.KeywordType keywordType = (Database.KeywordType)element;
			// Keyword types not listed here leave the label empty rather than falling back to
			// toString.
			switch(keywordType)
			{
				case NUMERIC_FUNCTION:		styledText.append("Numeric"); break;
				case STRING_FUNCTION: 		styledText.append("String"); break;
				case SQL:					styledText.append("SQL Keywords"); break;
				case SYSTEM_FUNCTION: 		styledText.append("System"); break;
				case TIME_DATE_FUNCTION:	styledText.append("Time and Date"); break;
				default:
					break;
			}
		}
		else
			styledText.append( element.toString() );
		
		return styledText;
	}
	
	
	@Override
	public Image getImage(Object element)
	{
		// FunctionElement and GlobalFunctionElement reuse the function-column icon. Bare
		// Database.Function objects and strings get the function icon. The loading placeholder
		// shows the refresh icon, and all other nodes get no image.
		if ( element instanceof SchemaElement )
			return CoderUIPlugin.getImage(Images.SQL_SCHEMA);
		else if ( element instanceof Database.Table.Column )
			return CoderUIPlugin.getImage(Images.SQL_TABLE_COLUMN);
		else if ( element instanceof Database.Function.Column )
			return CoderUIPlugin.getImage(Images.SQL_FUNCTION_COLUMN);
		else if ( element instanceof FunctionElement )
			return CoderUIPlugin.getImage(Images.SQL_FUNCTION_COLUMN);
		else if ( element instanceof GlobalFunctionElement )
			return CoderUIPlugin.getImage(Images.SQL_FUNCTION_COLUMN);
		else if ( element instanceof TableElement )
			return CoderUIPlugin.getImage(Images.SQL_TABLE);
		else if ( element instanceof Database.Function )
			return CoderUIPlugin.getImage(Images.SQL_FUNCTION);
		else if ( element instanceof String )
			return CoderUIPlugin.getImage(Images.SQL_FUNCTION);
		else if ( element instanceof LazyDatabaseMetadataContentProvider.LoadingDatabaseMetadata )
			return CoderUIPlugin.getImage(Images.REFRESH);
		else
			return null;
	}
	
   /**
    * Maps a function column type code to its display label.
    */
   private String getFunctionType(short type)
   {
      // Turns the short type code of a function column into the mode word shown before its type.
      // Codes 1 to 5 map to IN, INOUT, OUT, RETURN and RESULT, and any other code gives an empty
      // string.
      switch (type)
      {
         case 1:
            return "IN";

         case 2:
            return "INOUT";

         case 3:
            return "OUT";

         case 4:
            return "RETURN";

         case 5:
            return "RESULT";

         default:
            return "";
      }
   }

}
