/*
 * Puts a FormulaPlaygroundWidget into an editor titled "Formula Playground" with the formula icon
 * and no tooltip. createWidget keeps the widget so that preDispose can save the playground state,
 * which requires createWidget to have run first.
 */
package com.raldefen.renrotix.internal.formula;

import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FormulaPlaygroundWidgetInput extends WidgetedEditorInput {
    private FormulaPlaygroundWidget widget;

    @Override
    public Image getImage() {
        return UIResources.getImage("formula.png");
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Control createWidget(Composite comp) {
        this.widget = new FormulaPlaygroundWidget(comp);
        return widget;
    }

    @Override
    public String getName() {
        return "Formula Playground";
    }

    @Override
    public void preDispose() {
        widget.saveModel();
    }

}
