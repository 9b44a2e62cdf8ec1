/*
 * Backs an editor for a saved database query file. doInit accepts only a file with the subclass's
 * extension inside a queries folder, finds the integrate instance named after the project, and
 * parses the document into query, keeping a copy in inputQuery as the saved baseline.
 * doCreatePartControl builds a connection combo bound to the query, then a sash holding the
 * subclass's query controls and a shared result area, and finally loads the connection list. The
 * result area reads everything from the observable page value, and the paging actions call the
 * subclass's doQuery(page, pageSize). beforeSave writes the serialized query back into the
 * document, and connections reload on open, on Refresh and on the connection-changed event topic.
 */
package io.toro.coder.database.ui.query;

import com.google.common.base.Objects;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.database.ui.DatabaseMessages;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.help.provider.StaticContextProvider;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.control.Forms;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.databind.SettableComputedValue;
import io.toro.coder.ui.editor.AbstractCoderEditor;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;
import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.database.AbstractPaginatedDatabaseQueryResults;
import io.toro.martini.database.Database;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.help.IContextProvider;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.xtext.xbase.lib.Extension;
import org.osgi.service.event.Event;

/**
 * T is the query model, which must support copy() and equality for the checks below. P is one page
 * of R results, and the result header displays it.
 */
@SuppressWarnings("all")
public abstract class AbstractQueryEditor<T extends DatabaseQuery<T>, R, P extends AbstractPaginatedDatabaseQueryResults<R>> extends AbstractCoderEditor {
  /**
   * Page size used whenever a query starts fresh from page 0 in doQuery().
   */
  private final static int RESULT_PAGE_SIZE = 50;
  
  @Inject
  @Extension
  protected IntegrateInstanceManager integrateInstanceManager;
  
  @Inject
  @Extension
  protected DatabaseQueryConnectionProvider connectionProvider;
  
  @Inject
  protected DatabaseQuerySerializer serializer;
  
  /**
   * Resolved in doInit from the project name. Its name is the key for every connection lookup
   * below.
   */
  protected IntegrateInstance integrateInstance;
  
  protected IDocument document;
  
  /**
   * Live model that the widgets edit and bind to; beforeSave serializes it.
   */
  protected T query;
  
  /**
   * Snapshot of the last loaded or saved state, taken with copy() so that edits to query do not
   * change it.
   */
  protected T inputQuery;
  
  /**
   * Compared with query in doQuery() to decide whether to stay on the current page. It is not
   * assigned in this class, so while it stays null every doQuery() call restarts at page 0.
   */
  protected T lastQuery;
  
  protected final MutexSchedulingRule schedulingRule = new MutexSchedulingRule(this);
  
  @Extension
  protected final DataBindingContext bindingContext = new DataBindingContext();
  
  /**
   * Input of the connection combo. refreshConnections replaces its contents in place so the viewer
   * sees the change.
   */
  protected final IObservableList<String> connections = new WritableList();
  
  /**
   * Current result page, or null before any results. Labels, tooltips and toolbar enablement are
   * computed from it, so setting it refreshes the whole header.
   */
  protected final IObservableValue<P> page = new WritableValue();
  
  public abstract String getFileExtension();
  
  public abstract Class<T> getQueryClass();
  
  public abstract Database.Type getDatabaseType();
  
  public abstract String getResultLabel();
  
  protected abstract String getHelpContextId();
  
  @Override
  public void doInit(final IEditorSite site, final IEditorInput input) throws PartInitException {
    final IFile file = ResourceUtil.getFile(input);
    if (Objects.equal(file.getFileExtension(), this.getFileExtension())) {
      if (CoderResourceUtil.isQueriesFolderChild(file)) {
        this.integrateInstance = this.integrateInstanceManager.getIntegrateInstanceStore().getInstanceByName(file.getProject().getName()).get();
        try {
          this.document = this.editorSupport.createDocument(input);
        } catch (final CoreException e) {
          // Wraps the failure so the workbench reports an editor init error that carries the
          // original status.
          throw new PartInitException(e.getStatus());
        }
        this.query = this.serializer.deserialize(this.document.get(), this.getQueryClass());
        this.inputQuery = this.query.copy();
        if (this.inputQuery.getConnection() != null) {
          final String connectionName = this.inputQuery.getConnection();
          this.connections.add(connectionName);
        }
        return;
      }
    }
    throw new PartInitException("Input must be a ." + this.getFileExtension() + " file");
  }
  
