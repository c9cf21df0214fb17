/*
 * A base for title-area dialogs. It parents to the main shell when there is one. The size comes
 * from bounds saved for the concrete class, or else from the subclass's size, scaled up on
 * Windows. Info and error messages go to the dialog header and to the status bar on the UI thread.
 * An error beeps and clears itself after a minute unless a newer message replaces it. Extra
 * buttons get increasing ids, and their callbacks decide whether the dialog closes.
 */
package com.raldefen.renrotix.internal.common;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.AdhocJob;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.Activator;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class RfeTitleAreaDialog extends TitleAreaDialog implements Consumer<Message>, ButtonCreator {

    private Composite parent;

    private String helpUrl;

    /**
     * incrementAndGet is called before use, so the first extra button gets id 901 and each later
     * one the next number.
     */
    private AtomicInteger additionalButtonsId = new AtomicInteger(900);

    /**
     * Counts error message changes so a delayed clear only removes the error it was scheduled for.
     */
    private final AtomicInteger errorMessageGeneration = new AtomicInteger();

    /**
     * This class never assigns it. The label-and-supplier createButton passes it as the parent, so
     * a subclass must set it before calling that method.
     */
    protected Composite buttonsComposite;

    public RfeTitleAreaDialog(Shell parentShell, String cls, boolean track) {
        this(parentShell, cls, track, false);
    }

    public RfeTitleAreaDialog(Shell parentShell, String cls, boolean track, boolean modalLess) {
        this(parentShell, SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.MAX | (modalLess ? 0 : SWT.APPLICATION_MODAL), cls, track);
    }

    public RfeTitleAreaDialog(Shell parentShell, int style, String cls, boolean track) {
        // The main shell, when available, takes precedence over the shell passed in.
        super(Dtils.firstNotNull(Utils.getMainShell(), parentShell));
        setShellStyle(style);
        // Help stays off until setHelpUrl runs after the dialog area exists.
        setHelpAvailable(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The parent is stored first so setHelpUrl can attach its listener. A URL set before the
        // area was built is applied just below.
        this.parent = parent;
        Control newControl = super.createDialogArea(parent);
        if (Dtils.isNotBlank(helpUrl)) {
            setHelpUrl(helpUrl);
        }
        return newControl;
    }

    /**
     * Before createDialogArea, this only records the URL. Each call after that adds one more Help
     * listener.
     */
    public void setHelpUrl(String url) {
        this.helpUrl = url;
        if (parent != null) {
            setHelpAvailable(true);
            parent.addListener(SWT.Help, event -> {
                Utils.openUrl(url);
            });
        }
    }

    /**
     * Returns a section named after the concrete class, creating it on first use, so each subclass
     * keeps its own bounds. Returns null when there is no activator.
     */
    protected IDialogSettings getDialogBoundsSettings() {
        if (Activator.getDefault() == null) {
            return null;
        }
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        IDialogSettings section = settings.getSection(getClass().getName());
        if (section == null) {
            section = settings.addNewSection(getClass().getName());
        }
        return section;
    }

    /**
     * True only when saved dialog settings are not being ignored and a section for this class
     * already exists. Any exception, such as a missing activator, yields false.
     */
    protected boolean isDialogSettingsAvailable() {
        if (SettingsService.INSTANCE.isIgnoreDialogSettings())
            return false;
        try {
            IDialogSettings settings = Activator.getDefault().getDialogSettings();
            IDialogSettings section = settings.getSection(getClass().getName());
            if (section != null) {
                return true;
            }
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    @Override
    protected Point getInitialSize() {
        // Uses the saved width and height. If reading them fails, the code falls through to the
        // computed default.
        if (isDialogSettingsAvailable()) {
            try {
                IDialogSettings savedSizeSettings = getDialogBoundsSettings();
                return new Point(savedSizeSettings.getInt("DIALOG_WIDTH"),
                        savedSizeSettings.getInt("DIALOG_HEIGHT"));
            }
            catch (Exception e) {
            }
        }

        Point initialSize = getRfeInitialSize();
        // For example, a subclass size of 500x200 becomes 700x280 on Windows.
        if (RuntimeInfo.INSTANCE.isWindows()) {
            initialSize.x = (int) (initialSize.x * 1.4);
            initialSize.y = (int) (initialSize.y * 1.4);
        }

        return initialSize;

    }

    protected abstract Point getRfeInitialSize();

    @Override
    public int open() {
        return super.open();
    }

    public void setInfoMessage(final String msg) {
        Utils.syncExec(() -> {
            Utils.setStatusInfo(msg);
            // Clears any error first so the information message becomes visible in the header.
            setErrorMessage(null);
            super.setMessage(msg, IMessageProvider.INFORMATION);
        });
    }

    public void setWarningMessage(String message) {
        Utils.syncExec(() -> {
            setMessage(message, IMessageProvider.WARNING);
        });
    }

    protected Button createToggleButton(Composite parent, int id, String label, boolean defaultButton) {
        // increment the number of columns in the button bar
        ((GridLayout) parent.getLayout()).numColumns++;
        Button button = new Button(parent, SWT.TOGGLE);
        button.setText(label);
        button.setFont(JFaceResources.getDialogFont());
        // The id is stored as widget data, and the selection listener reads it back to pass to
        // buttonPressed.
        button.setData(Integer.valueOf(id));
        button.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> buttonPressed(Integer.class.cast(event.widget.getData()))));
        if (defaultButton) {
            Shell shell = parent.getShell();
            if (shell != null) {
                shell.setDefaultButton(button);
            }
        }
        setButtonLayoutData(button);
        return button;
    }

    /**
     * Unlike accept, this also shows a popup, titled "Error" or "Info" when the message has no
     * title.
     */
    public void setMessage(final Message msg) {

        if (msg.isError()) {
            Utils.showError(Dtils.firstNotBlank(msg.getTitle(), "Error"), msg.getMessage());
            setErrorMessage(msg.getMessage());
        }
        else {
            Utils.showInfo(Dtils.firstNotBlank(msg.getTitle(), "Info"), msg.getMessage());
            setInfoMessage(msg.getMessage());
        }
    }

    @Override
    public void setErrorMessage(final String newErrorMessage) {
        // Beeps only for a non-blank error, not when clearing.
        if (Dtils.isNotBlank(newErrorMessage))
            Utils.beep();

        Control outputControl = getContents();
        // The generation is captured before scheduling, and every later call bumps the counter.
        // Suppose error A gets generation 1 and error B gets generation 2 thirty seconds later.
        // A's job then sees 2, not 1, and leaves B in place.
        final int generation = errorMessageGeneration.incrementAndGet();

        Utils.syncExec(() -> {
            super.setErrorMessage(newErrorMessage);
            Utils.setStatusError(newErrorMessage);

            if (newErrorMessage != null) {
                // Clear error after sometime
                new AdhocJob(() -> {
                    // The clear is also skipped once the dialog contents are disposed.
                    if (!Utils.isDisposed(outputControl) && errorMessageGeneration.get() == generation) {
                        setErrorMessage(null);
                    }

                }, true).schedule(60000L); // error remain for
                                           // 1min
            }
        });
    }

    @Override
    public void setMessage(String newMessage, int newType) {
        super.setMessage(newMessage, newType);
    }

    @Override
    public Button createButton(String label, Supplier<Integer> runner) {
        // If the supplier returns the OK result, the dialog closes as OK. If it returns the cancel
        // result, it closes as cancelled. Any other result keeps it open. These calls use this
        // class's super implementations, so okPressed or cancelPressed overrides in subclasses are
        // bypassed.
        return createButton(buttonsComposite, additionalButtonsId.incrementAndGet(), label, false, () -> {
            int result = runner.get();
            if (Utils.isOk(result))
                super.okPressed();
            else if (Utils.isCancel(result))
                super.cancelPressed();
        });
    }

    public Button createButton(Composite parent, int id, String label, boolean defaultButton, Runnable runner) {
        // The runner is added as a second listener, on top of the standard buttonPressed handling
        // set up by the inherited createButton.
        Button btn = createButton(parent, id, label, defaultButton);
        btn.addSelectionListener(Utils.newSelectionAdapter(e -> {
            runner.run();
        }));
        return btn;

    }

    @Override
    public void accept(Message msg) {
        // A null or blank message clears both the info and the error text.
        if (msg == null || Dtils.isBlank(msg.getMessage())) {
            setInfoMessage(null);
            setErrorMessage(null);
            return;
        }

        if (msg.isError()) {
            setErrorMessage(msg.getMessage());
        }
        else {
            setInfoMessage(msg.getMessage());
        }
    }
}
