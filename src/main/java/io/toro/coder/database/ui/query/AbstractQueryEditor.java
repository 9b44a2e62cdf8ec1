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
import java.util.function.Function;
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
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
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
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.osgi.service.event.Event;

/**
 * Base editor for database query files. T is the query model, R is one result item and P is one
 * page of results.
 */
@SuppressWarnings("all")
public abstract class AbstractQueryEditor<T extends DatabaseQuery<T>, R, P extends AbstractPaginatedDatabaseQueryResults<R>> extends AbstractCoderEditor {
  /**
   * Page size for a fresh run. A rerun of an unchanged query reuses the size of the current page
   * instead.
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
  
  protected IntegrateInstance integrateInstance;
  
  protected IDocument document;
  
  protected T query;
  
  protected T inputQuery;
  
  /**
   * Compared with query in doQuery(): only while they are equal does a rerun stay on the current
   * page.
   */
  protected T lastQuery;
  
  protected final MutexSchedulingRule schedulingRule = new MutexSchedulingRule(this);
  
  @Extension
  protected final DataBindingContext bindingContext = new DataBindingContext();
  
  /**
   * Backs the connection combo. It may hold a name the provider does not offer, so the saved value
   * can still be shown.
   */
  protected final IObservableList<String> connections = new WritableList();
  
  /**
   * Null until a result arrives. While it is null the result labels are blank and the paging
   * toolbar is hidden.
   */
  protected final IObservableValue<P> page = new WritableValue();
  
  public abstract String getFileExtension();
  
  public abstract Class<T> getQueryClass();
  
  public abstract Database.Type getDatabaseType();
  
  public abstract String getResultLabel();
  
  protected abstract String getHelpContextId();
  
  /**
   * Accepts only files with this editor's extension that lie under a queries folder; every other
   * input falls through to the PartInitException below. The integrate instance is looked up by the
   * name of the file's project.
   */
  @Override
  public void doInit(final IEditorSite site, final IEditorInput input) throws PartInitException {
    final IFile file = ResourceUtil.getFile(input);
    String _fileExtension = file.getFileExtension();
    String _fileExtension_1 = this.getFileExtension();
    boolean _equals = Objects.equal(_fileExtension, _fileExtension_1);
    if (_equals) {
      boolean _isQueriesFolderChild = CoderResourceUtil.isQueriesFolderChild(file);
      if (_isQueriesFolderChild) {
        this.integrateInstance = (IntegrateInstance) this.integrateInstanceManager.getIntegrateInstanceStore().getInstanceByName(file.getProject().getName()).get();
        try {
          this.document = this.editorSupport.createDocument(input);
        } catch (final Throwable _t) {
          // A CoreException is rewrapped as a PartInitException with the same status. Any other
          // throwable is rethrown unchanged.
          if (_t instanceof CoreException) {
            final CoreException e = (CoreException)_t;
            IStatus _status = e.getStatus();
            throw new PartInitException(_status);
          } else {
            throw Exceptions.sneakyThrow(_t);
          }
        }
        Class<T> _queryClass = this.getQueryClass();
        // The query model is rebuilt from the document text, so the document has to exist before
        // this runs. A failure here aborts initialisation.
        T _deserialize = this.serializer.<T>deserialize(this.document.get(), _queryClass);
        this.query = _deserialize;
        // inputQuery is a separate copy of the loaded state, so later edits made through the
        // bindings on query leave it unchanged.
        T _copy = this.query.copy();
        this.inputQuery = _copy;
        String _connection = this.inputQuery.getConnection();
        boolean _tripleNotEquals = (_connection != null);
        // A null connection is left out, so the combo starts empty until refreshConnections fills
        // it.
        if (_tripleNotEquals) {
          final String connectionName = this.inputQuery.getConnection();
          this.connections.add(connectionName);
        }
        return;
      }
    }
    StringConcatenation _builder = new StringConcatenation();
    _builder.append("Input must be a .");
    String _fileExtension_2 = this.getFileExtension();
    _builder.append(_fileExtension_2);
    _builder.append(" file");
    throw new PartInitException(_builder.toString());
  }
  
  public IDocument getDocument() {
    return this.document;
  }
  