  public IDocument getDocument() {
    return this.document;
  }
  
  @Override
  protected void beforeSave(final IProgressMonitor monitor) {
    // Pushes in-memory edits into the document just before it is saved, then makes the saved state
    // the new baseline.
    final String content = this.serializer.serialize(this.query);
    this.document.set(content);
    this.inputQuery = this.query.copy();
  }
  
  @Override
  protected Control doCreatePartControl(final Composite parent) {
    final Composite control = Controls.newComposite(parent, 
      (Composite composite) -> {
        Controls.defaultGridLayout(composite, 1);
        Controls.newComposite(composite, (Composite row) -> {
          Controls.hGrab(Controls.fillHGridData(row));
          Controls.fillGridLayout(row, 4);
          Controls.newLabel(row, "Connection:");
          Controls.newComboViewer(row, SWT.READ_ONLY, (ComboViewer combo) -> {
            combo.setContentProvider(new ObservableListContentProvider<Object>());
            Controls.labelProvider(combo, String.class, (ConfigurableLabelProvider<String> provider) -> {
              provider.setText((String input) -> input == null ? "<none>" : input);
            });
            combo.setInput(this.connections);
            // The validator marks the connection as an error unless the provider lists it for this
            // instance and database type. Returning null counts as valid. A stored connection that
            // is no longer available still appears in the combo but shows this error.
            this.bindingContext.bind(combo, this.query.connection(), (String connection) -> {
              final boolean contains = this.connectionProvider.getConnections(
                this.integrateInstance.getName(), 
                this.getDatabaseType()).contains(connection);
              if (!contains) {
                return ValidationStatus.error(DatabaseMessages.invalidDatabaseConnection());
              }
              return null;
            });
          });
          Controls.newComposite(row, (Composite toolBarArea) -> {
            final GridData data = Controls.hGrab(Controls.fillHGridData(toolBarArea));
            // A zero height hint lets the subclass toolbar area take horizontal space without
            // setting the row's height.
            data.heightHint = 0;
            this.createToolBar(toolBarArea);
          });
          Controls.rightCenter(
            Controls.fillHGridData(
              Forms.newToolBar(row, (ToolBarManager manager) -> {
                Forms.newPushAction(manager, "Refresh", (ActionUtil.ActionBuilder action) -> {
                  action.setImage(CoderUIPlugin.getImageDescriptor("refresh"));
                  action.onRun(() -> this.refreshConnections());
                });
                // Adds the run-query command with no extra parameters; the command's handler does
                // the execution.
                Forms.newPushCommand(manager, "io.toro.coder.database.ui.commands.RunQuery", 
                  (CommandContributionItemParameter parameter) -> {
                  });
              })));
        });
        Controls.newLabel(composite, "", SWT.SEPARATOR | SWT.HORIZONTAL, (Label separator) -> {
          Controls.hGrab(Controls.fillHGridData(separator));
        });
        Controls.newVSash(composite, (SashForm sash) -> {
          Controls.grabBoth(Controls.fillGridData(sash));
          this.createQueryControls(sash);
          this.createResultControls(sash);
          // Gives the query pane 30% of the height and the results 70%.
          sash.setWeights(new int[] { 300, 700 });
        });
      });
    // Runs after all widgets exist, so the combo is filled from the provider as soon as the editor
    // opens.
    this.refreshConnections();
    return control;
  }
  
  /**
   * Subclasses return false to leave out the jump-to-last button.
   */
  protected boolean showResultLast() {
    return true;
  }
  
  /**
   * Subclasses return false to leave out the jump-to-first button.
   */
  protected boolean showResultFirst() {
    return true;
  }
  
  protected void refreshConnections() {
    final String connection = this.query.getConnection();
    // If the provider returns [a, b] and the query uses c, the list becomes [a, b, c], so the
    // unavailable choice stays visible. The list is copied before adding so the provider's list is
    // not modified.
    List<String> connections = this.connectionProvider.getConnections(
      this.integrateInstance.getName(), 
      this.getDatabaseType());
    if (!connections.contains(connection) && connection != null) {
      connections = new ArrayList<String>(connections);
      connections.add(connection);
    }
    CollectionExtensions2.replace(this.connections, connections);
    // Sets the query's connection again after the list is replaced, so the bound combo selection
    // follows the query even if the replacement disturbed it.
    this.query.setConnection(connection);
  }
  
