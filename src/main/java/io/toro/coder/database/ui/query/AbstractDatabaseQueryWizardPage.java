/*
 * Builds a wizard page that collects a queries-folder location, a file name and a database
 * connection for a new query file, and reports their validation through the wizard. createPage
 * lays out a grid with a location text and Browse button, a name text and a read-only connection
 * combo, and binds each control to an observable field that the public getters later read.
 * Connection choices are recomputed by a side effect that takes the project from the location's
 * first path segment. Subclasses supply the file extension and database type, and may add rows
 * through createPageContols and widen the grid through getGridLayoutNumCol.
 */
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
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public abstract class AbstractDatabaseQueryWizardPage extends AbstractCoderWizardPage {
  /**
   * Source of the connection names offered for a given project and database type.
   */
  @Inject
  @Extension
  private DatabaseQueryConnectionProvider connectionProvider;
  
  /**
   * Input of the connection combo; its contents are replaced, not reassigned, each time the
   * connection list is recomputed.
   */
  private final IObservableList<String> availableConnections = new WritableList<String>();
  
  /**
   * Starts as "query" unless the four-argument constructor supplies another name.
   */
  private final IObservableValue<String> fileName = new WritableValue<String>("query", String.class);
  
  private final IObservableValue<String> location = new WritableValue<String>();
  
  private final IObservableValue<String> connection = new WritableValue<String>();
  
  @Extension
  private final DataBindingContext bindingContext = new DataBindingContext();
  
  /**
   * Preferred pick when no connection is selected yet and the recomputed list contains this name.
   */
  private final String defaultConnection;
  
  /**
   * Set while createPage builds the name field; stays null until then.
   */
  private Text nameText;
  
  /**
   * The connection observable starts at the default, so a non-null default becomes the initial
   * selection even before the list is loaded.
   */
  protected AbstractDatabaseQueryWizardPage(final String defaultConnection, final String title, final String description) {
    super("query", title, description);
    this.connection.setValue(defaultConnection);
    this.defaultConnection = defaultConnection;
  }
  
  /**
   * Same as the three-argument constructor, then replaces the initial "query" file name.
   */
  protected AbstractDatabaseQueryWizardPage(final String defaultConnection, final String fileName, final String title, final String description) {
    this(defaultConnection, title, description);
    this.fileName.setValue(fileName);
  }
  
  @Override
  protected Composite createPage(final Composite parent) {
    return Controls.newComposite(parent, (Composite composite) -> {
      Controls.fillGridLayout(composite, this.getGridLayoutNumCol());
      Controls.grabBoth(Controls.fillGridData(composite));
      Controls.newLabel(composite, "Location:");
      Controls.newComposite(composite, (Composite row) -> {
        Controls.fillGridLayout(row, 2);
        // The row spans every grid column except the label's, so with the default two columns it
        // spans one.
        Controls.hSpan(Controls.hGrab(Controls.fillHGridData(row)), this.getGridLayoutNumCol() - 1);
        Controls.newText(row, SWT.BORDER, (Text it) -> {
          Controls.hGrab(Controls.fillHGridData(it));
          // The location must be non-blank and must be a queries-folder path, or binding
          // validation reports an error.
          this.bindingContext.bind(it, this.location, bindingContext.getNotBlank(), (String newLocation) -> {
            if (!CoderResourceUtil.isQueriesFolderPath(new Path(newLocation))) {
              return ValidationStatus.error(DatabaseMessages.locationMustBeQueriesFolder());
            }
            return null;
          });
          // Without a selected queries folder, fall back to the instance's core/queries folder
          final Supplier<IPath> instanceQueriesFolder = () -> {
            // For an instance named demo this yields /demo/core/queries; with no instance the path
            // is empty and the location becomes an empty string.
            return this.getCoderWizard().getIntegrateInstance()
                .map((IntegrateInstance instance) -> new Path("/" + instance.getName()).append("core").append("queries"))
                .orElse(new Path(""));
          };
          // A selected folder wins only if it is a queries-folder path; any other selection falls
          // back to the instance's queries folder.
          this.location.setValue(this.getCoderWizard().getSelectedFolder().map(IFolder::getFullPath)
              .filter(CoderResourceUtil::isQueriesFolderPath).orElseGet(instanceQueriesFolder).toString());
        });
        Controls.newPushButton(row, "Browse", (Button it) -> {
          Controls.onSelection(it, (SelectionEvent event) -> {
            // The chosen path goes into the location observable, which updates the text and reruns
            // the connection listing.
            this.selectLocation((String selected) -> {
              this.location.setValue(selected);
            });
          });
        });
      });
      Controls.newLabel(composite, "Name:");
      Controls.newText(composite, SWT.BORDER, (Text it) -> {
        Controls.hGrab(Controls.fillHGridData(it));
        // Besides being non-blank, the name is checked against the current location so an existing
        // file of that name is rejected.
        this.bindingContext.bind(it, this.fileName, bindingContext.getNotBlank(),
            (String name) -> this.validateFileName(this.location.getValue(), name));
        // Focus starts on the name field, not on the location field above it (see setFocus).
        this.nameText = it;
      });
      Controls.newLabel(composite, "Connection:");
      Controls.newComboViewer(composite, SWT.READ_ONLY, (ComboViewer it) -> {
        Controls.hGrab(Controls.fillHGridData(it.getControl()));
        // Entries come from the observable list, so replacing its contents refreshes the combo;
        // the comparator orders them by label.
        it.setContentProvider(new ObservableListContentProvider<Object>());
        it.setComparator(new ViewerComparator());
        Controls.labelProvider(it, String.class, (ConfigurableLabelProvider<String> provider) -> {
          provider.setText((String text) -> text);
        });
        // Example: location /demo/core/queries gives project demo, whose connections are fetched,
        // sorted and swapped into the list. A non-null current selection is kept even if it is not
        // in the new list; otherwise the default is used if listed, else the first entry, which is
        // null for an empty list. A blank location or project clears the list and leaves the
        // selection as it was.
        final Runnable listConnections = () -> {
          if (!StringUtils.isBlank(this.location.getValue())) {
            final String project = new Path(this.location.getValue()).segment(0);
            if (!StringUtils.isBlank(project)) {
              String selected = this.connection.getValue();
              CollectionExtensions2.replace(this.availableConnections, IterableExtensions.sort(this.connectionProvider.getConnections(project, this.getDatabaseType())));
              if (selected == null) {
                if (this.availableConnections.contains(this.defaultConnection)) {
                  selected = this.defaultConnection;
                } else {
                  selected = IterableExtensions.head(this.availableConnections);
                }
              }
              this.connection.setValue(selected);
              return;
            }
          }
          this.availableConnections.clear();
        };
        // Runs the listing once now and again whenever an observable it read changes, such as the
        // location.
        ISideEffect.create(Controls.guard(it.getControl(), listConnections));
        // Set after the side effect's first run, so the combo opens with the list already filled.
        it.setInput(this.availableConnections);
        // The empty-list check comes first, so an empty list reports no connections rather than a
        // missing selection.
        this.bindingContext.bind(it, this.connection, (String selected) -> {
          if (this.availableConnections.isEmpty()) {
            return ValidationStatus.error(DatabaseMessages.noAvailableConnections());
          } else if (selected == null) {
            return ValidationStatus.error(DatabaseMessages.connectionMustBeSelected());
          }
          return null;
        });
      });
      // Subclass controls are added as further rows of the same grid, after the three standard
      // rows.
      this.createPageContols(composite);
      // Makes the binding context's validation status drive the page's message and completion
      // state.
      WizardPageSupport.create(this, this.bindingContext);
      // Validates the initial values at once, so a blank location or missing connection shows
      // before any edit.
      this.bindingContext.refreshValidationStatus();
    });
  }
  
  @Override
  protected void setFocus() {
    this.nameText.setFocus();
  }
  
  /**
   * Hook for extra controls; the default adds nothing and returns null.
   */
  public Object createPageContols(final Composite parent) {
    return null;
  }
  
  /**
   * Column count of the main grid; the location row spans all but one of these columns.
   */
  public int getGridLayoutNumCol() {
    return 2;
  }
  
  /**
   * Opens a workspace browser limited by the filter below and passes the chosen path to the
   * consumer only when the dialog ends with OK and a path is present.
   */
  protected void selectLocation(final Procedures.Procedure1<? super String> consumer) {
    final BrowseWorkspaceDialog dlg = new BrowseWorkspaceDialog(this.getShell());
    dlg.setCoderResourcesOnly(false);
    dlg.setPackageCreationEnabled(false);
    dlg.setNavigatorId("io.toro.coder.database.ui.navigator.DatabaseNavigator");
    // Shows only resources: a queries folder, a folder inside one, or an integrate instance
    // project, so the user can navigate down to queries folders.
    dlg.addFilter(new ViewerFilter() {
      @Override
      public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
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
    if (dlg.open() == Window.OK) {
      if (dlg.getSelectedResourcePath().isPresent()) {
        consumer.apply(dlg.getSelectedResourcePath().get());
      }
    }
  }
  
  /**
   * Example: location /demo/core/queries, name q1 and extension sql give
   * /demo/core/queries/q1.sql; an error is returned if that file exists, otherwise OK.
   */
  protected IStatus validateFileName(final String location, final String file) {
    final IPath fullPath = new Path(location).append(file).addFileExtension(this.getFileExtension());
    return CoderResourceUtil.findFile(fullPath).map((IFile existing) -> ValidationStatus.error(DatabaseMessages.duplicateQueryName()))
        .orElse(ValidationStatus.ok());
  }
  
  /**
   * Appended to the file name in the duplicate-name check.
   */
  public abstract String getFileExtension();
  
  /**
   * Used to filter the connections offered for the project.
   */
  public abstract Database.Type getDatabaseType();
  
  public String getLocation() {
    return this.location.getValue();
  }
  
  public String getFileName() {
    return this.fileName.getValue();
  }
  
  /**
   * Null when no connection was ever selected, for example when the list was empty.
   */
  public String getConnection() {
    return this.connection.getValue();
  }
}