  /**
   * The model is written into the document before the save, and inputQuery is then reset to a copy
   * of what was saved.
   */
  @Override
  protected void beforeSave(final IProgressMonitor monitor) {
    final String content = this.serializer.serialize(this.query);
    this.document.set(content);
    T _copy = this.query.copy();
    this.inputQuery = _copy;
  }
  
  @Override
  protected Control doCreatePartControl(final Composite parent) {
    Composite _xblockexpression = null;
    {
      final Composite control = Controls.newComposite(parent, 
        ((Procedures.Procedure1<Composite>) (Composite it) -> {
          Controls.<Composite>defaultGridLayout(it, 1);
          Controls.newComposite(it, 
            ((Procedures.Procedure1<Composite>) (Composite it_1) -> {
              Controls.hGrab(Controls.<Composite>fillHGridData(it_1));
              Controls.<Composite>fillGridLayout(it_1, 4);
              Controls.newLabel(it_1, "Connection:");
              Controls.newComboViewer(it_1, SWT.READ_ONLY, 
                ((Procedures.Procedure1<ComboViewer>) (ComboViewer it_2) -> {
                  it_2.setContentProvider(new ObservableListContentProvider<Object>());
                  Controls.<String>labelProvider(it_2, String.class, 
                    ((Procedures.Procedure1<ConfigurableLabelProvider<String>>) (ConfigurableLabelProvider<String> it_3) -> {
                      it_3.setText(
                        ((Functions.Function1<String, String>) (String input) -> {
                          String _xblockexpression_1 = null;
                          if ((input == null)) {
                            _xblockexpression_1 = "<none>";
                          } else {
                            _xblockexpression_1 = input;
                          }
                          return _xblockexpression_1;
                        }));
                    }));
                  it_2.setInput(this.connections);
                  // Returns null when the connection is among those the provider lists for this
                  // instance and database type. Otherwise it returns an error status.
                  final Function<String, IStatus> _function = (String connection) -> {
                    IStatus _xblockexpression_1 = null;
                    {
                      final boolean contains = this.connectionProvider.getConnections(
                        this.integrateInstance.getName(), 
                        this.getDatabaseType()).contains(connection);
                      boolean _not = (!contains);
                      if (_not) {
                        return ValidationStatus.error(DatabaseMessages.invalidDatabaseConnection());
                      }
                    }
                    return _xblockexpression_1;
                  };
                  this.bindingContext.bind(it_2, this.query.connection(), _function);
                }));
              Controls.newComposite(it_1, 
                ((Procedures.Procedure1<Composite>) (Composite it_2) -> {
                  final GridData data = Controls.hGrab(Controls.<Composite>fillHGridData(it_2));
                  // A height hint of 0 stops the subclass toolbar area from setting the height of
                  // this row.
                  data.heightHint = 0;
                  this.createToolBar(it_2);
                }));
              Controls.rightCenter(
                Controls.fillHGridData(
                  Forms.newToolBar(it_1, 
                    ((Procedures.Procedure1<ToolBarManager>) (ToolBarManager manager) -> {
                      Forms.newPushAction(manager, "Refresh", 
                        ((Procedures.Procedure1<ActionUtil.ActionBuilder>) (ActionUtil.ActionBuilder action) -> {
                          action.setImage(CoderUIPlugin.getImageDescriptor("refresh"));
                          action.onRun(() -> this.refreshConnections());
                        }));
                      Forms.newPushCommand(manager, "io.toro.coder.database.ui.commands.RunQuery", 
                        ((Procedures.Procedure1<CommandContributionItemParameter>) (CommandContributionItemParameter parameter) -> {
                        }));
                    }))));
            }));
          Controls.newLabel(it, "", SWT.SEPARATOR | SWT.HORIZONTAL, 
            ((Procedures.Procedure1<Label>) (Label it_1) -> {
              Controls.hGrab(Controls.<Label>fillHGridData(it_1));
            }));
          Controls.newVSash(it, 
            ((Procedures.Procedure1<SashForm>) (SashForm it_1) -> {
              Controls.grabBoth(Controls.<SashForm>fillGridData(it_1));
              this.createQueryControls(it_1);
              this.createResultControls(it_1);
              // Splits the sash into 30% for the query area and 70% for the results.
              it_1.setWeights(new int[] { 300, 700 });
            }));
        }));
      // Runs after the combo has been created and bound, so the list and the selected value are
      // filled in.
      this.refreshConnections();
      _xblockexpression = control;
    }
    return _xblockexpression;
  }
  
