/*
 * Renders one filter row of a where clause: a field picker limited to filterable fields, an
 * operator list, a free value box, and remove and add buttons. Field, operator and value changes
 * run the shared update callback. The remove and add buttons pass this row's id back to the owner.
 * getClause turns the row into clause text. It picks "like" with % wildcards for the text-match
 * operators and a parenthesised list for the set operators. For everything else it uses the
 * operator as written. Values are quoted when the field's metadata is text-based or cannot be
 * found.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class Predicate extends Composite {
    /**
     * getClause compares the operator text with these constants ignoring case. The combo items
     * "in", "not in", "includes" and "excludes" are the same strings written out.
     */
    private static final String EXCLUDES = "excludes";
    private static final String INCLUDES = "includes";
    private static final String NOT_IN = "not in";
    private static final String IN = "in";
    private static final String CONTAINS = "contains";
    private static final String ENDS_WITH = "ends with";
    private static final String STARTS_WITH = "starts with";
    private Text txtValue;
    private SobjectDetails sobject;
    private Connection conn;
    private Combo cboOperator;
    /**
     * Sent back through the add and remove callbacks so the owner can tell which row was clicked.
     */
    private String id;
    private PickableField pickableField;
    private ToolBar toolBar;
    private ToolItem tltmRemove;
    private ToolItem tltmAdd;

    /**
     * Create the composite.
     * 
     * @wbp.parser.constructor
     */
    public Predicate(Composite parent, Connection conn, SobjectDetails sobject, String id, Runnable updateCallback, Consumer<String> newPredicateCallback, Consumer<String> removePredicateCallback) {
        super(parent, SWT.NONE);
        this.conn = conn;
        this.sobject = sobject;
        this.id = id;
        
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        
        GridLayout gridLayout = new GridLayout(4, false);
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 2;
        setLayout(gridLayout);
        
        // Only fields for which isFilterable holds can be picked.
        pickableField = new PickableField(this, conn, sobject, SobjectField::isFilterable, updateCallback);
        pickableField.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        
        cboOperator = new Combo(this, SWT.READ_ONLY);
        // Operator and value changes notify the owner, the same way field changes do through the
        // picker.
        cboOperator.addModifyListener(e -> Utils.initRunnable(updateCallback).run());
        cboOperator.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                // Choosing an operator moves the cursor to the value box so typing can go on at
                // once.
                txtValue.setFocus();
            }
        });
        // The combo is read-only, so the operator is always one of these items. It starts at "=".
        cboOperator.setItems(new String[] { "=", "!=", "<", "<=", ">", ">=", 
                STARTS_WITH, ENDS_WITH, CONTAINS, "in", "not in", "includes", "excludes"});
        GridData gd_cboOperator = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_cboOperator.heightHint = 24;
        cboOperator.setLayoutData(gd_cboOperator);
        cboOperator.setText("=");
        
        txtValue = new Text(this, SWT.BORDER);
        txtValue.addModifyListener(e -> Utils.initRunnable(updateCallback).run());
        GridData gd_txtValue = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_txtValue.heightHint = 18;
        txtValue.setLayoutData(gd_txtValue);
        txtValue.setFont(Utils.getDialogTextFont());
        
        toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        tltmRemove = new ToolItem(toolBar, SWT.NONE);
        tltmRemove.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                // The row does not dispose itself. The owner decides what removing means.
                removePredicateCallback.accept(id);
            }
        });
        tltmRemove.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/progress_rem.gif"));
        
        tltmAdd = new ToolItem(toolBar, SWT.NONE);
        tltmAdd.addSelectionListener(new RfeSelectionAdapter() {
            @Override
            public void rfeWidgetSelected(SelectionEvent e) {
                // The owner decides where and how the new row is added.
                newPredicateCallback.accept(id);
            }
        });
        tltmAdd.setImage(ResourceManager.getPluginImage("com.raldefen.renrotix.core", "icons/add_exc.gif"));
        
    }
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public String getId() {
        return id;
    }

    public void clear() {
        pickableField.clear();
        // Resets the row to its starting state: no field, "=", and an empty value.
        cboOperator.setText("=");
        txtValue.setText("");
    }
    public String getClause() {
        // A row with no field contributes nothing; its null is dropped by the owner.
        if(Dtils.isBlank(pickableField.getField())) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        
        String operator = cboOperator.getText();
        sb.append(pickableField.getField().trim()).append(" ");
        // Values are trimmed, so surrounding spaces never reach the clause.
        String value = txtValue.getText().trim();
        // Text fields and ids take quoted values; numbers, booleans and dates take them as typed.
        SobjectField fieldObj = conn.getFinalField(sobject, pickableField.getField().trim());
        // For example, a numeric Amount with "> 5" gives "Amount > 5", while a text Name with "=
        // Acme" gives "Name = 'Acme'". A field whose metadata is not found is treated as text.
        boolean quote = fieldObj == null || fieldObj.isTypeTextBased();
        // The three text-match operators become "like". For example, "ends with" and Acme give
        // "Name like '%Acme'". A blank value gives '%', which matches any value.
        if(ENDS_WITH.equalsIgnoreCase(operator)) {
            sb.append("like").append(" ");
            if(Dtils.isBlank(value)) {
                sb.append("'%'");
            } else {
                sb.append(encloseInSingleQuotes("%"+value));
            }
        } else if(STARTS_WITH.equalsIgnoreCase(operator)) {
            sb.append("like").append(" ");
            if(Dtils.isBlank(value)) {
                sb.append("'%'");
            } else {
                sb.append(encloseInSingleQuotes(value+"%"));
            }
        } else if(CONTAINS.equalsIgnoreCase(operator)) {
            sb.append("like").append(" ");
            if(Dtils.isBlank(value)) {
                sb.append("'%'");
            } else {
                sb.append(encloseInSingleQuotes("%"+value+"%"));
            }
        } else if(IN.equalsIgnoreCase(operator) 
                || NOT_IN.equalsIgnoreCase(operator)
                || INCLUDES.equalsIgnoreCase(operator)
                || EXCLUDES.equalsIgnoreCase(operator))
        {
            sb.append(operator).append(" ");
            // The value is wrapped once as a whole. "'a','b'" already starts and ends with a
            // quote, so it gives "Name in ('a','b')". Plain a,b gives "Name in ('a,b')".
            value = quote ? encloseInSingleQuotes(value) : value;
            sb.append("("+value+")");
        } else {
            sb.append(operator).append(" ");
            // A blank value, or the word null in any case, becomes an unquoted null. For example,
            // "Name != " gives "Name != null".
            if(Dtils.isBlank(value) || value.equalsIgnoreCase("null")) {
                sb.append("null");
            } else {
                sb.append(quote ? encloseInSingleQuotes(value) : value);
            }
        }
        return sb.toString();
    }

    /**
     * Enclose value inside single quotes, if not already enclosed in single quotes.
     * 
     * @param value
     * @return
     */
    private String encloseInSingleQuotes(String value) {
        // A blank value becomes two single quotes. Otherwise only a missing quote is added at each
        // end: "%Acme" becomes "'%Acme'" and "Acme'" becomes "'Acme'".
        if(Dtils.isBlank(value)) {
            return "''";
        }
        if(!value.startsWith("'")) {
            value = "'"+value;
        }
        if(!value.endsWith("'")) {
            value += "'";
        }
        return value;
    }
}
