/*
 * Builds a SourceViewer on a throwaway shell and takes the processor that
 * SqlSourceViewerConfiguration gives for the default content type. propose() installs a fresh
 * document and asks for proposals at its end, returning their display strings. That way each case
 * tests only what follows the last word typed.
 */
package io.toro.coder.database.ui.sql;

import static org.junit.Assert.assertEquals;

import io.toro.integrate.core.database.Database;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Content assist as the query editor configures it: the processor of SqlSourceViewerConfiguration
 * over a metadata holding table ORDERS (columns ID, TOTAL).
 */
public class SqlContentAssistProcessorTest {

    private Shell shell;

    private SourceViewer viewer;

    private IContentAssistProcessor processor;

    @Before
    public void setUp() {
        shell = new Shell(Display.getDefault());
        DatabaseMetadata metadata = new DatabaseMetadata();
        SchemaMetadata schema = new SchemaMetadata(new Database.Schema(null, "PUBLIC"));
        // One table with its columns in a fixed order; the expected column proposals keep that
        // order.
        schema.addAllTables(Map.of(new Database.Table(null, "PUBLIC", "ORDERS"),
                List.of(new Database.Table.Column("ORDERS", "ID", "INTEGER", 10, "NO"),
                        new Database.Table.Column("ORDERS", "TOTAL", "DECIMAL", 10, "YES"))));
        metadata.addSchema(schema);
        viewer = new SourceViewer(shell, null, SWT.NONE);
        SqlSourceViewerConfiguration configuration = new SqlSourceViewerConfiguration(metadata);
        // The cast to ContentAssistant reaches the per-content-type processor; plain Document text
        // is all of the default content type.
        processor = ((ContentAssistant) configuration.getContentAssistant(viewer))
                .getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE);
    }

    @After
    public void tearDown() {
        // Disposing the shell also disposes the viewer's widgets created on it.
        shell.dispose();
    }

    private List<String> propose(String text) {
        viewer.setDocument(new Document(text));
        return Arrays.stream(processor.computeCompletionProposals(viewer, text.length()))
                .map(ICompletionProposal::getDisplayString).collect(Collectors.toList());
    }

    @Test
    public void afterFromOnlyTablesAreProposed() {
        assertEquals(List.of("ORDERS"), propose("SELECT * FROM "));
        // Keywords and prefixes match regardless of case: lowercase "from or" still yields ORDERS.
        assertEquals(List.of("ORDERS"), propose("delete from or"));
        // A prefix that no table starts with yields an empty list rather than every table.
        assertEquals(List.of(), propose("SELECT * FROM x"));
        // a line break and indentation after FROM are one separator
        assertEquals(List.of("ORDERS"), propose("SELECT * FROM\n    or"));
        assertEquals(List.of("ORDERS"), propose("SELECT * FROM\n    "));
    }

    @Test
    public void keywordPositions() {
        // After UPDATE and a table only SET is proposed. After SET come the table's columns, and
        // after WHERE the columns are filtered by the prefix TO.
        assertEquals(List.of("SET"), propose("UPDATE ORDERS "));
        assertEquals(List.of("ID", "TOTAL"), propose("UPDATE ORDERS SET "));
        assertEquals(List.of("TOTAL"), propose("SELECT * FROM ORDERS WHERE TO"));
    }

    @Test
    public void proposalReplacesTypedPrefix() {
        Document document = new Document("SELECT * FROM ord");
        viewer.setDocument(document);
        // Applying the proposal replaces the typed "ord" instead of appending to it, so the text
        // ends in ORDERS rather than ordORDERS.
        processor.computeCompletionProposals(viewer, document.getLength())[0].apply(document);
        assertEquals("SELECT * FROM ORDERS", document.get());
    }
}
