/*
 * Shows a filterable table that explains the icons used across the UI. getItems builds a fixed
 * list of UILegend rows, each with an icon string, a category and a description, and sorts it by
 * category. The list is handed once to a Datatable with three columns. The first column shows only
 * the row's icon image, and its text is always empty. Some icon strings hold two
 * semicolon-separated paths, and the whole string is passed as is to UIResources.getImage.
 */
package com.raldefen.renrotix.internal.uilegend;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.RfeTitleAreaDialog;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableCol;
import com.raldefen.renrotix.internal.common.datatable.DatatableColType;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.ui.UIResources;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class IconsLegendDialog extends RfeTitleAreaDialog {
    /**
     * Create the dialog.
     */
    public IconsLegendDialog(Shell parentShell) {
        super(parentShell, "IconsLegendDialog", false);

        // Turns off the help button for this dialog.
        setHelpAvailable(false);
    }

    /**
     * Create contents of the dialog.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new RfeMarginComposite(area);

        setTitle("Renrotix Icons Legend");

        DatatableOptions<UILegend> options = new DatatableOptions<>();
        // Enables the Datatable's filter option for this table.
        options.setShowFilter(true);
        
        // Text for the Icon column is always the empty string, so the narrow 50-pixel column shows
        // only the image set below.
        DatatableCol<UILegend> col = options.addColumn("Icon", DatatableColType.text, 50, v -> "");
        // The image is looked up from the row's full icon string, including any pair of paths
        // joined by a semicolon.
        col.setImageProvider(v -> UIResources.getImage(v.getIcon()));
        
        // Category and description are plain text columns; description gets the widest share
        // because its entries are full sentences.
        options.addColumn("Category", DatatableColType.text, 125, UILegend::getCategory);
        options.addColumn("Description", DatatableColType.text, 500, UILegend::getDescription);

        Datatable<UILegend> dt = new Datatable<>(container, options);
        // The table is filled once, when the dialog area is built; nothing refreshes it later.
        dt.setInput(getItems());

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(700, 600);
    }
    
    private List<UILegend> getItems() {
        // Several entries share the same icon string and differ only in their description, so the
        // description is what tells those rows apart. The order written here is grouped by
        // category, but the sort below decides the final order.
        List<UILegend> items = Dtils.listOf(new UILegend[] {
            new UILegend("icons2/db_set_breakpoint_green.png;icons2/db_set_breakpoint_green_dark.png", "Diff", "Added (available in Source but not in Target)"),
            new UILegend("icons2/db_set_breakpoint.png;icons2/db_set_breakpoint_dark.png", "Diff", "Deleted (available in Target but not in Source)"),
            new UILegend("icons2/db_no_suspend_breakpoint.png;icons2/db_no_suspend_breakpoint_dark.png", "Diff", "Modified (available in both Source/Target and content is different)"),
            new UILegend("icons2/db_muted_breakpoint.png;icons2/db_muted_breakpoint_dark.png", "Diff", "Same (available in both Source/Target and content is same)"),
            new UILegend("diff-unknown.png", "Diff", "Diff Not Calculated (available in Source/Target but diff status is not calculated yet)"),
            
            new UILegend("icons2/parameter.png", "Profile/Permsets", "Profile Standard"),
            new UILegend("icons2/parameter.png", "Profile/Permsets", "Profile Custom"),
            new UILegend("icons2/property.png", "Profile/Permsets", "Permission Set Standard"),
            new UILegend("icons2/property.png", "Profile/Permsets", "Permission Set Custom"),
            
            new UILegend("icons2/toolWindowDatabaseGreen.png;icons2/toolWindowDatabaseGreen_dark.png", "Connection", "Connection which is connected to Salesforce org"),
            new UILegend("icons2/toolWindowDatabase.png;icons2/toolWindowDatabase_dark.png", "Connection", "Connection which is not connected to Salesforce Org"),
            
            new UILegend("icons2/xml.png", "Metadata", "Metadata File"),
            new UILegend("icons2/xml.png", "Metadata", "Metadata File, whose details not fetched yet"),
            new UILegend("icons2/xml.png", "Metadata", "Recenty used Metadata Files"),
            new UILegend("icons2/Module.png", "Metadata", "Metadata Folder"),
            
            new UILegend("icons2/class.png", "Object", "Custom Data Object, Custom Settings or Custom Metadata"),
            new UILegend("icons2/functionRun.png", "Object", "Favorite Object"),
            new UILegend("icons2/object_scala.png", "Object", "Standard Data Object"),
            new UILegend("icons2/method.png", "Object", "Standard non-Data Object (Metadata, History, Share objects etc)"),
            
            new UILegend("icons2/supertypes.png;icons2/supertypes_dark.png", "Field", "Parent Field"),
            new UILegend("icons2/supertypes.png;icons2/supertypes_dark.png", "Field", "Custom Parent Field"),
            new UILegend("icons2/subtypes.png;icons2/subtypes_dark.png", "Field", "Child Field"),
            new UILegend("icons2/subtypes.png;icons2/subtypes_dark.png", "Field", "Custom Child Field"),
            new UILegend("icons2/codeAssistantFunction.png", "Field", "Custom Field"),
            new UILegend("icons2/codeAssistantField.png", "Field", "Standard Field"),
            new UILegend("icons2/codeAssistantField.png", "Field", "Standard Id Field"),
            new UILegend("icons2/codeAssistantField.png", "Field", "Standard Name Field"),
        });

        // Rows are ordered by the category key alone, and descriptions play no part in the order.
        items.sort(TypeUtils.compare(v -> v.getCategory()));
        
        return items;
    }
}
