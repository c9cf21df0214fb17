/*
 * Holds a scrollable list of Predicate rows under And/Or radio buttons and joins their clauses
 * into one where-clause text. The radios stay hidden until setSobject is called, and each such
 * call adds a row. Every row reports add and remove clicks back here by its id. Removing the last
 * remaining row only clears it, so once a row exists there is always at least one. After each add
 * or remove the scroll area's minimum height is recomputed so every row can be scrolled into view.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class PredicateBuilder extends RfeFillingComposite {
    private SobjectDetails sobject;
    /**
     * Kept in the same order as the rows appear, and getPredicate joins clauses in this order.
     */
    private List<Predicate> predicates = new ArrayList<>();
    private ScrolledComposite scrolledComposite;
    private Composite containerMain;
    private Runnable updateCallback;
    private Button btnAnd;
    private Button btnOr;
    private Connection conn;

    /**
     * Create the composite.
     */
    public PredicateBuilder(Composite parent, Connection conn, SobjectDetails sobject, Runnable updateCallback) {
        super(parent, SWT.NONE);
        this.conn = conn;
        this.sobject = sobject;
        this.updateCallback = updateCallback;
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        scrolledComposite.setLayout(gridLayout);

        scrolledComposite.setLayout(gridLayout);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        containerMain = new Composite(scrolledComposite, SWT.NONE);
        containerMain.setLayout(new GridLayout(2, false));
        containerMain.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        btnAnd = new Button(containerMain, SWT.RADIO);
        btnAnd.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                 Utils.initRunnable(updateCallback).run();
            }
        });

        btnAnd.setSelection(true);
        btnAnd.setText("And");
        // Both radios start hidden. And starts selected, so clauses join with "and" until Or is
        // chosen.
        btnAnd.setVisible(false);
        
        btnOr = new Button(containerMain, SWT.RADIO);
        btnOr.setText("Or");
        btnOr.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                 Utils.initRunnable(updateCallback).run();
            }
        });
        btnOr.setVisible(false);
        
        scrolledComposite.setContent(containerMain);
        // Starting minimum height. addPredicate and handleRemovePredicate replace it with the
        // measured content height.
        scrolledComposite.setMinHeight(180);

    }
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public void setSobject(SobjectDetails newSobject) {
        // Rows are discarded only when the sObject name changes, ignoring case. Setting the same
        // sObject again keeps the old rows. A row is added in both cases. newSobject's name is
        // read whenever an sObject was already set, so it must be non-null then.
        if(this.sobject != null &&  !newSobject.getName().equalsIgnoreCase(this.sobject.getName())) {
            // sObject changed, clear predicates
            clearPredicates();
        }
        this.sobject = newSobject;
        
        btnOr.setVisible(true);
        btnAnd.setVisible(true);

        addPredicate();
    }
    
    private void clearPredicates() {
        predicates.forEach(predicate -> predicate.dispose());
        predicates.clear();
    }
    
    private void addPredicate() {
        // Each row gets a random UUID as its id. It spans both columns, so it sits below the
        // radios.
        Predicate predicate = new Predicate(containerMain, this.conn, sobject, Utils.randomUuid(), updateCallback, this::handleNewPredicate, this::handleRemovePredicate);
        predicate.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        predicates.add(predicate);

        containerMain.layout();
        // The height is measured at the current client width so the scroll range covers all rows.
        scrolledComposite.setMinHeight(containerMain.computeSize(scrolledComposite.getClientArea().width, SWT.DEFAULT).y);
        scrolledComposite.layout();
    }
    private void handleNewPredicate(String id) {
        // The clicked row's id is ignored. The new row always goes at the end.
        addPredicate();
    }
    private void handleRemovePredicate(String id) {
        // The only row left is reset instead of disposed, which keeps one row on screen.
        if(predicates.size() == 1) {
            predicates.get(0).clear();
            return;
        }
        Iterator<Predicate> itr = predicates.iterator();
        while(itr.hasNext()) {
            Predicate predicate = itr.next();
            // Ids are matched ignoring case, and every matching row is disposed and taken out of
            // the list.
            if(predicate.getId().equalsIgnoreCase(id)) {
                predicate.dispose();
                itr.remove();
            }
        }
        containerMain.layout();
        scrolledComposite.setMinHeight(containerMain.computeSize(scrolledComposite.getClientArea().width, SWT.DEFAULT).y);
    }
    public void clear() {
        // Iterate over a copy, handleRemovePredicate modifies the list
        new ArrayList<>(predicates).forEach(predicate -> handleRemovePredicate(predicate.getId()));
    }
    public String getPredicate() {
        // For example, two rows joined under Or give "Name like 'A%' or Amount > 5". Rows whose
        // clause is blank are skipped, and with no clauses the result is an empty string.
        return predicates.stream().map(predicate -> predicate.getClause())
                .filter(predicateClause -> Dtils.isNotBlank(predicateClause))
                .collect(Collectors.joining(btnAnd.getSelection() ? " and " : " or ") );
    }
}
