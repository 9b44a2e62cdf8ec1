/*
 * Provides the form page that edits one database configuration for an Integrate instance and
 * drives its start, stop and connection-test actions. The constructor loads the stored database,
 * or a blank one, and copies it into a builder. createFormContent builds the general and advanced
 * sections and the toolbar, fills the controls, then applies the runtime status through
 * databaseChanged. Each later edit calls validate(true), which shows field errors, copies every
 * control into the builder through configureBuilder, and recomputes the dirty flag by comparing
 * the built value with the last database seen. Start, stop and test each act on
 * databaseBuilder.build(), so they see only edits that validate has already copied.
 */
package io.toro.coder.database.ui.editor;

import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.database.ui.sql.SqlSourceViewerConfiguration;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.text.DelayedDocumentListener;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.DocumentListener;
import io.toro.coder.ui.util.FormUtil;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.coder.ui.util.ValidationUtil;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.Driver;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Holds two views of the same database: the last value received (database) and the edited copy
 * (databaseBuilder). All controls are created once in createFormContent and are refreshed by
 * databaseChanged and read by configureBuilder.
 */
public class IntegrateDatabaseFormPage extends FormPage {
    private static final String USE_XA_TOOLTIP = "Use two-phase commit protocol. This ensures data integrity when accessing multiple relational databases by coordinating them in a single transaction.";
    private static final String USE_TRANS_MANAGER_JOIN_TOOLTIP = "Set this parameter to false if the vendor's XADataSource implementation does not implement XAResource.isSameRM() properly";
    private static final String UNIQUE_NAME_TOOLTIP = "Required for crash recovery. Uses 'name' if empty";

    private static final String TWO_PHASE_COMMIT_ORDER_POSITION_TOOLTIP = "Controls the position of this resource during the 2PC protocol execution (used to guarantee the order of commit)";
    private static final String TEST_QUERY_TOOLTIP = "In contrast with 'enableJdbc4ConnectionTest', this parameter is sent to the database to determine whether a connection is still usable";
    private static final String SHARE_TRANSACTION_CONNECTION_TOOLTIP = "Determines whether connections are associated by thread context";
    private static final String STATEMENTS_CACHE_SIZE_TOOLTIP = "Controls how many Prepared Statements are cached (per connection) by Bitronix";
    private static final String MAX_POOL_SIZE_TOOLTIP = "The maximum number of active connections the pool will allow in the pool.";
    private static final String MIN_POOL_SIZE_TOOLTIP = "The minimum number of active connections the pool will try to keep in the pool";
    private static final String MAX_IDLE_TIME_TOOLTIP = "When the pool is above the minPoolSize, this parameter controls how long (in seconds) an idle connection will stay in the pool before being retired";
    private static final String IGNORE_RECOVERY_FAILURES_TOOLTIP = "Should recovery errors be ignored? (Mostly useful in development environments)";
    private static final String ENABLED_JDBC4_CONNECTION_TEST_TOOLTIP = "If your JDBC driver supports JDBC4, this method of testing the connection is likely much more efficient than using the testQuery parameter";
    private static final String DEFER_CONNECTION_RELEASE_TOOLTIP = "Set this parameter to false if the vendor's XADataSource implementation supports transactions interleaving";
    private static final String AUTOMATIC_ENLISTING_TOOLTIP = "Controls whether connections from the PoolingDataSource are automatically enlisted/delisted into the XA transactions";
    private static final String APPLY_TRANSACTION_TIMEOUT_TOOLTIP = "Should the transaction timeout be passed to the resource via XAResource.setTransactionTimeout()";
    private static final String ALLOW_LOCAL_TRANSACTIONS_TOOLTIP = "Whether or not you want to be able to run SQL statements outside of XA transactions scope";
    private static final String ACQUISITION_TIMEOUT_TOOLTIP = "Controls how long (in seconds) a request for a connection from the pool will block before being aborted (and an exception thrown)";
    private static final String ACQUISITION_INTERVAL_TOOLTIP = "Controls how long (in seconds) the pool waits between attempts to create new connections";
    private static final String AUTO_START_TOOLTIP = "Automatically starts the database during Integrate startup";
    private static final String ACQUIRE_INCREMENT_TOOLTIP = "Controls how many connections are filled into the pool when the pool is empty but the maxPoolSize has not been reached";