  /**
   * Hook for a subclass toolbar in the connection row. The default adds nothing.
   */
  protected Object createToolBar(final Composite parent) {
    return null;
  }
  
  /**
   * Hook that fills the upper sash pane with the query editing controls. The default adds nothing.
   */
  protected Object createQueryControls(final Composite parent) {
    return null;
  }
  
  protected Composite createResultControls(final Composite parent) {
    return Controls.newComposite(parent, 
      (Composite composite) -> {
        Controls.fillGridLayout(composite);
        Controls.newComposite(composite, (Composite header) -> {
          Controls.hGrab(Controls.fillHGridData(header));
          // The five header columns hold the Results label, the timing label, the range label, the
          // navigation toolbar and the optional result toolbar.
          Controls.fillGridLayout(header, 5);
          Controls.hGrab(
            Controls.fillHGridData(
              Controls.newLabel(header, "Results:")));
          Controls.newLabel(header, "", (Label label) -> {
            Controls.rightCenter(Controls.defaultGridData(label));
            this.bindingContext.bind(label, SettableComputedValue.create(() -> {
              if (this.page.getValue() == null) {
                return "";
              }
              return "Execution Time: " + StringUtil.formatMillis(this.page.getValue().responseTime());
            }));
            this.bindingContext.bindTooltip(label, SettableComputedValue.create(() -> {
              if (this.page.getValue() == null) {
                return "";
              }
              return "Execution Time: " + StringUtil.formatMillis(this.page.getValue().responseTime()) + System.lineSeparator()
                + "Skip Time: " + StringUtil.formatMillis(this.page.getValue().skipTime()) + System.lineSeparator()
                + "Parse Time: " + StringUtil.formatMillis(this.page.getValue().parseTime()) + System.lineSeparator();
            }));
          });
          Controls.newLabel(header, "", (Label label) -> {
            Controls.rightCenter(Controls.defaultGridData(label));
            this.bindingContext.bind(label, SettableComputedValue.create(() -> {
              if (this.page.getValue() == null) {
                return "";
              }
              // The range is one-based. For example, offset 100 with 50 items and 1234 total gives
              // "101 - 150 of 1,234". When the item count equals the total, all results fit on
              // this page and the total is left off.
              final int offset = (this.page.getValue().toPageable().getOffset() + 1);
              if (this.page.getValue().items().size() != this.page.getValue().totalResults()) {
                return this.getResultLabel() + " " + offset + " - " + (offset + this.page.getValue().items().size() - 1)
                  + " of " + NumberFormat.getInstance().format(this.page.getValue().totalResults());
              } else {
                return this.getResultLabel() + " " + offset + " - " + (offset + this.page.getValue().items().size() - 1);
              }
            }));
          });
          Controls.newFlatToolBar(header, (ToolBar toolBar) -> {
            CoderStyleUtil.styleFlatButton(toolBar);
            Controls.rightCenter(
              Controls.defaultGridData(toolBar));
            if (this.showResultFirst()) {
              Controls.newPushToolItem(toolBar, (ToolItem item) -> {
                item.setImage(CoderUIPlugin.getImage("move_left_first"));
                Controls.onSelection(item, (SelectionEvent event) -> {
                  this.doPrevQuery(true);
                });
                // Enabled only when a page is shown and it is not page 0.
                ISideEffect.create(() -> item.setEnabled(this.page.getValue() != null && this.page.getValue().page() != 0));
              });
            }
            Controls.newPushToolItem(toolBar, (ToolItem item) -> {
              item.setImage(CoderUIPlugin.getImage("move_left"));
              Controls.onSelection(item, (SelectionEvent event) -> {
                this.doPrevQuery(false);
              });
              ISideEffect.create(() -> item.setEnabled(this.page.getValue() != null && this.page.getValue().page() != 0));
            });
            Controls.newPushToolItem(toolBar, (ToolItem item) -> {
              item.setImage(CoderUIPlugin.getImage("move_right"));
              Controls.onSelection(item, (SelectionEvent event) -> {
                this.doNextQuery(false);
              });
              // Enabled only below the last page. For example, with 3 pages it is enabled on pages
              // 0 and 1.
              ISideEffect.create(() -> item.setEnabled(this.page.getValue() != null
                && this.page.getValue().page() < this.page.getValue().totalPages() - 1));
            });
            if (this.showResultLast()) {
              Controls.newPushToolItem(toolBar, (ToolItem item) -> {
                item.setImage(CoderUIPlugin.getImage("move_right_last"));
                Controls.onSelection(item, (SelectionEvent event) -> {
                  this.doNextQuery(true);
                });
                ISideEffect.create(() -> item.setEnabled(this.page.getValue() != null
                  && this.page.getValue().page() < this.page.getValue().totalPages() - 1));
              });
            }
            // Navigation stays hidden until the first results arrive.
            ISideEffect.create(() -> toolBar.setVisible(this.page.getValue() != null));
          });
          Controls.newComposite(header, (Composite resultToolBar) -> {
            Controls.hGrab(Controls.fillHGridData(resultToolBar));
            this.createResultToolBar(resultToolBar);
            Controls.defaultGridData(resultToolBar);
            // Exclude the result tool bar area from the layout when nothing was contributed
            GridUtil.setExcluded(resultToolBar, resultToolBar.getChildren().length == 0);
          });
        });
        Controls.newComposite(composite, (Composite viewer) -> {
          this.createResultViewer(viewer);
          Controls.grabBoth(Controls.fillGridData(viewer));
        });
      });
  }
  