  /**
   * Subclasses return false to leave out the "last page" button.
   */
  protected boolean showResultLast() {
    return true;
  }
  
  /**
   * Subclasses return false to leave out the "first page" button.
   */
  protected boolean showResultFirst() {
    return true;
  }
  
  /**
   * Rebuilds the combo list from the provider. The connection currently chosen stays listed even
   * when the provider no longer offers it; the validator then flags it as an error rather than
   * letting it disappear silently.
   */
  protected void refreshConnections() {
    final String connection = this.query.getConnection();
    List<String> _connections = this.connectionProvider.getConnections(
      this.integrateInstance.getName(), 
      this.getDatabaseType());
    List<String> connections = _connections;
    if (((!connections.contains(connection)) && (connection != null))) {
      // The extra entry goes into a copy, so the provider's returned list is never modified.
      ArrayList<String> _arrayList = new ArrayList<String>(connections);
      connections = _arrayList;
      connections.add(connection);
    }
    CollectionExtensions2.<String>replace(this.connections, connections);
    // Writes the captured value back, so the query keeps the same connection after the combo's
    // list has been replaced.
    this.query.setConnection(connection);
  }
  
  /**
   * Hook for subclasses to add controls beside the connection combo. The return value is ignored.
   */
  protected Object createToolBar(final Composite parent) {
    return null;
  }
  
  /**
   * Hook for the upper pane of the sash. The return value is ignored.
   */
  protected Object createQueryControls(final Composite parent) {
    return null;
  }
  
