/*
 * Builds SQL completion proposals from the words just before the caret. It reads the current word
 * plus the one and two words before it, and uses them to choose which kinds of names fit: table
 * names only, just SET, columns only, or columns plus functions, procedures, built-in functions
 * and SQL keywords. Each candidate is put into the shared proposalsToIcon map as label to icon
 * name. That map is cleared at the start and end of each request. Each entry then becomes a
 * CompletionProposal that replaces the typed prefix.
 */
package io.toro.coder.database.ui.sql;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.integrate.core.database.Database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

public class SqlContentAssistProcessor implements IContentAssistProcessor
{
	/**
	 * Table names are proposed only when one of these words comes right before the word being
	 * typed.
	 */
	private static final Set<String> BEFORE_TABLE_KEYWORDS =
			ImmutableSet.of("FROM", "INTO", "UPDATE", "DELETE");

	private DatabaseMetadata databaseMetadata;

	/**
	 * Keys are proposal labels and values are icon names. Because it is a LinkedHashMap, a label
	 * found twice (the same column in two schemas, say) yields one proposal in first-seen
	 * position. The later put's icon replaces the earlier one.
	 */
	private Map<String, String> proposalsToIcon;

	public SqlContentAssistProcessor(DatabaseMetadata databaseMetadata)
	{
		this.databaseMetadata = databaseMetadata;
		proposalsToIcon = new LinkedHashMap<String, String>();
	}

	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int documentOffset)
	{
		ICompletionProposal[] result = null;
		try
		{
			final IDocument document = viewer.getDocument();
			final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
			proposalsToIcon.clear();

			// For "SELECT * FROM ta" with the caret at the end, skip 0 gives "ta" and skip 1 gives
			// "FROM". With "UPDATE orders S", skip 2 gives "UPDATE".
			String documentKeyword = getKeyword(document, documentOffset, 0);
			String documentSkip1Keyword = getKeyword(document, documentOffset, 1);
			String documentSkip2Keyword = getKeyword(document, documentOffset, 2);

			// After FROM, INTO, UPDATE or DELETE, only this schema loop runs. Columns, functions
			// and keywords are not proposed here.
			if (BEFORE_TABLE_KEYWORDS.contains(documentSkip1Keyword.toUpperCase()) && databaseMetadata != null)
			{
				// Only tables are proposed after these keywords
				databaseMetadata.getSchemas().stream().forEach(schemaMetadata ->
				{
					schemaMetadata.getTables().entrySet().stream().filter(table ->
					{
						return filterKeywords(documentKeyword, table.getKey().name());
					}).forEach(table ->
					{
						proposalsToIcon.put(table.getKey().name(), "sql_table");
					});
				});
			} else if ("UPDATE".equals(documentSkip2Keyword.toUpperCase()))
			{
				proposalsToIcon.put("SET", "");
			} else
			{
				// Right after SET, only column names are gathered.
				boolean setKeywordFound = "SET".equals(documentSkip1Keyword.toUpperCase());

				if (databaseMetadata != null)
				{
					databaseMetadata.getSchemas().stream().forEach(schemaMetadata ->
					{
						processSchemaTableColumn(schemaMetadata, documentKeyword);
						if (!setKeywordFound)
						{
							processSchemaFunctions(schemaMetadata, documentKeyword);
							processSchemaProcedures(schemaMetadata, documentKeyword);
						}
					});
				}

				if (!setKeywordFound)
				{
					if (databaseMetadata != null)
					{
						processGlobalFunctions(documentKeyword);
						processGlobalProcedures(documentKeyword);
						processBuiltInFunctions(documentKeyword);
					}
					// SQL keywords are added even when there is no metadata.
					processOtherKeywords(documentKeyword);
				}
			}

			// Collecting first and clearing afterwards keeps the shared map empty between
			// requests.
			proposals.addAll(proposalsToIcon.entrySet().stream().map(entry ->
			{
				return makeCompletionProposal(entry.getKey(), documentKeyword, documentOffset, entry.getValue());
			}).collect(Collectors.toList()));
			proposalsToIcon.clear();

			result = proposals.toArray(new ICompletionProposal[proposals.size()]);
		} catch (BadLocationException x)
		{
			// A read outside the document gives no proposals instead of an error.
			result = new ICompletionProposal[0];
		}
		return result;
	}

	protected void processSchemaTableColumn(SchemaMetadata schemaMetadata, String keyword)
	{
		// Columns of all tables in the schema are flattened into one stream, and each is filtered
		// by the typed prefix.
		schemaMetadata.getTables().entrySet().stream().flatMap(schemaTable ->
		{
			return schemaTable.getValue().stream().filter(schemaTableColumn ->
			{
				return filterKeywords(keyword, schemaTableColumn.name());
			});
		}).forEach(schemaTableColumn ->
		{
			proposalsToIcon.put(schemaTableColumn.name(), "sql_table_column");
		});
	}

	protected void processSchemaFunctions(SchemaMetadata schemaMetadata, String keyword)
	{
		schemaMetadata.getFunctions().entrySet().stream().filter(schemaFunction ->
		{
			return filterKeywords(keyword, schemaFunction.getKey().name());
		}).forEach(schemaFunction ->
		{
			proposalsToIcon.put(getFunctionLabel(schemaFunction.getKey(), schemaFunction.getValue()), "sql_function");
		});
	}

	protected void processSchemaProcedures(SchemaMetadata schemaMetadata, String keyword)
	{
		schemaMetadata.getProcedures().entrySet().stream().filter(schemaProcedure ->
		{
			return filterKeywords(keyword, schemaProcedure.getKey().name());
		}).forEach(schemaProcedure ->
		{
			proposalsToIcon.put(getFunctionLabel(schemaProcedure.getKey(), schemaProcedure.getValue()), "sql_function");
		});
	}

	protected void processGlobalFunctions(String keyword)
	{
		databaseMetadata.getGlobalFunctionColumns().entrySet().stream().filter(globalFunction ->
		{
			return filterKeywords(keyword, globalFunction.getKey().name());
		}).forEach(globalFunction ->
		{
			proposalsToIcon.put(getFunctionLabel(globalFunction.getKey(), globalFunction.getValue()), "sql_function");
		});
	}

	protected void processGlobalProcedures(String keyword)
	{
		databaseMetadata.getGlobalProcedureColumns().entrySet().stream().filter(globalProcedure ->
		{
			return filterKeywords(keyword, globalProcedure.getKey().name());
		}).forEach(globalProcedure ->
		{
			proposalsToIcon.put(getFunctionLabel(globalProcedure.getKey(), globalProcedure.getValue()), "sql_function");
		});
	}

	protected void processBuiltInFunctions(String keyword)
	{
		databaseMetadata.getBuiltInFunctions().entrySet().stream().forEach(categories ->
		{
			categories.getValue().stream().filter(function -> {
				return filterKeywords(keyword, function);
			}).forEach(function ->
			{
				// Built-in names are plain strings, so "()" is appended. For example, "UPPER" is
				// proposed as "UPPER()".
				proposalsToIcon.put(function + "()", "sql_function");
			});
		});
	}

	protected void processOtherKeywords(String otherKeyword)
	{
		SqlSourceViewerConfiguration.SQL_KEYWORDS.stream().filter(keyword ->
		{
			return filterKeywords(otherKeyword, keyword);
		}).forEach(keyword ->
		{
			proposalsToIcon.put(keyword, "");
		});
	}

	/**
	 * Joins the column names in order. Function "fn" with columns "a" and "b" gives "fn(a, b)",
	 * and with no columns it gives "fn()".
	 */
	public static String getFunctionLabel(Database.Function function, List<Database.Function.Column> functionColumns)
	{
		StringBuilder label = new StringBuilder();
		label.append(function.name());
		label.append("(");
		String[] functionNames = functionColumns.stream().map(functionColumn ->
		{
			return functionColumn.columnName();
		}).toArray(String[]::new);
		label.append(String.join(", ", functionNames));
		label.append(")");
		return label.toString();
	}

	/**
	 * @param documentKeyword Documented keyword
	 * @param keyword Keyword in list
	 * @return <code>True</code> if documentKeyword is empty or a case-insensitive prefix of keyword, otherwise <code>False</code>
	 */
	private boolean filterKeywords(String documentKeyword, String keyword)
	{
		// For example, typed "se" matches "SELECT" and "session_id". An empty prefix matches
		// everything.
		if (StringUtils.isEmpty(documentKeyword) || keyword.toUpperCase().startsWith(documentKeyword.toUpperCase()))
		{
			return true;
		}
		return false;
	}

	private ICompletionProposal makeCompletionProposal(String keyword, String documentKeyword, int documentOffset, String icon)
	{
		// The proposal replaces the typed prefix and leaves the cursor after the inserted text. At
		// offset 17 with prefix "ta", characters 15 to 17 are replaced by the proposal.
		return new CompletionProposal(keyword, documentOffset - documentKeyword.length(), documentKeyword.length(), keyword.length(),
				CoderUIPlugin.getImage(icon), null, null, null);
	}

	private String getKeyword(IDocument document, int offset, int skip) throws BadLocationException
	{
		StringBuilder incKeyword = new StringBuilder();

		// At the very start of the document there is nothing to read, so every skip level gives
		// "".
		if (offset <= 0)
		{
			return "";
		}

		// Scans backward from the caret. Letters and underscores build a word. Any other
		// character, digits included, is a separator.
		for (int i = offset - 1; i >= 0; i--)
		{
			if ('_' != document.getChar(i) && !Character.isLetter(document.getChar(i)))
			{
				// A run of whitespace counts as one separator: with skip 1, "FROM\n  ta" returns "FROM".
				if (i < offset - 1 && Character.isWhitespace(document.getChar(i)) && Character.isWhitespace(document.getChar(i + 1)))
				{
					continue;
				}
				// With no skips left, the word collected so far is the result.
				if (skip == 0)
				{
					break;
				}

				// Each separator consumes one skip.
				incKeyword = new StringBuilder();
				skip--;
			} else
			{
				incKeyword.insert(0, document.getChar(i));
			}
		}

		// If the scan reaches the document start without using up all skips, the word collected
		// last (possibly empty) is returned.
		return incKeyword.toString();
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset)
	{
		// unimplemented
		return null;
	}

	/**
	 * Returning null means typing never opens the proposal list automatically.
	 */
	public char[] getCompletionProposalAutoActivationCharacters()
	{
		// unimplemented
		return null;
	}

	public char[] getContextInformationAutoActivationCharacters()
	{
		// unimplemented
		return null;
	}

	public String getErrorMessage()
	{
		// unimplemented
		return null;
	}

	public IContextInformationValidator getContextInformationValidator()
	{
		// unimplemented
		return null;
	}
}
