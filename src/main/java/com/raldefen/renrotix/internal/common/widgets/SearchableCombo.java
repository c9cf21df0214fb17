package com.raldefen.renrotix.internal.common.widgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * SearchableCombo is a combo widget that allows users to select an option from a dropdown list,
 * with autocomplete functionality to filter options based on user input.
 *
 * @param <T> the type of items in the combo
 */
public class SearchableCombo<T> extends Composite {
    /**
     * These letters, with the digits and backspace, open the proposal popup as they are typed.
     */
    private static final String LCL = "abcdefghijklmnopqrstuvwxyz";
    private static final String UCL = LCL.toUpperCase();
    private static final String NUMS = "0123456789";
    /**
     * Items are keyed by their label. Items with the same label collapse into one, and the last
     * one in the list wins.
     */
    private Map<String, T> itemsMap = new HashMap<>();
    private String[] mappedItems;
    private Combo combo;
    private Consumer<T> onSelect;
    /**
     * The last text passed to onSelect. It starts empty, so empty text is never reported as a
     * change.
     */
    private String notifiedText = "";
    private ILabelProvider labelProvider;
    private SimpleContentProposalProvider proposalProvider;
    private ContentProposalAdapter proposalAdapter;
    private T initialItem;
    /**
     * The last item passed to onSelect. Text that matches no label is reverted to this item's
     * label.
     */
    private T previouslySelected;

    /**
     * Constructor for SearchableCombo.
     *
     * @param parent the parent composite
     * @param items  the list of items to be displayed in the combo
     * @param initialItem the initial item to be selected
     * @param labelProvider the label provider for the items
     * @param onSelect the consumer to be called when an item is selected
     */
    public SearchableCombo(Composite parent, List<T> items, T initialItem, ILabelProvider labelProvider,
            Consumer<T> onSelect) {
        super(parent, SWT.NONE);
        this.initialItem = initialItem;
        this.labelProvider = labelProvider;
        this.onSelect = onSelect;

        var gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);

        combo = new Combo(this, SWT.NONE);
        combo.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                handleComboSelection();
            }
        });
        // A null list is treated as empty. A null label provider is replaced by a plain
        // LabelProvider.
        if (items == null) {
            items = new ArrayList<>();
        }
        if (labelProvider == null) {
            labelProvider = new LabelProvider();
            this.labelProvider = labelProvider;
        }
        initItems(items, labelProvider);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        combo.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                handleComboSelection();
            }
        });
        // Sets the initial text and validates it, so onSelect fires once during construction. If
        // the item's label is not in the items, the text reverts to empty and no call is made.
        if (initialItem != null) {
            combo.setText(labelProvider.getText(initialItem));
            handleComboSelection();
        }
        // Runs after initItems, so the proposals are built from the combo's items.
        enableContentProposal(combo);
    }

    /**
     * Handles the selection or focus loss event of the combo.
     * If the text matches no item, reverts the combo text to the previously selected item.
     * Calls the onSelect consumer when the text differs from the last notified text.
     */
    private void handleComboSelection() {
        // Text that matches no label, including empty text, reverts to the previously selected
        // item. Once an item has been chosen, the user cannot clear the selection. onSelect fires
        // only when the text differs from the last notified text.
        var object = itemsMap.get(combo.getText());
        if (object == null) {
            if (previouslySelected == null) {
                combo.setText("");
            } else {
                combo.setText(labelProvider.getText(previouslySelected));
            }
        }
        // previouslySelected is set only here. When onSelect is null, text that matches no label
        // always reverts to empty.
        if (onSelect != null && !notifiedText.equals(combo.getText())) {
            notifiedText = combo.getText();
            previouslySelected = itemsMap.get(combo.getText());
            onSelect.accept(previouslySelected);
        }
    }

    /**
     * Initializes the items in the combo.
     *
     * @param items the list of items to be displayed in the combo
     * @param labelProvider the label provider for the items
     */
    private void initItems(List<T> items, ILabelProvider labelProvider) {
        // Rebuilds the item map and list. The proposal list is updated only if proposals have
        // already been set up.
        itemsMap.clear();
        items.forEach(item -> itemsMap.put(labelProvider.getText(item), item));

        Set<String> keySet = itemsMap.keySet();
        var itemsList = new ArrayList<String>(keySet);
        // Labels are sorted case-insensitively, so "apple" comes before "Banana".
        itemsList.sort((o1, o2) -> o1.compareToIgnoreCase(o2));
        mappedItems = itemsList.toArray(new String[itemsList.size()]);
        combo.setItems(mappedItems);
        if (proposalProvider != null) {
            proposalProvider.setProposals(mappedItems);
        }
    }

    /**
     * Enables content proposal for the combo or text control.
     *
     * @param control the control to enable content proposal for
     */
    void enableContentProposal(Control control) {
        if (proposalProvider != null) {
            proposalProvider = null;
        }
        if (proposalAdapter != null) {
            proposalAdapter = null;
        }
        // A Combo takes its proposals from its own current items. A Text takes them from
        // mappedItems.
        if (control instanceof Combo) {
            var combo = (Combo) control;
            proposalProvider = new SimpleContentProposalProvider(combo.getItems());
            proposalAdapter = new ContentProposalAdapter(combo, new ComboContentAdapter(), proposalProvider,
                    getActivationKeystroke(), getAutoactivationChars());
        } else if (control instanceof Text) {
            var text = (Text) control;
            proposalProvider = new SimpleContentProposalProvider(mappedItems);
            proposalAdapter = new ContentProposalAdapter(text, new TextContentAdapter(), proposalProvider,
                    getActivationKeystroke(), getAutoactivationChars());
        }
        // Proposals are narrowed by the typed text. A chosen proposal replaces the whole text.
        // Keys typed while the popup is open also reach the control.
        proposalProvider.setFiltering(true);
        proposalAdapter.setPropagateKeys(true);
        proposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
    }

    @Override
    protected void checkSubclass() {
        // Allow subclassing
    }

    /**
     * Returns the characters that trigger the content proposal.
     *
     * @return the characters that trigger the content proposal
     */
    char[] getAutoactivationChars() {
        // Character 8 is backspace, so deleting text also refreshes the proposals. Space and
        // punctuation do not open the popup.
        var delete = new String(new char[] {SWT.BS});
        var allChars = new StringBuilder(LCL).append(UCL).append(NUMS).append(delete).toString();
        return allChars.toCharArray();
    }

    /**
     * Returns the keystroke that activates the content proposal.
     *
     * @return the keystroke that activates the content proposal
     */
    KeyStroke getActivationKeystroke() {
        // Ctrl+Space opens the proposals by hand.
        return KeyStroke.getInstance(new Integer(SWT.CONTROL), new Integer(' '));
    }

    /**
     * Gets the currently selected item in the combo.
     *
     * @return the selected item
     */
    public T getSelection() {
        // Returns null when the text matches no label.
        return itemsMap.get(combo.getText());
    }

    /**
     * Sets the items in the combo.
     *
     * @param items the list of items to be displayed in the combo
     */
    public void setItems(List<T> items) {
        // Keeps the current text only if its label is still among the new items. This method never
        // calls onSelect.
        var currentSelection = combo.getText();
        initItems(items, labelProvider);
        if (itemsMap.containsKey(currentSelection)) {
            combo.setText(currentSelection);
        }
    }

    /**
     * Sets the text of the combo.
     *
     * @param item the item to set as the text
     */
    public void setText(T item) {
        // Sets the text without validating it or calling onSelect. The next selection or focus
        // loss does both.
        combo.setText(labelProvider.getText(item));
    }
}
