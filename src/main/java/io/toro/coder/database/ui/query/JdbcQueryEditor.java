package io.toro.coder.database.ui.query;

import com.google.common.base.Objects;

import io.toro.coder.database.ui.sql.DatabaseMetadata;
import io.toro.coder.database.ui.sql.DatabaseMetadataLabelProvider;
import io.toro.coder.database.ui.sql.LazyDatabaseMetadataContentProvider;
import io.toro.coder.database.ui.sql.SqlSourceViewerConfiguration;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.util.DocumentListener;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.martini.database.ColumnBasedQueryResults;
import io.toro.martini.database.Database;

import java.util.List;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

/**
 * Editor of a SQL query file under a queries folder: the JDBC connection to run on, the metadata
 * tree of that connection, the SQL text with content assist, and the rows of the last run, a page
 * at a time.
 */
public class JdbcQueryEditor extends AbstractQueryEditor<JdbcDatabaseQuery, List<String>, ColumnBasedQueryResults> {

    private static final String HELP_CONTEXT_ID = "io.toro.coder.database.ui.sql_query_editor";

    /**
     * Shared by the tree, which loads it as nodes expand, and by content assist, which proposes what
     * was loaded.
     */
    private final DatabaseMetadata databaseMetadata = new DatabaseMetadata();

    private final IDocument sqlDocument = new Document();

    TreeViewer metadataViewer;

    SourceViewer sqlViewer;

    ColumnQueryResultTableViewer resultViewer;

    @Override
    public String getFileExtension() {
        return "sql";
    }

    @Override
    public Class<JdbcDatabaseQuery> getQueryClass() {
        return JdbcDatabaseQuery.class;
    }

    @Override
    public Database.Type getDatabaseType() {
        return Database.Type.JDBC;
    }

    @Override
    public String getResultLabel() {
        return "Rows";
    }

    @Override
    protected String getHelpContextId() {
        return HELP_CONTEXT_ID;
    }

    /**
     * Edits of the connection or the SQL make the editor dirty until they match the loaded or saved
     * query again.
     */
    @Override
    public void doInit(IEditorSite site, IEditorInput input) throws PartInitException {
        super.doInit(site, input);
        sqlDocument.set(query.getQuery());
        sqlDocument.addDocumentListener((DocumentListener) event -> query.setQuery(sqlDocument.get()));
        query.query().addValueChangeListener(event -> {
            if (!sqlDocument.get().equals(event.diff.getNewValue())) {
                sqlDocument.set(event.diff.getNewValue());
            }
            setDirty(!Objects.equal(query, inputQuery));
        });
        query.connection().addValueChangeListener(event -> {
            showMetadata(event.diff.getNewValue());
            setDirty(!Objects.equal(query, inputQuery));
        });
    }

    @Override
    protected Object createQueryControls(Composite parent) {
        SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
        metadataViewer = new TreeViewer(sash, SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        metadataViewer.setUseHashlookup(true);
        metadataViewer.setContentProvider(
                new LazyDatabaseMetadataContentProvider(integrateInstance, integrateInstanceManager));
        metadataViewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new DatabaseMetadataLabelProvider()));
        sqlViewer = new SourceViewer(sash, null, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        sqlViewer.configure(new SqlSourceViewerConfiguration(databaseMetadata));
        sqlViewer.setDocument(sqlDocument);
        sqlViewer.getTextWidget().setFont(JFaceResources.getTextFont());
        SourceViewerFactory.addBasicSourceViewerActions(sqlViewer);
        SourceViewerFactory.supportUndo(sqlViewer);
        sash.setWeights(300, 700);
        showMetadata(query.getConnection());
        return sash;
    }

    @Override
    protected void createResultViewer(Composite parent) {
        parent.setLayout(new FillLayout());
        resultViewer = ColumnQueryResultTableViewer.newResultTableViewer(parent,
                SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL,
                viewer -> viewer.getTable().setLinesVisible(true));
    }

    @Override
    public void setFocus() {
        sqlViewer.getTextWidget().setFocus();
    }

    /**
     * A connection that stops or starts changes the validity of the chosen one without changing
     * the chosen value, so validation runs again.
     */
    @Override
    protected void refreshConnections() {
        super.refreshConnections();
        bindingContext.refreshValidationStatus();
    }

    @Override
    protected void handleInputQueryChanged(JdbcDatabaseQuery newQuery) {
        query.setConnection(newQuery.getConnection());
        query.setQuery(newQuery.getQuery());
    }

    /**
     * Runs the SQL as it is now on the chosen connection in the background, one run at a time. The
     * page and the table show the rows when they arrive; a failure is shown and logged.
     */
    @Override
    protected void doQuery(int page, int pageSize) {
        IStatus error = validationError();
        if (error != null) {
            MessageDialog.openError(getSite().getShell(), "Run Query", error.getMessage());
            return;
        }
        JdbcDatabaseQuery run = query.copy();
        // The model's values are read here: they belong to the UI thread.
        String connection = run.getConnection();
        String sql = run.getQuery();
        Display display = getSite().getShell().getDisplay();
        CoderJobRunner.getInstance().runJob(String.format("Running query on '%s'", connection),
                new CoderJob<ColumnBasedQueryResults>() {
                    @Override
                    public ColumnBasedQueryResults executeJob(IProgressMonitor monitor) throws Exception {
                        IntegrateApiFactory apiFactory = integrateInstanceManager.getApiFactory(integrateInstance)
                                .orElseThrow(() -> new IllegalStateException(String.format(
                                        "Failed to retrieve API factory for Integrate instance '%s'",
                                        integrateInstance.getName())));
                        return apiFactory.getDatabaseApi().query(connection, sql, page, pageSize);
                    }

                    @Override
                    public void jobCompleted(IProgressMonitor monitor, ColumnBasedQueryResults results) {
                        display.asyncExec(() -> {
                            if (!resultViewer.getTable().isDisposed()) {
                                lastQuery = run;
                                JdbcQueryEditor.this.page.setValue(results);
                                resultViewer.setResults(results);
                            }
                        });
                    }
                }, schedulingRule);
    }

    /**
     * The first error among the editor's validations, or null.
     */
    IStatus validationError() {
        for (ValidationStatusProvider provider : bindingContext.getValidationStatusProviders()) {
            IStatus status = provider.getValidationStatus().getValue();
            if (status.getSeverity() == IStatus.ERROR) {
                return status;
            }
        }
        return null;
    }

    /**
     * The tree shows the metadata of the chosen connection, loaded afresh; with no connection it is
     * empty.
     */
    private void showMetadata(String connection) {
        if (metadataViewer == null || metadataViewer.getControl().isDisposed()) {
            return;
        }
        databaseMetadata.clear();
        databaseMetadata.setConnectionPoolName(connection);
        metadataViewer.setInput(connection == null ? null : databaseMetadata);
    }
}
