/*
 * Abstract form editor page for one database connection of type T, whose concrete subclass builds
 * T from the form. setInputDatabase stores the saved database and its instance, and handleChanged
 * compares that saved database with the configured one to set the dirty flag. createTitleBar
 * builds test and revert buttons plus start and stop toolbar actions. Their enabled state is
 * recomputed by side effects that read the dirty flag, the validation status and the status
 * observable, which setDatabaseStatus updates. setInputDatabase must run before the title or any
 * action is used, because they dereference inputDatabase and integrateInstance.
 */
package io.toro.coder.database.ui.editor;

import com.google.common.base.Objects;

import io.toro.coder.database.api.IntegrateDatabaseManager;
import io.toro.coder.database.ui.DatabaseMessages;
import io.toro.coder.database.ui.DatabaseUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.control.Forms;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.editor.AbstractFormEditorPage;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.database.Database;

import javax.inject.Inject;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public abstract class AbstractIntegrateDatabaseConfigPage<T extends Database<T>, B extends Database.Builder<B, T>> extends AbstractFormEditorPage {
  /**
   * Used to start, stop and test databases, always by the current instance's name.
   */
  @Inject
  @Extension
  protected IntegrateDatabaseManager databaseManager;
  
  protected IntegrateInstance integrateInstance;
  
  /**
   * The saved database the form is compared against. Revert reloads it unchanged.
   */
  protected T inputDatabase;
  
  /**
   * Starts at STOPPED until setDatabaseStatus is called. Because it is observable, changing it
   * reruns the icon and action side effects below.
   */
  private final IObservableValue<Database.Status> databaseStatus = new WritableValue<Database.Status>(Database.Status.STOPPED, Database.Status.class);
  
  @Override
  public final String getFormTitle() {
    StringConcatenation _builder = new StringConcatenation();
    String _databaseLabel = DatabaseUtil.getDatabaseLabel(this.inputDatabase.type());
    _builder.append(_databaseLabel);
    _builder.append(" Database Connection - ");
    String _name = this.inputDatabase.name();
    _builder.append(_name);
    return _builder.toString();
  }
  
  /**
   * The title bar is a three-column grid with zero margins, holding the test button, the revert
   * button and the toolbar.
   */
  @Override
  public final void createTitleBar(final Composite it) {
    Controls.margins(Controls.defaultGridLayout(it, 3), 0, 0);
    // ISideEffect runs this right away and again whenever databaseStatus changes. inputDatabase is
    // a plain field, so replacing it alone does not refresh the icon.
    final Runnable _function = () -> {
      final IObservableValue<Image> titleImage = this.getTitleImage();
      titleImage.setValue(DatabaseUtil.getDatabaseImage(this.inputDatabase.type(), this.databaseStatus.getValue()));
    };
    ISideEffect.create(_function);
    final Procedures.Procedure1<Button> _function_1 = (Button button) -> {
      final Shell shell = button.getShell();
      final Procedures.Procedure1<SelectionEvent> _function_2 = (SelectionEvent it_1) -> {
        this.testConfiguration(shell);
      };
      Controls.onSelection(button, _function_2);
      final Runnable _function_3 = () -> {
        // The test button is enabled only while the binding context's validation status value is
        // null.
        final ValidationStatusProvider it_1 = this.databindingContext.getValidationStatus().getValue();
        boolean _equals = Objects.equal(it_1, null);
        button.setEnabled(_equals);
      };
      ISideEffect.create(Controls.guard(button, _function_3));
    };
    Controls.newPushButton(it, Messages.testConfig(), _function_1);
    final Procedures.Procedure1<Button> _function_2 = (Button button) -> {
      button.setToolTipText(Messages.revertAllTooltip());
      final Shell shell = button.getShell();
      final Procedures.Procedure1<SelectionEvent> _function_3 = (SelectionEvent event) -> {
        // Revert asks for confirmation, then passes the current instance and input back to
        // setInputDatabase. That only clears the dirty flag; it does not reload from any other
        // source.
        final boolean confirmed = MessageDialog.openConfirm(shell, Messages.revertAllTitle(), Messages.revertAll());
        if (confirmed) {
          this.setInputDatabase(this.integrateInstance, this.inputDatabase);
        }
      };
      Controls.onSelection(button, _function_3);
    };
    Controls.newPushButton(it, Messages.revert(), _function_2);
    final Procedures.Procedure1<ToolBarManager> _function_3 = (ToolBarManager toolBar) -> {
      final Procedures.Procedure1<CommandContributionItemParameter> _function_4 = (CommandContributionItemParameter parameter) -> {
        parameter.icon = CoderUIPlugin.getImageDescriptor("codesearch");
      };
      Forms.newPushCommand(toolBar, "io.toro.coder.ui.commands.QuickOutline", _function_4);
      final Procedures.Procedure1<ActionUtil.ActionBuilder> _function_5 = (ActionUtil.ActionBuilder builder) -> {
        builder.setImage(CoderUIPlugin.getImageDescriptor("play"));
        builder.setDisabledImage(CoderUIPlugin.getDisabledImageDescriptor("play"));
        final Runnable _function_6 = () -> {
          // Starts the saved inputDatabase, not the edited form values. This is why the start
          // action is disabled while the page is dirty.
          this.databaseManager.startDatabase(this.integrateInstance.getName(), this.inputDatabase);
        };
        builder.onRun(_function_6);
      };
      final Action startAction = Forms.newPushAction(toolBar, DatabaseMessages.startDatabase(), _function_5);
      final Procedures.Procedure1<Action> _function_6 = (Action action) -> {
        final Runnable _function_7 = () -> {
          // Start is enabled only when the page is clean and the status is STOPPED or ERROR. For
          // example, clean with ERROR gives enabled, and dirty with STOPPED gives disabled.
          Boolean _value = this.getDirty().getValue();
          boolean _not = (!(_value).booleanValue());
          boolean _and = false;
          if (!_not) {
            _and = false;
          } else {
            boolean _or = false;
            boolean _equals = Objects.equal(this.databaseStatus.getValue(), Database.Status.STOPPED);
            if (_equals) {
              _or = true;
            } else {
              boolean _equals_1 = Objects.equal(this.databaseStatus.getValue(), Database.Status.ERROR);
              _or = _equals_1;
            }
            _and = _or;
          }
          action.setEnabled(_and);
        };
        ISideEffect.create(_function_7);
      };
      ObjectExtensions.<Action>operator_doubleArrow(startAction, _function_6);
      final Procedures.Procedure1<ActionUtil.ActionBuilder> _function_7 = (ActionUtil.ActionBuilder builder) -> {
        builder.setImage(CoderUIPlugin.getImageDescriptor("stop"));
        builder.setDisabledImage(CoderUIPlugin.getDisabledImageDescriptor("stop"));
        final Runnable _function_8 = () -> {
          this.databaseManager.stopDatabase(this.integrateInstance.getName(), this.inputDatabase);
        };
        builder.onRun(_function_8);
      };
      final Action stopAction = Forms.newPushAction(toolBar, DatabaseMessages.stopDatabase(), _function_7);
      final Procedures.Procedure1<Action> _function_8 = (Action action) -> {
        final Runnable _function_9 = () -> {
          Database.Status _value = this.databaseStatus.getValue();
          boolean _equals = Objects.equal(_value, Database.Status.STARTED);
          // Stop is enabled only while the status is STARTED, whatever the dirty state.
          action.setEnabled(_equals);
        };
        ISideEffect.create(_function_9);
      };
      ObjectExtensions.<Action>operator_doubleArrow(stopAction, _function_8);
    };
    Forms.newToolBar(it, _function_3);
  }
  
  /**
   * Resets dirty to false unconditionally, so the form is treated as matching the newly given
   * database.
   */
  public void setInputDatabase(final IntegrateInstance integrateInstance, final T inputDatabase) {
    this.integrateInstance = integrateInstance;
    this.inputDatabase = inputDatabase;
    final IObservableValue<Boolean> dirty = this.getDirty();
    dirty.setValue(false);
  }
  
  /**
   * Pushing a new status here refreshes the title icon and the enabled state of start and stop.
   */
  public void setDatabaseStatus(final Database.Status databaseStatus) {
    this.databaseStatus.setValue(databaseStatus);
  }
  
  /**
   * Builds a T from the current form values. It may throw when the form is incomplete;
   * handleChanged and testConfiguration both call it.
   */
  public abstract T getConfiguredDatabase();
  
  /**
   * Dirty is true unless the configured database equals the saved one. Any Throwable while
   * building or comparing leaves dirty true, and the finally block writes the result either way.
   */
  public final void handleChanged() {
    boolean dirty = true;
    try {
      boolean _equals = this.inputDatabase.equals(this.getConfiguredDatabase());
      dirty = !_equals;
    } catch (final Throwable _t) {
      // the configuration could not be built, so the page stays dirty
    } finally {
      final IObservableValue<Boolean> dirtyValue = this.getDirty();
      dirtyValue.setValue(dirty);
    }
  }
  
  final DataBindingContext getBindingContext() {
    return this.databindingContext;
  }
  
  /**
   * Tests the configured, possibly unsaved values, not inputDatabase. Only a true result shows a
   * dialog; false shows nothing here.
   */
  private void testConfiguration(final Shell parentShell) {
    final boolean result = this.databaseManager.testConnection(this.integrateInstance.getName(), this.getConfiguredDatabase());
    if (result) {
      MessageDialog.openInformation(parentShell, Messages.success(), DatabaseMessages.successConnection());
    }
  }
}
