package io.toro.coder.database.ui.query;

import io.toro.coder.database.ui.DatabaseMessages;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.ui.resource.BrowseWorkspaceDialog;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;
import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.database.Database;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.wizard.WizardPageSupport;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

/**
 * Wizard page that collects a location in a queries folder, a file name and a connection.
 * Subclasses supply the file extension and database type. They may add rows through
 * createPageContols and widen the grid through getGridLayoutNumCol.
 */
@SuppressWarnings("all")
public abstract class AbstractDatabaseQueryWizardPage extends AbstractCoderWizardPage {
  @Inject
  @Extension
  private DatabaseQueryConnectionProvider connectionProvider;
  
  private final IObservableList<String> availableConnections = new WritableList<String>();
  
  private final IObservableValue<String> fileName = new WritableValue<String>("query", String.class);
  
  private final IObservableValue<String> location = new WritableValue<String>();
  
  private final IObservableValue<String> connection = new WritableValue<String>();
  
  @Extension
  private final DataBindingContext bindingContext = new DataBindingContext();
  
  private final String defaultConnection;
  
  private Text nameText;
  
  protected AbstractDatabaseQueryWizardPage(final String defaultConnection, final String title, final String description) {
    super("query", title, description);
    // The default is preset as the selection. The connection side effect keeps any non-null
    // selection, so only a null default lets it pick the first listed connection.
    this.connection.setValue(defaultConnection);
    this.defaultConnection = defaultConnection;
  }
  
  /**
   * Same as the other constructor, but replaces the initial "query" file name.
   */
  protected AbstractDatabaseQueryWizardPage(final String defaultConnection, final String fileName, final String title, final String description) {
    this(defaultConnection, title, description);
    this.fileName.setValue(fileName);
  }
  
