package io.toro.coder.ui.control.celleditor;

import java.util.Objects;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Cell editor whose button opens the cell value in a multi-line text dialog titled with the given
 * title. A read-only editor only shows the value and never returns a new one.
 */
public class TextAreaDialogCellEditor extends DialogCellEditor {

    private final String title;

    private final boolean editable;

    public TextAreaDialogCellEditor(Composite parent, String title, boolean editable) {
        super(parent);
        this.title = title;
        this.editable = editable;
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        final String[] text = { Objects.toString(getValue(), "") };
        Dialog dialog = new Dialog(cellEditorWindow.getShell()) {
            @Override
            protected void configureShell(Shell shell) {
                super.configureShell(shell);
                shell.setText(title);
            }

            @Override
            protected boolean isResizable() {
                return true;
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                Composite area = (Composite) super.createDialogArea(parent);
                Text textArea = new Text(area, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL
                        | (editable ? SWT.NONE : SWT.READ_ONLY));
                textArea.setText(text[0]);
                textArea.addModifyListener(e -> text[0] = textArea.getText());
                GridDataFactory.fillDefaults().grab(true, true).hint(400, 200).applyTo(textArea);
                return area;
            }
        };
        // Null tells the cell editor that the value is unchanged.
        return dialog.open() == Window.OK && editable ? text[0] : null;
    }
}
