/*
 * Hosts one configuration page for a single database connection that belongs to a named instance,
 * and saves edits through the database manager. doInit must run first, because it resolves the
 * instance, the database and the page that createPages, doSave, doSaveAs and getAdapter all use.
 * The page's dirty observable drives the editor's dirty flag, and an input marked as a new
 * database always counts as dirty. Save As does not save anything itself; it opens a second editor
 * on a renamed copy that is marked new and stopped. Database events on the UI topic keep the title
 * image and the page's status in sync, and close the editor when the database is deleted.
 */
package io.toro.coder.database.ui.editor;

import com.google.common.base.Objects;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.database.ui.DatabaseMessages;
import io.toro.coder.database.ui.DatabaseUtil;
import io.toro.coder.database.ui.wizard.DatabaseNameValidator;
import io.toro.coder.help.provider.StaticContextProvider;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.coder.ui.databind.ValidationStatusProviderQuickOutlineAdapter;
import io.toro.coder.ui.editor.AbstractFormEditor;
import io.toro.coder.ui.outline.QuickContentOutlineAdapter;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.martini.database.Database;
import io.toro.martini.event.DatabaseEvent;

import java.util.List;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.osgi.service.event.Event;

/**
 * Base database editor
 *
 * @param <T> the database type
 */
@SuppressWarnings("all")
public abstract class AbstractIntegrateDatabaseEditor<T extends Database<T>> extends AbstractFormEditor {
  /**
   * Looks up, lists and saves databases by instance name; subclasses reach it through the
   * protected getter.
   */
  @Inject
  @Extension
  @Accessors(AccessorType.PROTECTED_GETTER)
  private IntegrateDatabaseManager databaseManager;
  
  /**
   * Resolves the instance named by the editor input in doInit.
   */
  @Inject
  @Extension
  private IntegrateInstanceStore integrateInstanceStore;
  
  /**
   * Used only by Save As: it receives the instance name and a candidate name, and its result goes
   * straight to the input dialog as the validation message.
   */
  @Inject
  private DatabaseNameValidator nameValidator;
  
  @Inject
  private IContextService contextService;
  
  /**
   * The database being edited; it is replaced by the saved copy after each successful save.
   */
  private T inputDatabase;
  
  private IntegrateInstance integrateInstance;
  
  /**
   * Created by the subclass and then injected during doInit; every later method assumes it is set.
   */
  private AbstractIntegrateDatabaseConfigPage<T, ?> configPage;
  