  protected Composite createResultControls(final Composite parent) {
    return Controls.newComposite(parent, 
      ((Procedures.Procedure1<Composite>) (Composite it) -> {
        Controls.<Composite>fillGridLayout(it);
        Controls.newComposite(it, 
          ((Procedures.Procedure1<Composite>) (Composite it_1) -> {
            Controls.hGrab(Controls.<Composite>fillHGridData(it_1));
            Controls.<Composite>fillGridLayout(it_1, 5);
            Controls.hGrab(
              Controls.<Label>fillHGridData(
                Controls.newLabel(it_1, "Results:")));
            Controls.newLabel(it_1, "", 
              ((Procedures.Procedure1<Label>) (Label it_2) -> {
                Controls.rightCenter(Controls.<Label>defaultGridData(it_2));
                final Supplier<String> _function = () -> {
                  String _xifexpression = null;
                  P _value = this.page.getValue();
                  boolean _tripleEquals = (_value == null);
                  if (_tripleEquals) {
                    return "";
                  }
                  StringConcatenation _builder = new StringConcatenation();
                  _builder.append("Execution Time: ");
                  String _formatMillis = StringUtil.formatMillis(this.page.getValue().responseTime());
                  _builder.append(_formatMillis);
                  _xifexpression = _builder.toString();
                  return _xifexpression;
                };
                this.bindingContext.<String>bind(it_2, SettableComputedValue.<String>create(_function));
                final Supplier<String> _function_1 = () -> {
                  String _xifexpression = null;
                  P _value = this.page.getValue();
                  boolean _tripleEquals = (_value == null);
                  if (_tripleEquals) {
                    return "";
                  }
                  StringConcatenation _builder = new StringConcatenation();
                  _builder.append("Execution Time: ");
                  String _formatMillis = StringUtil.formatMillis(this.page.getValue().responseTime());
                  _builder.append(_formatMillis);
                  _builder.newLineIfNotEmpty();
                  _builder.append("Skip Time: ");
                  String _formatMillis_1 = StringUtil.formatMillis(this.page.getValue().skipTime());
                  _builder.append(_formatMillis_1);
                  _builder.newLineIfNotEmpty();
                  _builder.append("Parse Time: ");
                  String _formatMillis_2 = StringUtil.formatMillis(this.page.getValue().parseTime());
                  _builder.append(_formatMillis_2);
                  _builder.newLineIfNotEmpty();
                  _xifexpression = _builder.toString();
                  return _xifexpression;
                };
                this.bindingContext.<String>bindTooltip(it_2, SettableComputedValue.<String>create(_function_1));
              }));
            Controls.newLabel(it_1, "", 
              ((Procedures.Procedure1<Label>) (Label it_2) -> {
                Controls.rightCenter(Controls.<Label>defaultGridData(it_2));
                final Supplier<String> _function = () -> {
                  String _xifexpression = null;
                  P _value = this.page.getValue();
                  boolean _tripleEquals = (_value == null);
                  if (_tripleEquals) {
                    return "";
                  }
                  // The page offset is zero-based, so 1 is added for display. Example: offset 50,
                  // 50 items, 123 total gives "<label> 51 - 100 of 123".
                  final int offset = (this.page.getValue().toPageable().getOffset() + 1);
                  String _xifexpression_1 = null;
                  int _size = this.page.getValue().items().size();
                  long _totalResults = this.page.getValue().totalResults();
                  // The "of total" suffix appears only when the page holds fewer items than the
                  // whole result. For example, 12 items out of 12 shows just "<label> 1 - 12".
                  boolean _notEquals = (_size != _totalResults);
                  if (_notEquals) {
                    StringConcatenation _builder = new StringConcatenation();
                    String _resultLabel = this.getResultLabel();
                    _builder.append(_resultLabel);
                    _builder.append(" ");
                    _builder.append(offset);
                    _builder.append(" - ");
                    _builder.append((offset + this.page.getValue().items().size() - 1));
                    _builder.append(" of ");
                    // The total is formatted with the default locale's grouping. In an English
                    // locale, 1234 becomes "1,234".
                    NumberFormat _instance = NumberFormat.getInstance();
                    String _format = _instance.format(this.page.getValue().totalResults());
                    _builder.append(_format);
                    _xifexpression_1 = _builder.toString();
                  } else {
                    StringConcatenation _builder_1 = new StringConcatenation();
                    String _resultLabel_1 = this.getResultLabel();
                    _builder_1.append(_resultLabel_1);
                    _builder_1.append(" ");
                    _builder_1.append(offset);
                    _builder_1.append(" - ");
                    _builder_1.append((offset + 
                      this.page.getValue().items().size() - 1));
                    _xifexpression_1 = _builder_1.toString();
                  }
                  _xifexpression = _xifexpression_1;
                  return _xifexpression;
                };
                this.bindingContext.<String>bind(it_2, 
                  SettableComputedValue.<String>create(_function));
              }));
            Controls.newFlatToolBar(it_1, 
              ((Procedures.Procedure1<ToolBar>) (ToolBar it_2) -> {
                CoderStyleUtil.styleFlatButton(it_2);
                Controls.rightCenter(
                  Controls.<ToolBar>defaultGridData(it_2));
                boolean _showResultFirst = this.showResultFirst();
                if (_showResultFirst) {
                  Controls.<ToolItem>newPushToolItem(it_2, 
                    ((Procedures.Procedure1<ToolItem>) (ToolItem it_3) -> {
                      it_3.setImage(CoderUIPlugin.getImage("move_left_first"));
                      Controls.<ToolItem>onSelection(it_3, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_4) -> {
                        this.doPrevQuery(true);
                      }));
                      // This side effect reads page, so it runs again whenever page changes. The
                      // button is enabled only when a result exists and its page is not 0.
                      final Runnable _function = () -> {
                        boolean _xifexpression_2 = false;
                        P _value = this.page.getValue();
                        boolean _tripleEquals = (_value == null);
                        if (_tripleEquals) {
                          _xifexpression_2 = false;
                        } else {
                          int _page = this.page.getValue().page();
                          boolean _tripleNotEquals = (_page != 0);
                          _xifexpression_2 = _tripleNotEquals;
                        }
                        it_3.setEnabled(_xifexpression_2);
                      };
                      ISideEffect.create(_function);
                    }));
                }
                Controls.<ToolItem>newPushToolItem(it_2, 
                  ((Procedures.Procedure1<ToolItem>) (ToolItem it_3) -> {
                    it_3.setImage(CoderUIPlugin.getImage("move_left"));
                    Controls.<ToolItem>onSelection(it_3, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_4) -> {
                      this.doPrevQuery(false);
                    }));
                    final Runnable _function = () -> {
                      boolean _xifexpression_2 = false;
                      P _value = this.page.getValue();
                      boolean _tripleEquals = (_value == null);
                      if (_tripleEquals) {
                        _xifexpression_2 = false;
                      } else {
                        int _page = this.page.getValue().page();
                        boolean _tripleNotEquals = (_page != 0);
                        _xifexpression_2 = _tripleNotEquals;
                      }
                      it_3.setEnabled(_xifexpression_2);
                    };
                    ISideEffect.create(_function);
                  }));
                Controls.<ToolItem>newPushToolItem(it_2, 
                  ((Procedures.Procedure1<ToolItem>) (ToolItem it_3) -> {
                    it_3.setImage(CoderUIPlugin.getImage("move_right"));
                    Controls.<ToolItem>onSelection(it_3, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_4) -> {
                      this.doNextQuery(false);
                    }));
                    final Runnable _function = () -> {
                      boolean _xifexpression_2 = false;
                      P _value = this.page.getValue();
                      boolean _tripleEquals = (_value == null);
                      if (_tripleEquals) {
                        _xifexpression_2 = false;
                      } else {
                        // Forward buttons are enabled only before the last zero-based page. With 3
                        // pages, pages 0 and 1 enable them and page 2 does not. With 0 pages the
                        // bound is -1, so they stay disabled.
                        int _page = this.page.getValue().page();
                        int _totalPages = this.page.getValue().totalPages();
                        int _minus = (_totalPages - 1);
                        boolean _lessThan = (_page < _minus);
                        _xifexpression_2 = _lessThan;
                      }
                      it_3.setEnabled(_xifexpression_2);
                    };
                    ISideEffect.create(_function);
                  }));
                boolean _showResultLast = this.showResultLast();
                if (_showResultLast) {
                  Controls.<ToolItem>newPushToolItem(it_2, 
                    ((Procedures.Procedure1<ToolItem>) (ToolItem it_3) -> {
                      it_3.setImage(CoderUIPlugin.getImage("move_right_last"));
                      Controls.<ToolItem>onSelection(it_3, ((Procedures.Procedure1<SelectionEvent>) (SelectionEvent it_4) -> {
                        this.doNextQuery(true);
                      }));
                      final Runnable _function = () -> {
                        boolean _xifexpression_2 = false;
                        P _value = this.page.getValue();
                        boolean _tripleEquals = (_value == null);
                        if (_tripleEquals) {
                          _xifexpression_2 = false;
                        } else {
                          int _page = this.page.getValue().page();
                          int _totalPages = this.page.getValue().totalPages();
                          int _minus = (_totalPages - 1);
                          boolean _lessThan = (_page < _minus);
                          _xifexpression_2 = _lessThan;
                        }
                        it_3.setEnabled(_xifexpression_2);
                      };
                      ISideEffect.create(_function);
                    }));
                }
                // The whole paging toolbar stays hidden until the first result is set.
                final Runnable _function_1 = () -> {
                  final P v = this.page.getValue();
                  boolean _notEquals = (v != null);
                  it_2.setVisible(_notEquals);
                };
                ISideEffect.create(_function_1);
              }));
            Controls.newComposite(it_1, 
              ((Procedures.Procedure1<Composite>) (Composite it_2) -> {
                Controls.hGrab(Controls.<Composite>fillHGridData(it_2));
                this.createResultToolBar(it_2);
                Controls.<Composite>defaultGridData(it_2);
                // Exclude the result tool bar area from the layout when nothing was contributed
                final int count = it_2.getChildren().length;
                final boolean setExcluded = (count == 0);
                GridUtil.setExcluded(it_2, setExcluded);
              }));
          }));
        Controls.newComposite(it, 
          ((Procedures.Procedure1<Composite>) (Composite viewer) -> {
            AbstractQueryEditor.this.createResultViewer(viewer);
            Controls.grabBoth(Controls.<Composite>fillGridData(viewer));
          }));
      }));
  }
  
  /**
   * Expects page to be non-null, which the enabled state of the buttons ensures. first=true jumps
   * to page 0. Otherwise it moves to the previous page, or stays on the first. The current page
   * size is kept.
   */
  protected void doPrevQuery(final boolean first) {
    // Validation status is refreshed before the query runs, so connection errors are current.
    this.bindingContext.refreshValidationStatus();
    int _page = this.page.getValue().page();
    boolean _notEquals = (_page != 0);
    if (_notEquals) {
      int _xifexpression = (int) 0;
      if (first) {
        _xifexpression = 0;
      } else {
        _xifexpression = this.page.getValue().toPageable().previousOrFirst().getPageNumber();
      }
      final int prevPage = _xifexpression;
      this.doQuery(prevPage, this.page.getValue().limit());
    }
  }
  
  /**
   * Expects page to be non-null, as in doPrevQuery. last=true jumps to the final zero-based page;
   * with 5 pages that is page 4. Otherwise it moves to the next page. The current page size is
   * kept.
   */
  protected void doNextQuery(final boolean last) {
    this.bindingContext.refreshValidationStatus();
    int _page = this.page.getValue().page();
    int _totalPages = this.page.getValue().totalPages();
    boolean _notEquals = (_page != _totalPages);
    if (_notEquals) {
      int _xifexpression = (int) 0;
      if (last) {
        int _totalPages_1 = this.page.getValue().totalPages();
        _xifexpression = (_totalPages_1 - 1);
      } else {
        _xifexpression = this.page.getValue().toPageable().next().getPageNumber();
      }
      final int nextPage = _xifexpression;
      this.doQuery(nextPage, this.page.getValue().limit());
    }
  }
  
  /**
   * page is zero-based and pageSize is the number of rows requested.
   */
  protected abstract void doQuery(final int page, final int pageSize);
  
  /**
   * Running the same query again (lastQuery equal to query) keeps the current page and page size.
   * Any other query restarts at page 0 with RESULT_PAGE_SIZE rows.
   */
  void doQuery() {
    this.bindingContext.refreshValidationStatus();
    boolean _and = false;
    P _value = this.page.getValue();
    boolean _tripleNotEquals = (_value != null);
    if (!_tripleNotEquals) {
      _and = false;
    } else {
      _and = Objects.equal(this.lastQuery, this.query);
    }
    if (_and) {
      this.doQuery(this.page.getValue().page(), this.page.getValue().limit());
    } else {
      this.doQuery(0, AbstractQueryEditor.RESULT_PAGE_SIZE);
    }
  }
  
  protected void createResultViewer(final Composite parent) {
  }
  
  /**
   * Anything added here keeps the result toolbar area in the layout. If nothing is added, the area
   * is excluded.
   */
  protected void createResultToolBar(final Composite parent) {
  }
  
  /**
   * When the file has only moved, just the input, document and title are updated and the edited
   * query is kept. Otherwise the query is rebuilt from the new document.
   */
  protected final void handleEditorInputChanged(final IEditorInput input, final IDocument document, final boolean moved) {
    this.setInput(input);
    this.document = document;
    this.setPartName(input.getName());
    if ((!moved)) {
      Class<T> _queryClass = this.getQueryClass();
      T _deserialize = this.serializer.<T>deserialize(document.get(), _queryClass);
      final T newQuery = _deserialize;
      this.handleInputQueryChanged(newQuery);
      // The copy is taken from query, not from newQuery. Whatever handleInputQueryChanged applied
      // to query therefore becomes the loaded state; the base implementation applies nothing.
      T _copy = this.query.copy();
      this.inputQuery = _copy;
      this.setDirty(false);
    }
  }
  
  /**
   * A help context provider is returned only when the subclass supplies a non-blank context id.
   * Every other request goes to the superclass.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAdapter(final Class<T> adapter) {
    T _xblockexpression = null;
    {
      boolean _and = false;
      if (!(adapter == IContextProvider.class)) {
        _and = false;
      } else {
        String _helpContextId = this.getHelpContextId();
        boolean _isNotBlank = StringUtils.isNotBlank(_helpContextId);
        _and = _isNotBlank;
      }
      if (_and) {
        String _helpContextId_1 = this.getHelpContextId();
        StaticContextProvider _staticContextProvider = new StaticContextProvider(_helpContextId_1);
        return adapter.cast(_staticContextProvider);
      }
      _xblockexpression = (T)super.<T>getAdapter(adapter);
    }
    return _xblockexpression;
  }
  
  protected void handleInputQueryChanged(final T newQuery) {
  }
  
  @Inject
  @Optional
  private void handleEvent(@UIEventTopic("coder/query/connections/changed") final Event event) {
    this.refreshConnections();
  }
}
