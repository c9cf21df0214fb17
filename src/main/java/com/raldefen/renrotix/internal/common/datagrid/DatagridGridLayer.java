/*
 * Builds the grid's top-level NatTable GridLayer from the body's freeze layer and the column
 * header, row header and corner layers. It then replaces the default edit-mode bindings with a set
 * that follows DatagridOptions. The grid's built-in default configuration is switched off, and
 * init adds a DefaultGridLayerConfiguration back in which only the editing UI configuration is
 * overridden.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import org.eclipse.nebula.widgets.nattable.edit.action.KeyEditAction;
import org.eclipse.nebula.widgets.nattable.edit.action.MouseEditAction;
import org.eclipse.nebula.widgets.nattable.edit.config.DefaultEditBindings;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.config.DefaultGridLayerConfiguration;
import org.eclipse.nebula.widgets.nattable.ui.binding.UiBindingRegistry;
import org.eclipse.nebula.widgets.nattable.ui.matcher.CellEditorMouseEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.matcher.KeyEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.matcher.LetterOrDigitKeyEventMatcher;
import org.eclipse.swt.SWT;

public class DatagridGridLayer {

	private GridLayer gridLayer;

	public DatagridGridLayer(DatagridBodyLayer bodyLayer, DatagridColumnHeaderLayer columnHeaderLayer, DatagridRowHeaderLayer rowHeaderLayer,
			DatagridCornerLayer cornerLayer, DatagridOptions options) {
		
		// The last argument false turns off the GridLayer's built-in default configuration, so
		// init below can add one back with different edit bindings.
		gridLayer = new GridLayer(bodyLayer.getCompositeFreezeLayer(), columnHeaderLayer.getColumnLayer(), rowHeaderLayer.getRowHeaderLayer(),
			cornerLayer.getCornerLayer(), false) {
			
			@Override
			protected void init(boolean useDefaultConfiguration) {
				super.init(useDefaultConfiguration);
				
				addConfiguration(new DefaultGridLayerConfiguration(this) {
					
					// copy the code from DefaultEditBindings but use custom matcher for MouseEventMatcher
					@Override
					protected void addEditingUIConfig() {
						addConfiguration(new DefaultEditBindings() {
							// super.configureUiBindings is not called, so this configuration
							// registers only the key and mouse bindings listed here.
							@Override
							public void configureUiBindings(UiBindingRegistry uiBindingRegistry) {
								// Space bar to activate edit mode
								uiBindingRegistry.registerKeyBinding(
										new KeyEventMatcher(SWT.NONE, 32), 
										new KeyEditAction()
								);
								
								// F2 key without modifiers (NONE)
								uiBindingRegistry.registerKeyBinding(
										new KeyEventMatcher(SWT.NONE, SWT.F2),
										new KeyEditAction()
								);
								uiBindingRegistry.registerKeyBinding(
										new LetterOrDigitKeyEventMatcher(), 
										new KeyEditAction()
								);
								// Same letter and digit keys with MOD2 (Shift in SWT) held, so
								// typing a capital letter also starts editing.
								uiBindingRegistry.registerKeyBinding(
										new LetterOrDigitKeyEventMatcher(SWT.MOD2),
										new KeyEditAction()
								);
		
								// The click mode is read when these bindings are registered. In
								// both branches only clicks in the BODY region start a
								// MouseEditAction. Because editOnSingleClick defaults to false,
								// the default is a double click.
								if (options.isEditOnSingleClick()) {
									uiBindingRegistry.registerSingleClickBinding(
											new CellEditorMouseEventMatcher(GridRegion.BODY),
											new MouseEditAction()
									);
								} else {
									uiBindingRegistry.registerDoubleClickBinding(
										new CellEditorMouseEventMatcher(GridRegion.BODY),
										new MouseEditAction()
									);
								}
								
							}
						});
					}
					
				});
			}
		};
	}

	public GridLayer getGridLayer() {
		return gridLayer;
	}

}