  /**
   * Checks the input in a fixed order: the input type, that the instance exists, that it is
   * connected, that the database exists, and that its type matches getDatabaseType. Any failure
   * raises a PartInitException, which the outer catch rethrows unchanged through sneakyThrow.
   */
  @Override
  public final void doInit(final IEditorSite site, final IEditorInput input, final IEclipseContext context) throws PartInitException {
    try {
      boolean _matched = false;
      if (!_matched) {
        if (input instanceof IntegrateDatabaseEditorInput) {
          _matched=true;
          final IntegrateDatabaseEditorInput dbInput = ((IntegrateDatabaseEditorInput)input);
          // Supplier passed to orElseThrow when no instance has the input's name; it throws
          // directly, using sneakyThrow, because a Supplier cannot declare the checked
          // PartInitException.
          final Supplier<Throwable> _function = () -> {
            try {
              StringConcatenation _builder = new StringConcatenation();
              _builder.append("No Martini instance with name \'");
              String _integrateInstanceName = dbInput.getIntegrateInstanceName();
              _builder.append(_integrateInstanceName);
              _builder.append("\' found.");
              throw new PartInitException(_builder.toString());
            } catch (Throwable _e) {
              throw Exceptions.sneakyThrow(_e);
            }
          };
          this.integrateInstance = this.integrateInstanceStore.getInstanceByName(dbInput.getIntegrateInstanceName()).<Throwable>orElseThrow(_function);
          // The connection check runs before any database lookup, since the configuration comes
          // from the live instance.
          boolean _isConnected = this.integrateInstance.isConnected();
          boolean _not = (!_isConnected);
          if (_not) {
            StringConcatenation _builder = new StringConcatenation();
            _builder.append("Martini instance \'");
            String _integrateInstanceName = dbInput.getIntegrateInstanceName();
            _builder.append(_integrateInstanceName);
            _builder.append("\' is not connected, cannot retrieve the database connection configuration.");
            throw new PartInitException(_builder.toString());
          }
          // The input may carry the database itself, as inputs opened by Save As do, or only its
          // name, in which case it is fetched from the manager.
          Database<?> database = dbInput.getDatabase();
          if ((database == null)) {
            final Supplier<Throwable> _function_1 = () -> {
              try {
                StringConcatenation _builder_1 = new StringConcatenation();
                _builder_1.append("Database connection \'");
                String _databaseName = dbInput.getDatabaseName();
                _builder_1.append(_databaseName);
                _builder_1.append("\' not found in Martini instance \'");
                String _name = this.integrateInstance.getName();
                _builder_1.append(_name);
                _builder_1.append("\'.");
                throw new PartInitException(_builder_1.toString());
              } catch (Throwable _e_1) {
                throw Exceptions.sneakyThrow(_e_1);
              }
            };
            database = this.databaseManager.getDatabase(this.integrateInstance.getName(), dbInput.getDatabaseName()).<Throwable>orElseThrow(_function_1);
          }
          Database.Type _type = database.type();
          Database.Type _databaseType = this.getDatabaseType();
          // A null-tolerant comparison; for example, an input whose database has a different type
          // from the one this subclass reports is rejected here.
          boolean _notEquals = (!Objects.equal(_type, _databaseType));
          if (_notEquals) {
            StringConcatenation _builder_1 = new StringConcatenation();
            _builder_1.append("Supported database type is ");
            Database.Type _databaseType_1 = this.getDatabaseType();
            _builder_1.append(_databaseType_1);
            _builder_1.append(" not ");
            Database.Type _type_1 = database.type();
            _builder_1.append(_type_1);
            _builder_1.append(".");
            throw new PartInitException(_builder_1.toString());
          }
          // This unchecked cast is backed by the type comparison above.
          this.inputDatabase = ((T) database);
          String _name = dbInput.getName();
          this.setPartName(_name);
          Image _databaseImage = DatabaseUtil.getDatabaseImage(this.inputDatabase.type(), this.inputDatabase.status());
          this.setTitleImage(_databaseImage);
          final AbstractIntegrateDatabaseConfigPage<T, ?> pageCreate = this.createConfigPage();
          // A null page fails here with a NullPointerException, before it is injected.
          java.util.Objects.requireNonNull(pageCreate, "config page cannot be null");
          AbstractIntegrateDatabaseConfigPage<T, ?> _injectPage = this.<AbstractIntegrateDatabaseConfigPage<T, ?>>injectPage(pageCreate);
          this.configPage = _injectPage;
          // For a new database the page's dirty changes are ignored, because isDirty already
          // reports true while the input is new. Otherwise the editor's dirty flag follows the
          // page's boolean value.
          final IValueChangeListener<Boolean> dirtyListener = (ValueChangeEvent<? extends Boolean> it) -> {
            boolean _isNewDatabase = dbInput.isNewDatabase();
            boolean _not_1 = (!_isNewDatabase);
            if (_not_1) {
              this.setDirty((it.diff.getNewValue()).booleanValue());
            }
          };
          this.configPage.getDirty().addValueChangeListener(dirtyListener);
          this.contextService.activateContext("io.toro.coder.ui.contexts.CoderContext");
        }
      }
      // Any input other than IntegrateDatabaseEditorInput is rejected.
      if (!_matched) {
        throw new PartInitException("The input must be of type IntegrateDatabaseEditorInput");
      }
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  /**
   * A new database that has not been saved yet reports dirty even without edits, so it can be
   * saved straight away.
   */
  public boolean isDirty() {
    boolean _or = false;
    boolean _isDirty = super.isDirty();
    if (_isDirty) {
      _or = true;
    } else {
      IntegrateDatabaseEditorInput _databaseInput = this.getDatabaseInput();
      boolean _isNewDatabase = _databaseInput.isNewDatabase();
      _or = _isNewDatabase;
    }
    return _or;
  }
  
  @Override
  protected void createPages() {
    // Relies on doInit having set the instance, the database and the page.
    Composite _container = this.getContainer();
    CoderStyleUtil.setClassName(_container, "formEditor");
    this.configPage.setInputDatabase(this.integrateInstance, this.inputDatabase);
    this.configPage.setDatabaseStatus(this.inputDatabase.status());
    // addPage returns the new page's index, which is used to label its tab.
    int _addPage = this.addPage(this.configPage.createControls(this.getContainer()));
    this.setPageText(_addPage, "Configuration");
  }
  
  @Override
  public void doSave(final IProgressMonitor monitor) {
    // If the page's bindings fail validation, the save stops here and the dirty state is left as
    // it is.
    boolean _checkValidationStatus = this.checkValidationStatus(this.configPage.getBindingContext());
    boolean _not = (!_checkValidationStatus);
    if (_not) {
      return;
    }
    final T configuredDatabase = this.configPage.getConfiguredDatabase();
    // When the manager returns false, nothing below runs and the editor stays dirty.
    final boolean saveDatabase = this.databaseManager.saveDatabase(this.integrateInstance.getName(), configuredDatabase);
    if (saveDatabase) {
      IntegrateDatabaseEditorInput _databaseInput = this.getDatabaseInput();
      // The new-database flag is cleared first; otherwise isDirty would keep returning true after
      // the save.
      _databaseInput.setNewDatabase(false);
      this.setDirty(false);
      final AbstractIntegrateDatabaseConfigPage _function = this.configPage;
      // The assignment inside the call both updates inputDatabase and binds the page to the saved
      // copy.
      _function.setInputDatabase(this.integrateInstance, this.inputDatabase = configuredDatabase);
    }
  }
  
  @Override
  public void doSaveAs() {
    // Collects the names of the instance's existing databases so that a unique default name can be
    // proposed.
    final Functions.Function1<Database<?>, String> _function = (Database<?> it) -> {
      return it.name();
    };
    final List<String> databaseNames = IterableExtensions.<String>toList(ListExtensions.<Database<?>, String>map(this.databaseManager.getDatabases(this.integrateInstance.getName()), _function));
    // Rejects the current database's own name with the name-exists message; any other name is
    // checked by nameValidator against this instance.
    final Functions.Function1<Object, String> _function_1 = (Object it) -> {
      String _name = this.inputDatabase.name();
      boolean _equals = Objects.equal(_name, it);
      if (_equals) {
        return DatabaseMessages.dbNameExists();
      }
      return this.nameValidator.apply(this.integrateInstance.getName(), ((String) it));
    };
    final Functions.Function1<Object, String> validator = _function_1;
    Shell _shell = this.getContainer().getShell();
    String _newDbName = DatabaseMessages.newDbName();
    String _enterDbName = DatabaseMessages.enterDbName();
    // Derives the dialog's initial value from the current name and the existing names.
    final String generateUniqueName = StringUtil.generateUnique(databaseNames, this.inputDatabase.name());
    final InputDialog dlg = new InputDialog(_shell, _newDbName, _enterDbName, generateUniqueName, new IInputValidator() {
      public String isValid(final String arg0) {
        return validator.apply(arg0);
      }
    });
    final int open = dlg.open();
    boolean _equals = (open == Window.OK);
    if (_equals) {
      // The copy is built from the page's current configuration, including any unsaved edits, then
      // renamed and set to STOPPED. This editor itself is left unchanged.
      Database<?> _build = this.configPage.getConfiguredDatabase().toBuilder().name(dlg.getValue()).status(Database.Status.STOPPED).build();
      final Database<?> newDatabase = _build;
      String _name = this.integrateInstance.getName();
      final IntegrateDatabaseEditorInput input = new IntegrateDatabaseEditorInput(_name, newDatabase);
      // Marked new so the opened editor reports dirty and ignores page dirty changes until its
      // first successful save.
      input.setNewDatabase(true);
      // Opens the copy with this editor's site id, so it appears in the same kind of editor.
      WorkbenchUtil.openEditor(input, this.getSite().getId());
    }
  }
  
  @Override
  public boolean isSaveAsAllowed() {
    return true;
  }
  
  /**
   * The cast holds because doInit accepts only IntegrateDatabaseEditorInput.
   */
  public IntegrateDatabaseEditorInput getDatabaseInput() {
    IEditorInput _editorInput = this.getEditorInput();
    return ((IntegrateDatabaseEditorInput) _editorInput);
  }
  
  @Inject
  @Optional
  protected void handleDatabaseEvent(@UIEventTopic("coder/integrate/database") @Extension final Event event) {
    // Events that arrive after the editor's container is disposed are ignored.
    boolean _isDisposed = this.getContainer().isDisposed();
    if (_isDisposed) {
      return;
    }
    Object _property = event.getProperty("data");
    // Only payloads that wrap a DatabaseEvent are handled; others are skipped.
    if ((_property instanceof CoderIntegrateEvent<?> 
      && ((Object) ((CoderIntegrateEvent<?>) _property).getEvent()) instanceof DatabaseEvent)) {
      final CoderIntegrateEvent<DatabaseEvent> dbEvent = ((CoderIntegrateEvent<DatabaseEvent>) _property);
      final IntegrateDatabaseEditorInput dbInput = this.getDatabaseInput();
      String _name = dbEvent.getInstance().getName();
      String _name_1 = this.integrateInstance.getName();
      boolean _equals = Objects.equal(_name, _name_1);
      // Acts only when both the instance name and the database name match this editor's input.
      if (_equals) {
        Database _database = dbEvent.getEvent().database();
        String _name_2 = _database.name();
        String _databaseName = dbInput.getDatabaseName();
        boolean _equals_1 = Objects.equal(_name_2, _databaseName);
        if (_equals_1) {
          DatabaseEvent.Event _event = dbEvent.getEvent().event();
          boolean _equals_2 = Objects.equal(_event, DatabaseEvent.Event.DELETED);
          if (_equals_2) {
            // Closes the editor without prompting to save, since the database no longer exists.
            this.getSite().getPage().closeEditor(this, false);
          } else {
            DatabaseEvent.Event _event_1 = dbEvent.getEvent().event();
            // SAVED events leave the editor alone; any other event refreshes the title image and
            // the page's status from the event's database.
            boolean _equals_3 = Objects.equal(_event_1, DatabaseEvent.Event.SAVED);
            boolean _not = (!_equals_3);
            if (_not) {
              Database.Status _status = dbEvent.getEvent().database().status();
              final Database.Status status = _status;
              Database _database_1 = dbEvent.getEvent().database();
              Database.Type _type = _database_1.type();
              Image _databaseImage = DatabaseUtil.getDatabaseImage(_type, status);
              this.setTitleImage(_databaseImage);
              this.configPage.setDatabaseStatus(status);
            }
          }
        }
      }
    }
  }
  
  /**
   * Compared with the resolved database's type in doInit; a mismatch fails initialisation.
   */
  protected abstract Database.Type getDatabaseType();
  
  /**
   * Called once in doInit and must not return null.
   */
  protected abstract AbstractIntegrateDatabaseConfigPage<T, ?> createConfigPage();
  
  /**
   * A blank value means no help context provider is offered by getAdapter.
   */
  protected abstract String getHelpContextId();
  
  /**
   * Supplies a quick outline built over the page's validation status providers and, when the help
   * id is not blank, a static help context provider. Any other request, or an IContextProvider
   * request with a blank id, falls back to the superclass.
   */
  @Override
  public <T extends Object> T getAdapter(final Class<T> adapter) {
    Object _xblockexpression = null;
    {
      Object result = null;
      boolean _matched = false;
      if (adapter == QuickContentOutlineAdapter.class) {
        _matched=true;
        IObservableList<ValidationStatusProvider> _validationStatusProviders = this.configPage.getBindingContext().getValidationStatusProviders();
        ValidationStatusProviderQuickOutlineAdapter _validationStatusProviderQuickOutlineAdapter = new ValidationStatusProviderQuickOutlineAdapter(_validationStatusProviders);
        result = _validationStatusProviderQuickOutlineAdapter;
      }
      if (!_matched) {
        if (adapter == IContextProvider.class) {
          if (StringUtils.isNotBlank(this.getHelpContextId())) {
            String _helpContextId = this.getHelpContextId();
            StaticContextProvider _staticContextProvider = new StaticContextProvider(_helpContextId);
            result = _staticContextProvider;
          }
        }
      }
      _xblockexpression = result;
    }
    Object result = ((Object)_xblockexpression);
    return ((result == null) ? super.<T>getAdapter(adapter) : adapter.cast(result));
  }
  
  @Pure
  protected IntegrateDatabaseManager getDatabaseManager() {
    return this.databaseManager;
  }
}
