/*
 * Configures a JFace source viewer for SQL. getContentAssistant hands the optional database
 * metadata to a SqlContentAssistProcessor for the default content type, and
 * getPresentationReconciler builds a keyword-colouring scanner from SQL_KEYWORDS. The metadata is
 * fixed at construction and is shared by every assistant this configuration creates, while the
 * keyword list is a public constant read by the colouring rule.
 */
package io.toro.coder.database.ui.sql;

import com.google.common.collect.ImmutableList;

import io.toro.coder.ui.CoderUIPlugin;

import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;

/**
 * SQL text: keywords are coloured and content assist proposes keywords and, when a database
 * metadata is given, the tables, columns and functions it holds.
 */
public class SqlSourceViewerConfiguration extends SourceViewerConfiguration {

    /**
     * Written in upper case, but the word rule below ignores case, so each keyword also matches
     * its lower- and mixed-case spellings. The list is immutable, so adding a keyword means
     * editing this literal.
     */
    public static final List<String> SQL_KEYWORDS = ImmutableList.of("SELECT", "DISTINCT", "FROM", "WHERE",
            "AND", "OR", "NOT", "NULL", "IS", "IN", "LIKE", "BETWEEN", "EXISTS", "AS", "JOIN", "INNER", "LEFT",
            "RIGHT", "FULL", "OUTER", "CROSS", "ON", "GROUP", "BY", "HAVING", "ORDER", "ASC", "DESC", "LIMIT",
            "OFFSET", "UNION", "ALL", "CASE", "WHEN", "THEN", "ELSE", "END", "INSERT", "INTO", "VALUES", "UPDATE",
            "SET", "DELETE", "CREATE", "ALTER", "DROP", "TABLE", "VIEW", "INDEX", "PRIMARY", "FOREIGN", "KEY",
            "REFERENCES", "DEFAULT", "CONSTRAINT", "UNIQUE", "CALL", "COMMIT", "ROLLBACK");

    /**
     * Null when only keywords are proposed, as in the database editor's test query.
     */
    private final DatabaseMetadata databaseMetadata;

    public SqlSourceViewerConfiguration() {
        // Delegates with null metadata, so the assist processor has no database to propose tables,
        // columns or functions from.
        this(null);
    }

    public SqlSourceViewerConfiguration(DatabaseMetadata databaseMetadata) {
        this.databaseMetadata = databaseMetadata;
    }

    @Override
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
        ContentAssistant assistant = new ContentAssistant();
        // The base configuration reports only the default content type, so registering the
        // processor for that type covers the whole document.
        assistant.setContentAssistProcessor(new SqlContentAssistProcessor(databaseMetadata),
                IDocument.DEFAULT_CONTENT_TYPE);
        // Uses the base configuration's creator for the control that shows a proposal's extra
        // information.
        assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
        return assistant;
    }

    @Override
    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
        // Keywords match in any case: "select" and "SELECT" are coloured alike.
        WordRule keywords = new WordRule(new IWordDetector() {
            @Override
            public boolean isWordStart(char c) {
                // A word must start with a letter or an underscore, so a number such as 1 is never
                // scanned as a word.
                return Character.isLetter(c) || c == '_';
            }

            @Override
            public boolean isWordPart(char c) {
                // Digits may follow the first character, so a name such as TABLE1 is scanned as
                // one word and does not match TABLE.
                return Character.isLetterOrDigit(c) || c == '_';
            }
        }, Token.UNDEFINED, true);
        // All keywords share this one bold token. The colour is looked up by key from the UI
        // plug-in, and the null background keeps the editor's own background.
        Token keyword = new Token(new TextAttribute(CoderUIPlugin.getColor("CODER_COLOR_SQL_KEYWORD"), null, SWT.BOLD));
        SQL_KEYWORDS.forEach(word -> keywords.addWord(word, keyword));
        RuleBasedScanner scanner = new RuleBasedScanner();
        // The keyword rule is the only rule. Words it does not match return the undefined token,
        // so the scanner's default applies and identifiers, strings and comments stay uncoloured.
        scanner.setRules(new IRule[] { keywords });
        // One object both computes the damaged region and repairs it, so an edit is recoloured by
        // rescanning the damaged text with the keyword scanner.
        DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner);
        PresentationReconciler reconciler = new PresentationReconciler();
        reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
        return reconciler;
    }
}
