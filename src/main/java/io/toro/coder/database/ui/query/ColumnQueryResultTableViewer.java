/*
 * Shows column-based query results in a table whose columns are rebuilt on every setResults call,
 * one per column definition, in definition order. Each row is a list of strings wrapped in
 * ResultRow, and each column reads the value at its own index, coloured by a substring match on
 * the column's data type. Cell editors open only from the keyboard or from code.
 */
package io.toro.coder.database.ui.query;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.coder.xtend.common.ui.control.ConfigurableColumnLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.database.ColumnBasedQueryResults;
import io.toro.martini.database.ColumnDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class ColumnQueryResultTableViewer extends TableViewer {
  /**
   * Private so instances come from newResultTableViewer; the array content provider treats each
   * element of the input list as one row.
   */
  private ColumnQueryResultTableViewer(final Composite parent, final int style) {
    super(parent, style);
    ArrayContentProvider _instance = ArrayContentProvider.getInstance();
    this.setContentProvider(_instance);
    // Only key presses and programmatic requests open a cell editor, so mouse clicks select
    // without editing.
    final ColumnViewerEditorActivationStrategy activationSupport = new ColumnViewerEditorActivationStrategy(this) {
      @Override
      public boolean isEditorActivationEvent(final ColumnViewerEditorActivationEvent it) {
        if (((it.eventType != ColumnViewerEditorActivationEvent.KEY_PRESSED) && (it.eventType != ColumnViewerEditorActivationEvent.PROGRAMMATIC))) {
          return false;
        } else {
          return true;
        }
      }
    };
    // Tab moves between cells horizontally and vertically and wraps within a row.
    TableViewerEditor.create(this, activationSupport, 
      (((ColumnViewerEditor.TABBING_HORIZONTAL | 
        ColumnViewerEditor.TABBING_VERTICAL) | 
        ColumnViewerEditor.KEYBOARD_ACTIVATION) | 
        ColumnViewerEditor.TABBING_CYCLE_IN_ROW));
  }
  
  /**
   * Lets the builder configure the viewer before it is returned.
   */
  public static ColumnQueryResultTableViewer newResultTableViewer(final Composite parent, final int style, final Procedures.Procedure1<? super ColumnQueryResultTableViewer> builder) {
    ColumnQueryResultTableViewer _columnQueryResultTableViewer = new ColumnQueryResultTableViewer(parent, style);
    final ColumnQueryResultTableViewer viewer = _columnQueryResultTableViewer;
    builder.apply(viewer);
    return viewer;
  }
  
  /**
   * Rebuilds columns and rows from the results; null results leave an empty table with no columns.
   */
  public void setResults(final ColumnBasedQueryResults results) {
    final Table table = this.getTable();
    boolean _xifexpression = false;
    if ((results == null)) {
      _xifexpression = false;
    } else {
      boolean _isEmpty = results.columnDefinitions().isEmpty();
      _xifexpression = (!_isEmpty);
    }
    // Headers show only for non-null results with at least one column definition.
    table.setHeaderVisible(_xifexpression);
    final Consumer<TableColumn> _function = (TableColumn it) -> {
      it.dispose();
    };
    ((List<TableColumn>)Conversions.doWrapArray(this.getTable().getColumns())).forEach(_function);
    if ((results == null)) {
      this.setInput(null);
      return;
    }
    // Each column gets an equal share of the table width but at least 150 pixels; for example
    // 900/4 gives 225, while 900/10 gives 90 and so 150.
    int _xifexpression_1 = (int) 0;
    boolean _isEmpty_1 = results.columnDefinitions().isEmpty();
    if (_isEmpty_1) {
      _xifexpression_1 = 0;
    } else {
      int _size = results.columnDefinitions().size();
      int _width = this.getTable().getBounds().width;
      int _divide = (_width / _size);
      _xifexpression_1 = Math.max(150, _divide);
    }
    final int width = _xifexpression_1;
    // Caches one colour per lower-cased type for this call; types matching no rule map to null,
    // which later means plain text.
    final HashMap<String, Color> typeToColor = new HashMap<String, Color>();
    final Procedures.Procedure2<ColumnDefinition, Integer> _function_1 = (ColumnDefinition it, Integer index) -> {
      final String colName = it.name();
      final String colType = it.dataType().toLowerCase();
      boolean _containsKey = typeToColor.containsKey(colType);
      boolean _not = (!_containsKey);
      if (_not) {
        Color objectTypeColor = null;
        boolean _matched = false;
        // The first matching substring wins: text or char give the string colour, while decimal,
        // double, float, timestamp, bit, long and int give the number colour, so varchar matches
        // char and bigint matches int.
        if ((!_matched)) {
          boolean _contains = colType.contains("text");
          if (_contains) {
            _matched=true;
            objectTypeColor = ((Color) CoderUIPlugin.getColor("CODER_COLOR_STRING"));
          }
        }
        if ((!_matched)) {
          boolean _contains_1 = colType.contains("char");
          if (_contains_1) {
            _matched=true;
            objectTypeColor = ((Color) CoderUIPlugin.getColor("CODER_COLOR_STRING"));
          }
        }
        if ((!_matched)) {
          boolean _contains_2 = colType.contains("decimal");
          if (_contains_2) {
            _matched=true;
            objectTypeColor = ((Color) CoderUIPlugin.getColor("CODER_COLOR_NUMBER"));
          }
        }
        if ((!_matched)) {
          boolean _contains_3 = colType.contains("double");
          if (_contains_3) {
            _matched=true;
            objectTypeColor = ((Color) CoderUIPlugin.getColor("CODER_COLOR_NUMBER"));
          }
        }
        if ((!_matched)) {
          boolean _contains_4 = colType.contains("float");
          if (_contains_4) {
            _matched=true;
            objectTypeColor = ((Color) CoderUIPlugin.getColor("CODER_COLOR_NUMBER"));
          }
        }
        if ((!_matched)) {
          boolean _contains_5 = colType.contains("timestamp");
          if (_contains_5) {
            _matched=true;
            objectTypeColor = ((Color) CoderUIPlugin.getColor("CODER_COLOR_NUMBER"));
          }
        }
        if ((!_matched)) {
          boolean _contains_6 = colType.contains("bit");
          if (_contains_6) {
            _matched=true;
            objectTypeColor = ((Color) CoderUIPlugin.getColor("CODER_COLOR_NUMBER"));
          }
        }
        if ((!_matched)) {
          boolean _contains_7 = colType.contains("long");
          if (_contains_7) {
            _matched=true;
            objectTypeColor = ((Color) CoderUIPlugin.getColor("CODER_COLOR_NUMBER"));
          }
        }
        if ((!_matched)) {
          boolean _contains_8 = colType.contains("int");
          if (_contains_8) {
            _matched=true;
            objectTypeColor = ((Color) CoderUIPlugin.getColor("CODER_COLOR_NUMBER"));
          }
        }
        final Color color = objectTypeColor;
        typeToColor.put(colType, color);
      }
      // The header shows the name with the type in its original case, for example id (INT).
      StringConcatenation _builder = new StringConcatenation();
      _builder.append(colName);
      _builder.append(" (");
      String _dataType = it.dataType();
      _builder.append(_dataType);
      _builder.append(")");
      final Procedures.Procedure1<TableViewerColumn> _function_2 = (TableViewerColumn it_1) -> {
        TableColumn _column = it_1.getColumn();
        final TableColumn colObj = _column;
        colObj.setWidth(width);
        final Procedures.Procedure1<ConfigurableColumnLabelProvider<ResultRow>> _function_3 = (ConfigurableColumnLabelProvider<ResultRow> it_2) -> {
          // The value is taken from the row by this column's index and cast to String, styled only
          // when the cached colour is non-null.
          final Functions.Function1<ResultRow, StyledString> _function_4 = (ResultRow it_3) -> {
            StyledString _xblockexpression_1 = null;
            {
              StyledString result = new StyledString();
              final Color cellColor = typeToColor.get(colType);
              StyledString _xifexpression_2 = null;
              if ((cellColor == null)) {
                StyledString _append = result.append((String) it_3.getValues().get((index).intValue()));
                _xifexpression_2 = _append;
              } else {
                StyledString _append_1 = result.append((String) it_3.getValues().get((index).intValue()), CoderStyler.getColorStyler(cellColor));
                _xifexpression_2 = _append_1;
              }
              _xblockexpression_1 = _xifexpression_2;
            }
            return _xblockexpression_1;
          };
          it_2.setStyledText(_function_4);
        };
        Controls.<ResultRow>styledLabelProvider(it_1, ResultRow.class, _function_3);
        // Editing is tied to the column's index and name.
        final ResultTableEditingSupport editingSupport = new ResultTableEditingSupport(this, (index).intValue(), colName);
        it_1.setEditingSupport(editingSupport);
      };
      Controls.newTableViewerColumn(this, _builder.toString(), _function_2);
    };
    // Columns are created in definition order, so each column's index matches the position of its
    // value in every row list.
    IterableExtensions.forEach(results.columnDefinitions(), _function_1);
    final Functions.Function1<List<String>, ResultRow> _function_2 = (List<String> it) -> {
      ResultRow _resultRow = new ResultRow(it);
      return _resultRow;
    };
    // Each result item becomes a ResultRow and the new list replaces the viewer's input.
    this.setInput(IterableExtensions.<ResultRow>toList(ListExtensions.<List<String>, ResultRow>map(results.items(), _function_2)));
  }
}