  @Override
  protected Composite createPage(final Composite parent) {
    final Procedures.Procedure1<Composite> _function = (Composite composite) -> {
      Controls.fillGridLayout(composite, this.getGridLayoutNumCol());
      Controls.grabBoth(Controls.fillGridData(composite));
      Controls.newLabel(composite, "Location:");
      final Procedures.Procedure1<Composite> _function_1 = (Composite row) -> {
        Controls.fillGridLayout(row, 2);
        GridData _hGrab = Controls.hGrab(Controls.fillHGridData(row));
        int _gridLayoutNumCol = this.getGridLayoutNumCol();
        // The location row takes every grid column except the one used by the label. The default
        // of 2 gives a span of 1.
        int _minus = (_gridLayoutNumCol - 1);
        Controls.hSpan(_hGrab, _minus);
        final Procedures.Procedure1<Text> _function_2 = (Text it) -> {
          Controls.hGrab(Controls.fillHGridData(it));
          final Function<String, IStatus> _function_3 = (String newLocation) -> {
            IStatus _xblockexpression = null;
            {
              // A non-blank location still fails unless it is a queries folder path.
              boolean _isQueriesFolderPath = CoderResourceUtil.isQueriesFolderPath(new Path(newLocation));
              boolean _not = (!_isQueriesFolderPath);
              if (_not) {
                _xblockexpression = ValidationStatus.error(DatabaseMessages.locationMustBeQueriesFolder());
              } else {
                _xblockexpression = null;
              }
            }
            return _xblockexpression;
          };
          this.bindingContext.bind(it, this.location, bindingContext.getNotBlank(), _function_3);
          final Function<IFolder, IPath> _function_4 = (IFolder folder) -> {
            return folder.getFullPath();
          };
          final Predicate<IPath> _function_5 = (IPath path) -> {
            return CoderResourceUtil.isQueriesFolderPath(path);
          };
          // Without a selected queries folder, fall back to the instance's core/queries folder
          final Supplier<IPath> _function_6 = () -> {
            // For an instance named "demo", this gives "/demo/core/queries". With no instance, it
            // gives an empty path, which then fails the not-blank check.
            final Function<IntegrateInstance, IPath> _function_7 = (IntegrateInstance instance) -> {
              String _name = instance.getName();
              String _plus = ("/" + _name);
              Path _path = new Path(_plus);
              return _path.append("core").append("queries");
            };
            Optional<IPath> _map = this.getCoderWizard().getIntegrateInstance().map(_function_7);
            Path _path = new Path("");
            return _map.orElse(_path);
          };
          // A selected folder is used only if it is itself a queries folder. Otherwise the
          // fallback path is used.
          this.location.setValue(this.getCoderWizard().getSelectedFolder().map(_function_4).filter(_function_5).orElseGet(_function_6).toString());
        };
        Controls.newText(row, SWT.BORDER, _function_2);
        final Procedures.Procedure1<Button> _function_3 = (Button it) -> {
          final Procedures.Procedure1<SelectionEvent> _function_4 = (SelectionEvent it_1) -> {
            final Procedures.Procedure1<String> _function_5 = (String it_2) -> {
              this.location.setValue(it_2);
            };
            this.selectLocation(_function_5);
          };
          Controls.onSelection(it, _function_4);
        };
        Controls.newPushButton(row, "Browse", _function_3);
      };
      Controls.newComposite(composite, _function_1);
      Controls.newLabel(composite, "Name:");
      final Procedures.Procedure1<Text> _function_2 = (Text it) -> {
        Controls.hGrab(Controls.fillHGridData(it));
        final Function<String, IStatus> _function_3 = (String name) -> {
          // The duplicate check uses whatever location is current when the name is validated.
          return this.validateFileName(this.location.getValue(), name);
        };
        this.bindingContext.bind(it, this.fileName, bindingContext.getNotBlank(), _function_3);
        // Focus starts on the name field, not on the location field above it (see setFocus).
        this.nameText = it;
      };
      Controls.newText(composite, SWT.BORDER, _function_2);
      Controls.newLabel(composite, "Connection:");
      final Procedures.Procedure1<ComboViewer> _function_3 = (ComboViewer it) -> {
        Controls.hGrab(Controls.fillHGridData(it.getControl()));
        ObservableListContentProvider<Object> _observableListContentProvider = new ObservableListContentProvider<Object>();
        it.setContentProvider(_observableListContentProvider);
        ViewerComparator _viewerComparator = new ViewerComparator();
        it.setComparator(_viewerComparator);
        final Procedures.Procedure1<ConfigurableLabelProvider<String>> _function_4 = (ConfigurableLabelProvider<String> it_1) -> {
          final Functions.Function1<String, String> _function_5 = (String it_2) -> {
            return it_2;
          };
          it_1.setText(_function_5);
        };
        Controls.<String>labelProvider(it, String.class, _function_4);
        // The first segment of the location picks the project whose connections are listed. For
        // example, "/demo/core/queries" lists the connections of "demo".
        final Runnable _function_5 = () -> {
          boolean _isBlank = StringUtils.isBlank(this.location.getValue());
          boolean _not = (!_isBlank);
          if (_not) {
            String _value = this.location.getValue();
            String _segment = new Path(_value).segment(0);
            boolean _isBlank_1 = StringUtils.isBlank(_segment);
            boolean _not_1 = (!_isBlank_1);
            if (_not_1) {
              String selected = this.connection.getValue();
              // The list contents are replaced in sorted order rather than the list object being
              // swapped, because the viewer observes this same list.
              CollectionExtensions2.<String>replace(this.availableConnections, IterableExtensions.<String>sort(this.connectionProvider.getConnections(_segment, this.getDatabaseType())));
              String _elvis = null;
              // An existing selection is kept even if it is no longer listed. With no selection,
              // the default is used if listed, otherwise the first entry. The first entry is null
              // when the list is empty.
              if (selected == null) {
                String _elvis_1 = null;
                boolean _contains = this.availableConnections.contains(this.defaultConnection);
                if (_contains) {
                  _elvis_1 = this.defaultConnection;
                } else {
                  _elvis_1 = IterableExtensions.<String>head(this.availableConnections);
                }
                _elvis = _elvis_1;
              } else {
                _elvis = selected;
              }
              this.connection.setValue(_elvis);
              return;
            }
          }
          // A blank location, or one without a first segment, empties the list. The current
          // connection value is left as it is.
          this.availableConnections.clear();
        };
        // The side effect runs once now and again whenever an observable it read, such as the
        // location, changes.
        ISideEffect.create(Controls.guard(it.getControl(), _function_5));
        // The list is already filled by the side effect. The content provider then follows later
        // changes to it.
        it.setInput(this.availableConnections);
        // An empty list is reported before a missing selection. A null status means valid.
        final Function<String, IStatus> _function_6 = (String selected) -> {
          IStatus _xifexpression = null;
          boolean _isEmpty = this.availableConnections.isEmpty();
          if (_isEmpty) {
            _xifexpression = ValidationStatus.error(DatabaseMessages.noAvailableConnections());
          } else {
            IStatus _xifexpression_1 = null;
            if ((selected == null)) {
              _xifexpression_1 = ValidationStatus.error(DatabaseMessages.connectionMustBeSelected());
            }
            _xifexpression = _xifexpression_1;
          }
          return _xifexpression;
        };
        this.bindingContext.bind(it, this.connection, _function_6);
      };
      Controls.newComboViewer(composite, SWT.READ_ONLY, _function_3);
      // Subclass rows are added before WizardPageSupport is attached, so their bindings count
      // towards page completion.
      this.createPageContols(composite);
      WizardPageSupport.create(this, this.bindingContext);
      // Errors in the preset values show before the user edits anything.
      this.bindingContext.refreshValidationStatus();
    };
    return Controls.newComposite(parent, _function);
  }
  
