package com.raldefen.renrotix.internal.common;

import com.raldefen.renrotix.internal.utils.Utils;
import com.github.underscore.$;
import com.github.underscore.Function;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Search field that passes its current text to a consumer as the user types.
 */
public class TextSearch extends Text {

    private Function<Void> debouncedFun;

    public TextSearch(Composite parent, Consumer<String> searchConsumer) {
        // Search field with search and cancel icons
        super(parent, SWT.BORDER | SWT.ICON_CANCEL | SWT.SEARCH | SWT.ICON_SEARCH);

        // Notify the consumer on the UI thread, debounced while typing
        if (searchConsumer != null) {
            Function<Void> searchTask = () -> {
                // The debounced call may run off the UI thread, so the text is read through
                // syncExec.
                Utils.syncExec(() -> searchConsumer.accept(getText()));
                return null;
            };
            // The consumer fires once typing pauses for 500 ms, not on every keystroke.
            debouncedFun = com.github.underscore.$.debounce(searchTask, 500);
            addModifyListener(Utils.newModifyListener(val -> debouncedFun.apply()));
        }
    }

    @Override
    protected void checkSubclass() {
        // Allow subclassing of the SWT widget
    }

}