  /**
   * Expects page to be non-null, which the button enablement ensures. Validation is refreshed
   * first so binding errors such as an unknown connection show up. The query reruns with the
   * current page's limit, so the page size does not change.
   */
  protected void doPrevQuery(final boolean first) {
    this.bindingContext.refreshValidationStatus();
    if (this.page.getValue().page() != 0) {
      final int prevPage = first ? 0 : this.page.getValue().toPageable().previousOrFirst().getPageNumber();
      this.doQuery(prevPage, this.page.getValue().limit());
    }
  }
  
  /**
   * "Last" jumps to totalPages - 1; with 3 pages that is page 2. Otherwise next() moves forward
   * one page, keeping the current limit.
   */
  protected void doNextQuery(final boolean last) {
    this.bindingContext.refreshValidationStatus();
    if (this.page.getValue().page() != this.page.getValue().totalPages()) {
      final int nextPage = last ? this.page.getValue().totalPages() - 1 : this.page.getValue().toPageable().next().getPageNumber();
      this.doQuery(nextPage, this.page.getValue().limit());
    }
  }
  
  /**
   * Subclasses run the query for the zero-based page and are expected to publish the outcome
   * through the page value.
   */
  protected abstract void doQuery(final int page, final int pageSize);
  
  /**
   * If results exist and query still equals lastQuery, this reruns the same page and size.
   * Otherwise it starts at page 0 with RESULT_PAGE_SIZE.
   */
  void doQuery() {
    this.bindingContext.refreshValidationStatus();
    if (this.page.getValue() != null && Objects.equal(this.lastQuery, this.query)) {
      this.doQuery(this.page.getValue().page(), this.page.getValue().limit());
    } else {
      this.doQuery(0, AbstractQueryEditor.RESULT_PAGE_SIZE);
    }
  }
  
  protected void createResultViewer(final Composite parent) {
  }
  
  protected void createResultToolBar(final Composite parent) {
  }
  
  /**
   * A move only rebinds the input, document and title. A content change reparses the document and
   * passes the result to the hook. The baseline is copied from query after the hook runs, so the
   * hook decides whether newQuery's content reaches query. The editor is then marked clean.
   */
  protected final void handleEditorInputChanged(final IEditorInput input, final IDocument document, final boolean moved) {
    this.setInput(input);
    this.document = document;
    this.setPartName(input.getName());
    if (!moved) {
      final T newQuery = this.serializer.deserialize(document.get(), this.getQueryClass());
      this.handleInputQueryChanged(newQuery);
      this.inputQuery = this.query.copy();
      this.setDirty(false);
    }
  }
  
  @Override
  public <T> T getAdapter(final Class<T> adapter) {
    if (adapter == IContextProvider.class && StringUtils.isNotBlank(this.getHelpContextId())) {
      return adapter.cast(new StaticContextProvider(this.getHelpContextId()));
    }
    return super.getAdapter(adapter);
  }
  
  /**
   * No-op by default. Subclasses apply the reparsed query here.
   */
  protected void handleInputQueryChanged(final T newQuery) {
  }
  
  /**
   * Injected as a UI event listener, so it runs on the UI thread whenever the connection-changed
   * topic is posted.
   */
  @Inject
  @Optional
  private void handleEvent(@UIEventTopic("coder/query/connections/changed") final Event event) {
    this.refreshConnections();
  }
}
