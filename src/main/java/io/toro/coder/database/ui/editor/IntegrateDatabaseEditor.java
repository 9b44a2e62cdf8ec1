package io.toro.coder.database.ui.editor;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.database.ui.DatabaseUtil;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.database.Database;
import io.toro.martini.event.DatabaseEvent;

import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Edits one database of an Integrate instance on a single configuration page. The page and the
 * tab icon follow the database's events, so starting, stopping and errors show while it is open.
 */
public class IntegrateDatabaseEditor extends FormEditor {

    private IntegrateDatabaseManager databaseManager;
    private IntegrateDatabaseFormPage formPage;
    private IEventBroker eventBroker;
    private final EventHandler databaseEventHandler = this::handleDatabaseEvent;

    /**
     * The JDBC database icon with the overlay of the status.
     */
    public static Image getDatabaseImage(Database.Status status) {
        return DatabaseUtil.getDatabaseImage(Database.Type.JDBC, status);
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        if (!(input instanceof IntegrateDatabaseEditorInput)) {
            throw new PartInitException("The input must be of type IntegrateDatabaseEditorInput");
        }
        super.init(site, input);
        databaseManager = CoderServiceUtil.getBundleService(IntegrateDatabaseManager.class);
        setPartName(input.getName());
        // Subscribed through the workbench's broker, so events arrive on the UI thread.
        eventBroker = site.getService(IEventBroker.class);
        eventBroker.subscribe("coder/integrate/database", databaseEventHandler);
    }

    @Override
    protected void addPages() {
        formPage = new IntegrateDatabaseFormPage(this, databaseManager);
        try {
            addPage(formPage);
        } catch (PartInitException e) {
            throw new IllegalStateException(e);
        }
        setTitleImage(getDatabaseImage(formPage.getDatabaseBuilder().build().status()));
    }

    /**
     * A new database stays dirty until its first save creates it.
     */
    @Override
    public boolean isDirty() {
        return super.isDirty() || getDatabaseInput().isNewDatabase();
    }

    /**
     * Saves what the page holds. Only on success does the saved value become the page's baseline;
     * the manager reports a failure itself and the editor stays dirty.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        Database database = formPage.getDatabaseBuilder().build();
        if (databaseManager.saveDatabase(getDatabaseInput().getIntegrateInstanceName(), database)) {
            getDatabaseInput().setNewDatabase(false);
            formPage.databaseChanged(database);
            formPage.setDirty(false);
        }
    }

    @Override
    public void doSaveAs() {
        // Save As is not allowed.
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    public IntegrateDatabaseEditorInput getDatabaseInput() {
        return (IntegrateDatabaseEditorInput) getEditorInput();
    }

    @Override
    public void dispose() {
        if (eventBroker != null) {
            eventBroker.unsubscribe(databaseEventHandler);
        }
        super.dispose();
    }

    /**
     * Hands each event of this editor's database to the page; a deleted database closes the editor
     * and discards its edits.
     */
    private void handleDatabaseEvent(Event event) {
        // An event queued for the UI thread may still arrive after the editor is closed.
        if (formPage.getPartControl() == null || formPage.getPartControl().isDisposed()
                || !(event.getProperty("data") instanceof CoderIntegrateEvent<?>)) {
            return;
        }
        CoderIntegrateEvent<?> integrateEvent = (CoderIntegrateEvent<?>) event.getProperty("data");
        if (!(integrateEvent.getEvent() instanceof DatabaseEvent)
                || !Objects.equals(integrateEvent.getInstance().getName(), getDatabaseInput().getIntegrateInstanceName())) {
            return;
        }
        DatabaseEvent databaseEvent = (DatabaseEvent) integrateEvent.getEvent();
        if (!Objects.equals(databaseEvent.database().name(), getDatabaseInput().getDatabaseName())) {
            return;
        }
        if (databaseEvent.event() == DatabaseEvent.Event.DELETED) {
            getSite().getPage().closeEditor(this, false);
        } else if (databaseEvent.database() instanceof Database) {
            Database database = (Database) databaseEvent.database();
            setTitleImage(getDatabaseImage(database.status()));
            formPage.databaseChanged(database);
        }
    }
}