    /**
     * The owning editor, used for the database input (instance name, database name, new flag) and
     * for dirty-state notifications.
     */
    private IntegrateDatabaseEditor editor;
    private IntegrateDatabaseManager databaseManager;
    /**
     * The edited copy that start, stop, test and getDatabaseBuilder callers work from. Only
     * configureBuilder and databaseChanged write to it, and databaseChanged writes only the
     * enabled flag.
     */
    private Database.Builder databaseBuilder;
    /**
     * The baseline for dirty checks and the source of status, startup error and title. Starts as
     * the loaded value and is replaced by each databaseChanged call.
     */
    private Database database;

    /**
     * Read by the editor through isDirty; change it only through setDirty so the editor is told.
     */
    private boolean dirty;

    private Action startDatabaseAction;
    private Action stopDatabaseAction;

    // ### General section fields
    private Text databaseNameTxt;
    private Button useXaBtn;
    private Text driverClassTxt;
    private Text urlTxt;
    private Text usernameTxt;
    private Text passwordTxt;
    private Button autoStartBtn;

    // ### Advanced section
    private Spinner acquireIncrementSp;
    private Spinner acquisitionIntervalSp;
    private Spinner acquisitionTimeoutSp;
    private Button allowLocalTransactionsBtn;
    private Button applyTransationTimeoutBtn;
    private Button automaticEnlistingBtn;
    private Button deferConnectionReleaseBtn;
    private Button enableJdbc4ConnectionTestBtn;
    private Button ignoreRecoveryFailuresBtn;
    private Spinner maxIdleTimeSp;
    private ComboViewer isolationLevelCombo;
    private Spinner minPoolSizeSp;
    private Spinner maxPoolSizeSp;
    private Spinner statementsCacheSizeSp;
    private Button shareTransactionConnectionBtn;
    private SourceViewer testQueryViewer;
    private Spinner twoPhaseCommitOrderPositionSp;
    private Text uniqueNameTxt;
    private Button useTransManagerJoinBtn;

    // ### Startup error
    private Composite startupErrorComposite;
    private Text startupErrorTxt;

    // ### Connection test
    private Button testConfigurationBtn;

