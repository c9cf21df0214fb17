/*
 * Shows which resources a set of prosets can access, split by a sash into a checkbox filter of
 * resource types and a grid of access rows. Checking or unchecking a type in the filter calls
 * handleSelection, which passes all currently checked types to the grid. The connection and
 * prosets are only stored here and handed on to the grid.
 */
package com.raldefen.renrotix.internal.manageprosets;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.datatable.Datatable;
import com.raldefen.renrotix.internal.common.datatable.DatatableOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeMarginComposite;
import com.raldefen.renrotix.internal.common.widgets.RfeSash;
import com.raldefen.renrotix.internal.common.widgets.RfeTabFolder;
import com.raldefen.renrotix.internal.common.widgets.RfeToolBar;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.manageprosets.model.ProsetResourceType;
import com.raldefen.renrotix.internal.prosetgroups.model.Proset;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ViewProsetAccessWidget extends RfeMarginComposite {

    private List<Proset> prosets;
    private RfeToolBar tb;
    private Connection conn;

    private RfeTabFolder tabFolder;
    private Datatable<ProsetResourceType> filter;

    private ViewProsetAccessGrid grid;

    public ViewProsetAccessWidget(Composite parent, Connection conn, List<Proset> prosets) {
        super(parent);
        this.conn = conn;
        this.prosets = prosets;

        RfeSash sash = new RfeSash(this, SWT.HORIZONTAL);

        createFilterGrid(sash);
        createGrid(sash);

        sash.setSizes(10, 70);

    }

    private void createFilterGrid(RfeSash sash) {
        DatatableOptions<ProsetResourceType> options = new DatatableOptions<>();
        options.setCheckboxTree(true);
        options.setShowRowNums(false);
        // The handler reads the grid field, so createGrid must run before any check event can
        // reach handleSelection.
        options.setSelectionHandler(val -> handleSelection());

        filter = new Datatable<>(sash, options);
        // The enum does not override toString, so the types are listed alphabetically by constant
        // name.
        filter.setInput(Arrays.asList(ProsetResourceType.values()).stream() //
                .sorted(TypeUtils.compare(t -> t.toString())) //
                .collect(Collectors.toList()));
    }

    private void handleSelection() {
        grid.setTypes(filter.getCheckedSelections());
    }

    private void createGrid(RfeSash sash) {
        // Until the user checks something in the filter, the grid is limited to the Object type.
        grid = new ViewProsetAccessGrid(sash, conn, prosets, Dtils.listOf(ProsetResourceType.Object));
    }

}
