package io.toro.coder.database.ui.editor;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Names one database of one Integrate instance. Two inputs naming the same database are equal, so
 * opening a database that already has an editor brings that editor forward.
 */
public class IntegrateDatabaseEditorInput implements IEditorInput {

    private final String integrateInstanceName;
    private final String databaseName;
    private boolean newDatabase;

    public IntegrateDatabaseEditorInput(String integrateInstanceName, String databaseName) {
        this.integrateInstanceName = integrateInstanceName;
        this.databaseName = databaseName;
    }

    public String getIntegrateInstanceName() {
        return integrateInstanceName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * True until the database is first saved, as it does not exist on the instance before.
     */
    public boolean isNewDatabase() {
        return newDatabase;
    }

    public void setNewDatabase(boolean newDatabase) {
        this.newDatabase = newDatabase;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        return databaseName;
    }

    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    @Override
    public String getToolTipText() {
        return integrateInstanceName + " - " + databaseName;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntegrateDatabaseEditorInput
                && Objects.equals(integrateInstanceName, ((IntegrateDatabaseEditorInput) obj).integrateInstanceName)
                && Objects.equals(databaseName, ((IntegrateDatabaseEditorInput) obj).databaseName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(integrateInstanceName, databaseName);
    }
}