    /**
     * Looks the database up by instance name and database name. When the manager has none, it
     * builds a placeholder that carries only the name plus empty driver class and URL, so the
     * controls have values to show.
     */
    public IntegrateDatabaseFormPage(IntegrateDatabaseEditor editor, IntegrateDatabaseManager databaseManager) {
        super(editor, "configuration", "Configuration");
        this.editor = editor;
        this.databaseManager = databaseManager;
        this.database = databaseManager.getDatabase(editor.getDatabaseInput().getIntegrateInstanceName(), editor.getDatabaseInput().getDatabaseName())
                .orElseGet(() -> Database.builder().name(editor.getDatabaseInput().getDatabaseName()).driverClassName("").url("").build());

        // The builder starts equal to database, which is why validate(false) at creation finds no
        // change for an existing database.
        this.databaseBuilder = database.toBuilder();
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        ScrolledForm scrolledForm = managedForm.getForm();
        // The header image reflects the current status; databaseChanged sets it again whenever the
        // status changes.
        scrolledForm.setImage(IntegrateDatabaseEditor.getDatabaseImage(database.status()));
        scrolledForm.setExpandHorizontal(true);
        Composite formBody = scrolledForm.getBody();

        // Reset minimum Width after resize
        scrolledForm.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                // The minimum width tracks the visible width less any vertical scrollbar, with a
                // floor of 500 pixels. For example, an 800-pixel form with a 17-pixel bar gets
                // 783, while a 400-pixel form gets 500 and scrolls horizontally.
                int scrollBarWidth = scrolledForm.getVerticalBar() == null ? 0 : scrolledForm.getVerticalBar().getSize().x;
                scrolledForm.setMinWidth(Math.max(scrolledForm.getSize().x - scrollBarWidth, 500));
            }
        });

        FormToolkit toolkit = managedForm.getToolkit();
        scrolledForm.setText("Database - " + database.name());
        toolkit.decorateFormHeading(scrolledForm.getForm());
        GridLayoutFactory.swtDefaults().applyTo(formBody);

        Section generalSection = toolkit.createSection(formBody, Section.TWISTIE | Section.EXPANDED | Section.TITLE_BAR);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(generalSection);
        generalSection.setText("General Settings");

        Composite generalComposite = toolkit.createComposite(generalSection);
        GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(generalComposite);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(generalComposite);
        createGeneralSection(toolkit, generalComposite);
        generalSection.setClient(generalComposite);

        Section advanceSection = toolkit.createSection(formBody, Section.TWISTIE | Section.EXPANDED | Section.TITLE_BAR);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(advanceSection);
        advanceSection.setText("Advanced Settings");

        Composite advancedComposite = toolkit.createComposite(advanceSection);
        GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(advancedComposite);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(advancedComposite);
        createAdvancedSection(toolkit, advancedComposite);
        advanceSection.setClient(advancedComposite);

        // Must run before databaseChanged below, which sets the enabled state of the start and
        // stop actions created here.
        fillToolbar(managedForm.getForm().getToolBarManager());

        // Initialize content
        initializeControls(database);
        databaseChanged(database);

        scrolledForm.reflow(true);
        // A new database starts dirty so it can be saved even with no edits. validate(false) then
        // shows field errors without copying the controls into the builder.
        setDirty(editor.getDatabaseInput().isNewDatabase());
        validate(false);
    }

    /**
     * Applies a new database state: stores it as the dirty baseline, locks the form while the
     * status is STARTED, and refreshes the auto-start box, the startup error area and the toolbar.
     * Other controls keep their values, so unsaved edits survive a status change.
     */
    public void databaseChanged(Database database) {
        this.database = database;
        boolean enabled = database.status() != Database.Status.STARTED;
        ScrolledForm scrolledForm = getManagedForm().getForm();
        FormUtil.enableForm(scrolledForm.getBody(), enabled);
        // Re-enabled after enableForm so a connection can be tested even while the form is locked.
        testConfigurationBtn.setEnabled(true);
        autoStartBtn.setSelection(database.enabled());
        // Copying enabled into the builder keeps the auto-start checkbox and the builder equal, so
        // a status update alone does not make the page dirty.
        databaseBuilder.enabled(database.enabled());// The enabled button is always editable

        // The error area is shown only when the startup error has non-whitespace text. Otherwise
        // it is excluded from the layout, so it takes no space.
        if (!StringUtils.isBlank(database.startupError())) {
            startupErrorTxt.setText(database.startupError());
            GridUtil.include(startupErrorComposite);
        } else {
            GridUtil.exclude(startupErrorComposite);
        }
        // Changes toolbar actions enable/disable states
        IToolBarManager toolBarManager = scrolledForm.getToolBarManager();
        startDatabaseAction.setEnabled(enabled);
        // With status ERROR, enabled is true, so both start and stop are available. With STARTED
        // only stop is, and with any other status only start is.
        stopDatabaseAction.setEnabled(!enabled || database.status() == Database.Status.ERROR);
        toolBarManager.update(true);

        // Keep these disabled
        scrolledForm.setImage(IntegrateDatabaseEditor.getDatabaseImage(database.status()));
        databaseNameTxt.setEditable(false);
        startupErrorTxt.setEnabled(false);

        // Resizes the body to the visible width less the scrollbar and pins the minimum width to
        // it, so the layout fits the current view after the sections are shown or hidden.
        int scrollBarWidth = scrolledForm.getVerticalBar() == null ? 0 : scrolledForm.getVerticalBar().getSize().x;
        scrolledForm.getBody().setSize(scrolledForm.getSize().x - scrollBarWidth, scrolledForm.getBody().getSize().y);
        scrolledForm.setMinWidth(scrolledForm.getBody().getSize().x);

        scrolledForm.reflow(false);
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Every change is passed to the editor, which then refreshes its dirty indicator.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        editor.editorDirtyStateChanged();
    }

    /**
     * Returns the live builder, not a copy, so callers see and share later edits.
     */
    public Database.Builder getDatabaseBuilder() {
        return databaseBuilder;
    }

    /**
     * Uses a three-column grid. Most fields span the last two columns, while the driver class
     * takes one so its Choose button fits in the third.
     */
    private void createGeneralSection(FormToolkit toolkit, Composite parent) {
        Composite generalComposite = toolkit.createComposite(parent);
        GridLayoutFactory.swtDefaults().numColumns(3).applyTo(generalComposite);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(generalComposite);

        // Read-only because the name identifies the database being edited.
        databaseNameTxt = FormUtil.createTextField(toolkit, generalComposite, "Name:", null, SWT.READ_ONLY, 2);

        driverClassTxt = FormUtil.createTextField(toolkit, generalComposite, "Driver Class:", null, SWT.NONE, 1);
        Button chooseDriverBtn = toolkit.createButton(generalComposite, "Choose", SWT.NONE);
        chooseDriverBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> selectDriverClass()));

        urlTxt = FormUtil.createTextField(toolkit, generalComposite, "URL:", null, SWT.NONE, 2);

        usernameTxt = FormUtil.createTextField(toolkit, generalComposite, "Username:", null, SWT.NONE, 2);

        passwordTxt = FormUtil.createTextField(toolkit, generalComposite, "Password:", null, SWT.PASSWORD, 2);

        useXaBtn = FormUtil.createCheckboxField(toolkit, generalComposite, "Use XA:", USE_XA_TOOLTIP, 2);

        toolkit.createLabel(generalComposite, "Auto Start:").setToolTipText(AUTO_START_TOOLTIP);
        // Created without FormUtil so the label carries the tooltip and the checkbox spans the two
        // remaining columns.
        autoStartBtn = toolkit.createButton(generalComposite, null, SWT.CHECK);
        GridDataFactory.swtDefaults().span(2, 1).applyTo(autoStartBtn);

        // Spans all three columns. databaseChanged includes it in the layout or excludes it
        // depending on whether a startup error is present.
        startupErrorComposite = toolkit.createComposite(generalComposite);
        GridLayoutFactory.fillDefaults().margins(0, 0).applyTo(startupErrorComposite);
        GridDataFactory.fillDefaults().grab(true, true).span(3, 1).applyTo(startupErrorComposite);

        toolkit.createLabel(startupErrorComposite, "Start Error:");
        startupErrorTxt = toolkit.createText(startupErrorComposite, "",
                SWT.WRAP | SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
        startupErrorTxt.setEditable(false);
        GridDataFactory.fillDefaults().grab(true, true).span(1, 3).applyTo(startupErrorTxt);

        Composite testConfigurationComposite = toolkit.createComposite(generalComposite, SWT.NONE);
        GridLayoutFactory.swtDefaults().applyTo(testConfigurationComposite);
        GridDataFactory.swtDefaults().align(SWT.END, SWT.FILL).grab(true, false).span(3, 1).applyTo(testConfigurationComposite);
        testConfigurationBtn = toolkit.createButton(testConfigurationComposite, "Test Configuration", SWT.NONE);
        // Tests the builder's current value against the instance. Text edits reach the builder
        // only after the 300 ms delay in observeText, so a click right after typing can test older
        // values. Only success shows a dialog here.
        testConfigurationBtn.addSelectionListener((ISelectionListener) listener -> {
            boolean success = databaseManager.testConnection(editor.getDatabaseInput().getIntegrateInstanceName(), databaseBuilder.build());
            if (success) {
                MessageDialog.openInformation(getEditorSite().getShell(),
                        "Success", "Successfully established database connection.");
            }
        });
    }

    /**
     * Uses a two-column label and field grid. Spinner bounds are 1 upward for acquire increment,
     * maximum pool size and statement cache size, 0 upward for the time and minimum pool fields,
     * and the full int range for the commit order position.
     */
    private void createAdvancedSection(FormToolkit toolkit, Composite parent) {
        Composite advancedComposite = CompositeBuilder.newComposite(parent)
                .layout(GridLayoutFactory.swtDefaults().numColumns(2).create())
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create())
                .build();

        acquireIncrementSp = FormUtil.createSpinnerField(toolkit, advancedComposite, "Acquire Increment:",
                ACQUIRE_INCREMENT_TOOLTIP, SWT.BORDER, 1, Integer.MAX_VALUE, 1);
        acquisitionIntervalSp = FormUtil.createSpinnerField(toolkit, advancedComposite, "Acquisition Interval (seconds):",
                ACQUISITION_INTERVAL_TOOLTIP, SWT.BORDER, 0, Integer.MAX_VALUE, 1);
        acquisitionTimeoutSp = FormUtil.createSpinnerField(toolkit, advancedComposite, "Acquisition Timeout (seconds):",
                ACQUISITION_TIMEOUT_TOOLTIP, SWT.BORDER, 0, Integer.MAX_VALUE, 1);

        allowLocalTransactionsBtn = FormUtil.createCheckboxField(toolkit, advancedComposite, "Allow Local Transactions:",
                ALLOW_LOCAL_TRANSACTIONS_TOOLTIP, 1);
        applyTransationTimeoutBtn = FormUtil.createCheckboxField(toolkit, advancedComposite, "Apply XA Transaction Timeout:",
                APPLY_TRANSACTION_TIMEOUT_TOOLTIP, 1);
        automaticEnlistingBtn = FormUtil.createCheckboxField(toolkit, advancedComposite, "Enlist to XA Automatically:",
                AUTOMATIC_ENLISTING_TOOLTIP, 1);
        deferConnectionReleaseBtn = FormUtil.createCheckboxField(toolkit, advancedComposite, "Defer Connection Release:",
                DEFER_CONNECTION_RELEASE_TOOLTIP, 1);
        enableJdbc4ConnectionTestBtn = FormUtil.createCheckboxField(toolkit, advancedComposite, "Enable JDBC4 Connection Test:",
                ENABLED_JDBC4_CONNECTION_TEST_TOOLTIP, 1);
        ignoreRecoveryFailuresBtn = FormUtil.createCheckboxField(toolkit, advancedComposite, "Ignore Recovery Failures:",
                IGNORE_RECOVERY_FAILURES_TOOLTIP, 1);

        maxIdleTimeSp = FormUtil.createSpinnerField(toolkit, advancedComposite, "Maximum Idle Time (seconds):",
                MAX_IDLE_TIME_TOOLTIP, SWT.BORDER, 0, Integer.MAX_VALUE, 1);

        // Offers every isolation level constant. The plain LabelProvider shows each constant
        // through its toString.
        isolationLevelCombo = FormUtil.createComboField(toolkit, advancedComposite, "Isolation Level", null, SWT.READ_ONLY, 1);
        isolationLevelCombo.setContentProvider(ArrayContentProvider.getInstance());
        isolationLevelCombo.setLabelProvider(new LabelProvider());
        isolationLevelCombo.setInput(Database.IsolationLevel.values());

        minPoolSizeSp = FormUtil.createSpinnerField(toolkit, advancedComposite, "Minimum Pool Size:",
                MIN_POOL_SIZE_TOOLTIP, SWT.BORDER, 0, Integer.MAX_VALUE, 1);

        maxPoolSizeSp = FormUtil.createSpinnerField(toolkit, advancedComposite, "Maximum Pool Size:",
                MAX_POOL_SIZE_TOOLTIP, SWT.BORDER, 1, Integer.MAX_VALUE, 1);
        statementsCacheSizeSp = FormUtil.createSpinnerField(toolkit, advancedComposite, "Preparement Statements Cache Size:",
                STATEMENTS_CACHE_SIZE_TOOLTIP, SWT.BORDER, 1, Integer.MAX_VALUE, 1);

        shareTransactionConnectionBtn = FormUtil.createCheckboxField(toolkit, advancedComposite, "Share Transaction Connection:",
                SHARE_TRANSACTION_CONNECTION_TOOLTIP, 1);

        Label queryLbl = toolkit.createLabel(advancedComposite, "Test Query:");
        queryLbl.setToolTipText(TEST_QUERY_TOOLTIP);
        GridDataFactory.swtDefaults().applyTo(queryLbl);
        // The viewer spans four rows in the field column. The three empty containers below take
        // the label column of the rows it covers, so the next field starts on its own row.
        testQueryViewer = new SourceViewer(advancedComposite, null, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        // A document is set before configure and before initializeControls writes the query into
        // it and attaches the delayed listener.
        testQueryViewer.setDocument(new Document());
        testQueryViewer.configure(new SqlSourceViewerConfiguration());
        SourceViewerFactory.addBasicSourceViewerActions(testQueryViewer);
        SourceViewerFactory.supportUndo(testQueryViewer);
        GridDataFactory.fillDefaults().grab(true, true).span(1, 4).applyTo(testQueryViewer.getControl());

        FormUtil.emptyContainer(advancedComposite, toolkit);
        FormUtil.emptyContainer(advancedComposite, toolkit);
        FormUtil.emptyContainer(advancedComposite, toolkit);

        twoPhaseCommitOrderPositionSp = FormUtil.createSpinnerField(toolkit, advancedComposite, "Two-Phase Commit Order Position:",
                TWO_PHASE_COMMIT_ORDER_POSITION_TOOLTIP, SWT.BORDER, Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
        uniqueNameTxt = FormUtil.createTextField(toolkit, advancedComposite, "Unique Name:", UNIQUE_NAME_TOOLTIP, SWT.NONE, 1);
        useTransManagerJoinBtn = FormUtil.createCheckboxField(toolkit, advancedComposite, "Use Transaction Manager Join:",
                USE_TRANS_MANAGER_JOIN_TOOLTIP, 1);
    }

    /**
     * Creates both toolbar actions. databaseChanged decides when each is enabled.
     */
    private void fillToolbar(IToolBarManager toolbarManager) {
        startDatabaseAction = ActionUtil.createAction("startDatabase", "Start Database",
                CoderUIPlugin.getImageDescriptor(Images.PLAY), SWT.PUSH, () -> {
                    // Make startDatabase dependant on saveEditor
                    boolean confirmed = true;
                    // When there are unsaved edits, the editor is saved first with a confirmation
                    // prompt. If the user cancels, saveEditor returns false and the database is
                    // not started.
                    if (isDirty()) {
                        confirmed = getEditorSite().getPage().saveEditor(getEditor(), true);
                    }
                    if (confirmed) {
                        databaseManager.startDatabase(editor.getDatabaseInput().getIntegrateInstanceName(),
                                databaseBuilder.build());
                    }
                });
        startDatabaseAction.setDisabledImageDescriptor(CoderUIPlugin.getDisabledImageDescriptor(Images.PLAY));
        // Stop sends the builder's current value without saving first.
        stopDatabaseAction = ActionUtil.createAction("stopDatabase", "Stop Database",
                CoderUIPlugin.getImageDescriptor(Images.STOP), SWT.PUSH,
                () -> databaseManager.stopDatabase(editor.getDatabaseInput().getIntegrateInstanceName(),
                        databaseBuilder.build()));
        stopDatabaseAction.setDisabledImageDescriptor(CoderUIPlugin.getDisabledImageDescriptor(Images.STOP));

        toolbarManager.add(startDatabaseAction);
        toolbarManager.add(stopDatabaseAction);
    }

    /**
     * Writes each value from the given database into its control, then attaches a listener that
     * calls validate(true). Null strings are shown as empty text. Durations are cast to int for
     * the spinners.
     */
    private void initializeControls(Database database) {
        // General section
        SelectionListener selectionListener = SelectionListener.widgetSelectedAdapter(e -> validate(true));
        databaseNameTxt.setText(database.name() == null ? "" : database.name());
        observeText(databaseNameTxt);
        useXaBtn.setSelection(database.xa());
        useXaBtn.addSelectionListener(selectionListener);
        driverClassTxt.setText(database.driverClassName() == null ? "" : database.driverClassName());
        observeText(driverClassTxt);
        urlTxt.setText(database.url() == null ? "" : database.url());
        observeText(urlTxt);
        usernameTxt.setText(database.username() == null ? "" : database.username());
        observeText(usernameTxt);
        passwordTxt.setText(database.password() == null ? "" : database.password());
        observeText(passwordTxt);
        autoStartBtn.setSelection(database.enabled());
        autoStartBtn.addSelectionListener(selectionListener);

        // Advanced section
        acquireIncrementSp.setSelection(database.acquireIncrement());
        acquireIncrementSp.addSelectionListener(selectionListener);
        acquisitionIntervalSp.setSelection((int) database.acquisitionInterval());
        acquisitionIntervalSp.addSelectionListener(selectionListener);
        acquisitionTimeoutSp.setSelection((int) database.acquisitionTimeout());
        acquisitionTimeoutSp.addSelectionListener(selectionListener);
        allowLocalTransactionsBtn.setSelection(database.allowLocalTransactions());
        allowLocalTransactionsBtn.addSelectionListener(selectionListener);
        applyTransationTimeoutBtn.setSelection(database.applyTransactionTimeout());
        applyTransationTimeoutBtn.addSelectionListener(selectionListener);
        automaticEnlistingBtn.setSelection(database.automaticEnlistingEnabled());
        automaticEnlistingBtn.addSelectionListener(selectionListener);
        deferConnectionReleaseBtn.setSelection(database.deferConnectionRelease());
        deferConnectionReleaseBtn.addSelectionListener(selectionListener);
        enableJdbc4ConnectionTestBtn.setSelection(database.enableJdbc4ConnectionTest());
        enableJdbc4ConnectionTestBtn.addSelectionListener(selectionListener);
        ignoreRecoveryFailuresBtn.setSelection(database.ignoreRecoveryFailures());
        ignoreRecoveryFailuresBtn.addSelectionListener(selectionListener);

        maxIdleTimeSp.setSelection((int) database.maxIdleTime());
        maxIdleTimeSp.addSelectionListener(selectionListener);

        isolationLevelCombo.setSelection(new StructuredSelection(database.isolationLevel()));
        isolationLevelCombo.addSelectionChangedListener(e -> validate(true));

        minPoolSizeSp.setSelection(database.minPoolSize());
        minPoolSizeSp.addSelectionListener(selectionListener);
        maxPoolSizeSp.setSelection(database.maxPoolSize());
        maxPoolSizeSp.addSelectionListener(selectionListener);
        statementsCacheSizeSp.setSelection(database.preparedStatementCacheSize());
        statementsCacheSizeSp.addSelectionListener(selectionListener);
        shareTransactionConnectionBtn.setSelection(database.shareTransactionConnections());
        shareTransactionConnectionBtn.addSelectionListener(selectionListener);
        // Sets the query before adding the listener, so the initial text does not trigger
        // validation.
        testQueryViewer.getDocument().set(database.testQuery() == null ? "" : database.testQuery());
        // The 300 ms delay groups rapid typing into one validation, the same as observeText does
        // for text fields.
        testQueryViewer.getDocument().addDocumentListener(new DelayedDocumentListener(300,
                (DocumentListener) e -> validate(true)));

        twoPhaseCommitOrderPositionSp.setSelection(database.twoPcOrderingPosition());
        twoPhaseCommitOrderPositionSp.addSelectionListener(selectionListener);
        uniqueNameTxt.setText(database.uniqueName() == null ? "" : database.uniqueName());
        observeText(uniqueNameTxt);
        useTransManagerJoinBtn.setSelection(database.useTmJoin());
        useTransManagerJoinBtn.addSelectionListener(selectionListener);
    }

    /**
     * Copies every control into the builder, overwriting all of its fields. An empty username and
     * an empty test query become null, while an empty password or unique name is kept as an empty
     * string. Maximum idle time is passed in seconds. The isolation level is the combo's first
     * selected element.
     */
    private void configureBuilder() {
        databaseBuilder
                .name(databaseNameTxt.getText())
                .xa(useXaBtn.getSelection())
                .driverClassName(driverClassTxt.getText())
                .url(urlTxt.getText())
                .username(usernameTxt.getText().isEmpty() ? null : usernameTxt.getText())
                .password(passwordTxt.getText())
                .enabled(autoStartBtn.getSelection())
                .acquireIncrement(acquireIncrementSp.getSelection())
                .acquisitionInterval(acquisitionIntervalSp.getSelection())
                .acquisitionTimeout(acquisitionTimeoutSp.getSelection())
                .allowLocalTransactions(allowLocalTransactionsBtn.getSelection())
                .applyTransactionTimeout(applyTransationTimeoutBtn.getSelection())
                .automaticEnlistingEnabled(automaticEnlistingBtn.getSelection())
                .deferConnectionRelease(deferConnectionReleaseBtn.getSelection())
                .enableJdbc4ConnectionTest(enableJdbc4ConnectionTestBtn.getSelection())
                .ignoreRecoveryFailures(ignoreRecoveryFailuresBtn.getSelection())
                .maxIdleTime(maxIdleTimeSp.getSelection(), TimeUnit.SECONDS)
                .isolationLevel((Database.IsolationLevel) isolationLevelCombo.getStructuredSelection().getFirstElement())
                .minPoolSize(minPoolSizeSp.getSelection())
                .maxPoolSize(maxPoolSizeSp.getSelection())
                .preparedStatementCacheSize(statementsCacheSizeSp.getSelection())
                .shareTransactionConnections(shareTransactionConnectionBtn.getSelection())
                .testQuery(testQueryViewer.getDocument().getLength() == 0 ? null : testQueryViewer.getDocument().get())
                .twoPcOrderingPosition(twoPhaseCommitOrderPositionSp.getSelection())
                .uniqueName(uniqueNameTxt.getText())
                .useTmJoin(useTransManagerJoinBtn.getSelection());
    }

    /**
     * Shows field errors, and when changed is true, also copies the controls into the builder.
     * Errors do not stop the copy or block saving here. The dirty flag is recomputed every time,
     * so undoing all edits of a saved database clears it.
     */
    private void validate(boolean changed) {
        IMessageManager msgMngr = getManagedForm().getMessageManager();

        // Errors are keyed per field and control, so removing a key clears only that field's
        // message.
        if (StringUtils.isBlank(driverClassTxt.getText())) {
            msgMngr.addMessage("driverClass", "Cannot be blank", null, IMessageProvider.ERROR, driverClassTxt);
        } else {
            msgMngr.removeMessage("driverClass", driverClassTxt);
        }
        if (StringUtils.isBlank(urlTxt.getText())) {
            msgMngr.addMessage("url", "Cannot be blank", null, IMessageProvider.ERROR, urlTxt);
        } else {
            msgMngr.removeMessage("url", urlTxt);
        }

        // Username text is checked with bounds 1 and 20. A non-null result is shown as that
        // field's error, and null clears it.
        String errorMsg = ValidationUtil.validateString(usernameTxt.getText(), 1, 20);
        if (errorMsg != null) {
            msgMngr.addMessage("username", errorMsg, null, IMessageProvider.ERROR, usernameTxt);
        } else {
            msgMngr.removeMessage("username", usernameTxt);
        }

        // With changed false, as at form creation, the builder keeps its current value and only
        // the errors and dirty flag are refreshed.
        if (changed) {
            configureBuilder();
        }
        // Compares the built value with the last database passed in, so the database value type's
        // equals decides what counts as a change. A new database stays dirty until its first save.
        setDirty(editor.getDatabaseInput().isNewDatabase() || !databaseBuilder.build().equals(database));
    }

    /**
     * Lets the user pick one driver from the instance's driver list. The choice sets the driver
     * class, and it sets the URL to the driver's template only when the URL is blank, so a typed
     * URL is never replaced.
     */
    private void selectDriverClass() {
        LabelProvider labelProvider = new LabelProvider() {
            @Override
            public String getText(Object element) {
                Driver driver = (Driver) element;
                // Each entry shows the driver name and class name, for example "Name -
                // com.example.Driver".
                return driver.name() + " - " + driver.className();
            }
        };
        ElementListSelectionDialog dlg = new ElementListSelectionDialog(
                getManagedForm().getForm().getShell(), labelProvider);
        dlg.setTitle("Select Driver Class");
        dlg.setMessage("Select a Driver Class:");
        dlg.setMultipleSelection(false);
        dlg.setEmptySelectionMessage("A Driver Class must be selected");
        dlg.setElements(databaseManager.getDrivers(editor.getDatabaseInput().getIntegrateInstanceName()).toArray());
        if (dlg.open() == Window.OK) {
            Driver driver = (Driver) dlg.getFirstResult();
            // Setting the text fires the observed modify listener, so validate(true) copies the
            // new driver into the builder after the delay.
            driverClassTxt.setText(driver.className());

            if (StringUtils.isBlank(urlTxt.getText())) {
                urlTxt.setText(driver.templateUrl());
            }
        }
    }

    /**
     * Binds a text field so its edits reach validate(true) through a 300 ms delayed observable. A
     * burst of keystrokes causes one validation once typing pauses, not one per key.
     */
    private void observeText(Text text) {
        IObservableValue target = WidgetProperties.text(SWT.Modify).observeDelayed(300, text);
        target.addValueChangeListener(e -> validate(true));
    }

}