  @Override
  protected void setFocus() {
    this.nameText.setFocus();
  }
  
  /**
   * Hook for extra rows in the page grid. The default adds nothing, and the return value is not
   * used here.
   */
  public Object createPageContols(final Composite parent) {
    return null;
  }
  
  /**
   * Column count of the page grid. Subclasses that change it also change the span of the location
   * row.
   */
  public int getGridLayoutNumCol() {
    return 2;
  }
  
  /**
   * Lets the user browse for a location. The consumer is called only when the dialog returns 0 and
   * has a selected path, so cancelling leaves the location unchanged.
   */
  protected void selectLocation(final Procedures.Procedure1<? super String> consumer) {
    Shell _shell = this.getShell();
    final BrowseWorkspaceDialog dlg = new BrowseWorkspaceDialog(_shell);
    dlg.setCoderResourcesOnly(false);
    dlg.setPackageCreationEnabled(false);
    dlg.setNavigatorId("io.toro.coder.database.ui.navigator.DatabaseNavigator");
    dlg.addFilter(new ViewerFilter() {
      @Override
      public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
        // Only resources are shown: instance projects, queries folders, and folders inside queries
        // folders. Files inside queries folders are hidden.
        if ((element instanceof IResource)) {
          if ((!CoderResourceUtil.isQueriesFolder(((IResource) element)))) {
            return ((CoderResourceUtil.isQueriesFolderChild(((IResource) element)) && (element instanceof IFolder))
                || CoderResourceUtil.isIntegrateInstanceProject(((IResource) element)));
          } else {
            return true;
          }
        }
        return false;
      }
    });
    int _open = dlg.open();
    boolean _equals = (_open == 0);
    if (_equals) {
      boolean _isPresent = dlg.getSelectedResourcePath().isPresent();
      if (_isPresent) {
        consumer.apply(dlg.getSelectedResourcePath().get());
      }
    }
  }
  
  /**
   * Checks the full target path. For example, "/demo/core/queries" plus "orders" with extension
   * "sql" gives "/demo/core/queries/orders.sql". An existing file there is an error.
   */
  protected IStatus validateFileName(final String location, final String file) {
    IStatus _xblockexpression = null;
    {
      IPath _addFileExtension = new Path(location).append(file).addFileExtension(this.getFileExtension());
      final IPath fullPath = _addFileExtension;
      final Function<IFile, IStatus> _function = (IFile it) -> {
        return ValidationStatus.error(DatabaseMessages.duplicateQueryName());
      };
      _xblockexpression = CoderResourceUtil.findFile(fullPath).map(_function).orElse(ValidationStatus.ok());
    }
    return _xblockexpression;
  }
  
  public abstract String getFileExtension();
  
  public abstract Database.Type getDatabaseType();
  
  public String getLocation() {
    return this.location.getValue();
  }
  
  public String getFileName() {
    return this.fileName.getValue();
  }
  
  public String getConnection() {
    return this.connection.getValue();
  }
}
