/*
 * Builds the NatTable configuration for a datagrid from its DatagridOptions. configureRegistry is
 * the entry point. It registers per-label images and painters, fixed and caller-supplied color
 * styles, alignment styles, the editable rule and the grid-wide display converter. The protected
 * configure and register helpers are not called from configureRegistry; each binds an editor, a
 * painter or both to one label so they can be attached per column. Every registration goes through
 * the given IConfigRegistry, where a later registration for the same attribute, display mode and
 * label takes the place of an earlier one.
 */
package com.raldefen.renrotix.internal.common.datagrid;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.ui.UIResources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.data.convert.DisplayConverter;
import org.eclipse.nebula.widgets.nattable.data.convert.IDisplayConverter;
import org.eclipse.nebula.widgets.nattable.edit.EditConfigAttributes;
import org.eclipse.nebula.widgets.nattable.edit.editor.CheckBoxCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.editor.ComboBoxCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.editor.EditorSelectionEnum;
import org.eclipse.nebula.widgets.nattable.edit.editor.MultiLineTextCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.editor.TextCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.gui.AbstractDialogCellEditor;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.painter.cell.ButtonCellPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.CheckBoxPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.ComboBoxPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.ImagePainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.TextPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.decorator.BeveledBorderDecorator;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public class DatagridDefaultConfigProvider implements DatagridConfigProvider {
	/**
	 * Source of every setting configureRegistry reads; it is held by reference, so changes made
	 * before configureRegistry runs are picked up.
	 */
	private DatagridOptions options;

	public DatagridDefaultConfigProvider(DatagridOptions options) {
		this.options = options;
	}

	@Override
	public void configureRegistry(IConfigRegistry configRegistry) {
		// Image painters are registered first, in NORMAL mode only. A label that also appears in
		// getCellPainters is overwritten by the next loop, because that loop registers the same
		// attribute, mode and label afterwards.
		for (String label : options.getCellImages().keySet()) {
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
					new ImagePainter(UIResources.getImage(options.getCellImages().get(label))), DisplayMode.NORMAL,
					label);
		}

		for (String label : options.getCellPainters().keySet()) {
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
					options.getCellPainters().get(label), DisplayMode.NORMAL, label);
		}

		// The four-argument calls fix both background and text color, while the three-argument
		// calls set only the background and leave the text color to other styles.
		addLabelColorStyle(configRegistry, "RENROTIX_NULL", UIResources.getColorNullBg(),UIResources.getColorNullFg());
		addLabelColorStyle(configRegistry, "RENROTIX_NULL2", UIResources.getColorNull2(),UIResources.getColorNullFg());
		addLabelColorStyle(configRegistry, "RENROTIX_NULL3", UIResources.getColorNull3(),UIResources.getColorNullFg());
		addLabelColorStyle(configRegistry, "RENROTIX_NEW", UIResources.getColorNew());
		addLabelColorStyle(configRegistry, "RENROTIX_NEW_DARK1", UIResources.getColorNewDark1());
		addLabelColorStyle(configRegistry, "RENROTIX_UPDATED", UIResources.getColorUpdated(),UIResources.getColorHighlightFg());
		addLabelColorStyle(configRegistry, "RENROTIX_UPDATED_DARK1", UIResources.getColorUpdatedDark1(),UIResources.getColorHighlightFg());
		addLabelColorStyle(configRegistry, "RENROTIX_ERROR_ROW", UIResources.getColorError(),UIResources.getColorErrorFg());
		addLabelColorStyle(configRegistry, "RENROTIX_DELETED", UIResources.getColorDeletedBg(),UIResources.getColorDeletedFg());
		addLabelColorStyle(configRegistry, "RENROTIX_DELETED2", UIResources.getColorDeletedDark1());
		addLabelColorStyle(configRegistry, "RENROTIX_HIGHLIGHT", UIResources.getColorHighlightBg(),UIResources.getColorHighlightFg());
		addLabelColorStyle(configRegistry, "RENROTIX_HIGHLIGHT2", UIResources.getColorHighlight2(),UIResources.getColorHighlightFg());
		addLabelColorStyle(configRegistry, "RENROTIX_HIGHLIGHT3", UIResources.getColorHighlight3(),UIResources.getColorHighlightFg());
		
		
		// These run after the fixed RENROTIX_* styles, so an entry with one of those names
		// replaces that built-in style.
		if (options.getCellBgColors() != null) {
			for (String label : options.getCellBgColors().keySet()) {
                addLabelColorStyle(configRegistry, label, UIResources.getColor(options.getCellBgColors().get(label)));
            }
		}
		

		// Alignments
		addHAlignStyle(configRegistry, "RENROTIX_HALIGN_LEFT", HorizontalAlignmentEnum.LEFT);
		addHAlignStyle(configRegistry, "RENROTIX_HALIGN_CENTER", HorizontalAlignmentEnum.CENTER);
		addHAlignStyle(configRegistry, "RENROTIX_HALIGN_RIGHT", HorizontalAlignmentEnum.RIGHT);
		// The row header takes its alignment from the row provider, falling back to LEFT when
		// there is none.
		addHAlignStyle(configRegistry, GridRegion.ROW_HEADER, options.getRowProvider() == null ? HorizontalAlignmentEnum.LEFT
				: options.getRowProvider().getHorizontalAlign());

		// The rule is registered without a mode or label, so it covers every cell; with no rule in
		// the options, firstNotNull picks ALWAYS_EDITABLE.
		if (options.isEditable()) {
			configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITABLE_RULE,
					Dtils.firstNotNull(options.getEditableRule(), IEditableRule.ALWAYS_EDITABLE));
		}

		// Separate instances for NORMAL and EDIT with no label make this the default converter for
		// all cells. A converter registered for a specific label, such as the boolean one in
		// configureCheckboxEditor2, wins for that label.
		configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER, new DatagridDisplayConverter(options), DisplayMode.NORMAL);
		configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER, new DatagridDisplayConverter(options), DisplayMode.EDIT);
	}

	/**
	 * Passing null as the text color makes the four-argument overload skip FOREGROUND_COLOR.
	 */
	protected void addLabelColorStyle(IConfigRegistry configRegistry, String label, Color bgColor) {
		addLabelColorStyle(configRegistry, label, bgColor, null);
	}

	/**
	 * The style holds only HORIZONTAL_ALIGNMENT, registered for the label in NORMAL mode, with no
	 * colors set on it.
	 */
	protected void addHAlignStyle(IConfigRegistry configRegistry, String label, HorizontalAlignmentEnum halign) {
		Style style = new Style();
		style.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, halign);
		configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, style, DisplayMode.NORMAL,
				label);
	}

	/**
	 * A background is always set, even a null one; a foreground is set only for a non-null
	 * textColor.
	 */
	protected void addLabelColorStyle(IConfigRegistry configRegistry, String label, Color bgColor, Color textColor) {
        Style style = new Style();
        style.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, bgColor);
        if (textColor != null) {
        	style.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, textColor);
        }
		configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, style, DisplayMode.NORMAL,
				label);
    }

	/**
	 * Binds a drop-down editor in EDIT mode and a combo painter in NORMAL mode to the label, with
	 * 10 as the editor's visible-item limit. With restrictedPicklist true free editing is off, so
	 * only listed values can be chosen; with false, typed text is accepted too.
	 */
	protected void configureComboEditor(IConfigRegistry registry, String label, List<? extends Object> values, boolean restrictedPicklist) {
		ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(values, 10);
		comboBoxCellEditor.setFreeEdit(!restrictedPicklist);
		registry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, comboBoxCellEditor,
				DisplayMode.EDIT, label);
		registry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
				new ComboBoxPainter(),
				DisplayMode.NORMAL, label);
	}

	/**
	 * Edits with a CheckBoxCellEditor and paints with an image CheckBoxPainter. Returning true
	 * from activateAtAnyPosition lets a click anywhere in the cell start the edit, not only a
	 * click over the box. The label also gets the boolean converter in NORMAL mode, replacing the
	 * grid-wide DatagridDisplayConverter for these cells.
	 */
	protected void configureCheckboxEditor2(IConfigRegistry configRegistry, String label) {
		CheckBoxCellEditor chkEditor = new CheckBoxCellEditor(){
			@Override
			public boolean activateAtAnyPosition() {
				return true;
			}
		};
		configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR,
				chkEditor, DisplayMode.EDIT, label);

		configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
				new CheckBoxPainter(UIResources.getImage("icons2/checkmark.png;icons2/checkmark_dark.png"),
						UIResources.getImage("")), //$NON-NLS-1$
				DisplayMode.NORMAL, label);

		configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER,
				getBooleanConverter(), DisplayMode.NORMAL, label);

	}

	/**
	 * Both directions go through TypeUtils.toBoolean, so the value painted and the value written
	 * back on edit are its result rather than the cell's original object.
	 */
	private IDisplayConverter getBooleanConverter() {
		return new DisplayConverter() {
			@Override
			public Object canonicalToDisplayValue(Object canonicalValue) {
				return TypeUtils.toBoolean(canonicalValue);
			}

			@Override
			public Object displayToCanonicalValue(Object displayValue) {
				return TypeUtils.toBoolean(displayValue);
			}
		};
	}
	
	/**
	 * Edits through a two-entry combo of the strings true and false, with free editing off so
	 * nothing else can be entered. setCanonicalValue turns the cell value into a string first, so
	 * a Boolean true matches the entry true when the editor opens.
	 */
	protected void configureCheckboxEditor(IConfigRegistry registry, String label) {
		ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(Dtils.listOf("true", "false"), 10) {
			@Override
			public void setCanonicalValue(Object canonicalValue) {
				super.setCanonicalValue(TypeUtils.toString(canonicalValue));
			} 
			
		};
		comboBoxCellEditor.setFreeEdit(false);
		registry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, comboBoxCellEditor,
				DisplayMode.EDIT, label);

		configureCheckboxPainter(registry, label);
	}

	protected void configureCheckboxPainter(IConfigRegistry registry, String label) {
		registry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
				new DatagridCheckBoxPainter(),
				DisplayMode.NORMAL, label);
	}

	/**
	 * EditorSelectionEnum.END places the cursor after the existing text when editing starts
	 * instead of selecting it.
	 */
	protected void configureTextEditor(IConfigRegistry registry, String label) {
		TextCellEditor editor = new TextCellEditor();
		editor.setSelectionMode(EditorSelectionEnum.END);
		registry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, editor,
				DisplayMode.EDIT, label);
		registry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
				new TextPainter(),
				DisplayMode.NORMAL, label);
	}

	/**
	 * Registers only a painter, no editor. The cell is drawn as a button whose raised and pressed
	 * looks wrap the same TextPainter, the second decorator using the lowered bevel. A click runs
	 * runner without the row, column or event, so one runner serves every cell of the label.
	 */
	protected void configureButtonEditor(IConfigRegistry registry, String label, Runnable runner) {
		TextPainter flatCellPainter = new TextPainter();
		ButtonCellPainter bcp = new ButtonCellPainter(new BeveledBorderDecorator(flatCellPainter), new BeveledBorderDecorator(flatCellPainter, false));
		bcp.addClickListener((natTable,  event) -> {
			runner.run();
		});
		registry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, bcp, DisplayMode.NORMAL, label);
	}

	/**
	 * Overriding openInline to true makes this editor always edit inside the cell, never in a
	 * dialog, whatever the configuration says. The false argument turns off line wrapping.
	 */
	protected void configureTextAreaEditor(IConfigRegistry registry, String label) {
		MultiLineTextCellEditor editor = new MultiLineTextCellEditor(false) {
			@Override
			public boolean openInline(IConfigRegistry configRegistry, List<String> configLabels) {
				return true;
			} 
		};
		editor.setSelectionMode(EditorSelectionEnum.END);
		registry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, editor,
				DisplayMode.EDIT, label);
		registry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
				new TextPainter(),
				DisplayMode.NORMAL, label);
	}

	/**
	 * Configures a multi-line editor to open in a dialog, with a left-aligned style registered for
	 * both NORMAL and EDIT modes and the dialog's title, icon, size, position and message.
	 */
	protected void registerMultiLineEditor(IConfigRegistry configRegistry, String label) {
		configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR,
				new MultiLineTextCellEditor(false), DisplayMode.NORMAL, label);

		configRegistry.registerConfigAttribute(EditConfigAttributes.OPEN_IN_DIALOG,
				Boolean.TRUE, DisplayMode.EDIT, label);

		Style cellStyle = new Style();
		cellStyle.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT,
				HorizontalAlignmentEnum.LEFT);
		configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE,
				cellStyle, DisplayMode.NORMAL, label);
		configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE,
				cellStyle, DisplayMode.EDIT, label);

		
		// Display.getCurrent returns null off the SWT UI thread, so this method must run on that
		// thread or the calls on display below fail.
		Display display = Display.getCurrent();
		Map<String, Object> editDialogSettings = new HashMap<String, Object>();
		editDialogSettings.put("DIALOG_SHELL_TITLE",
				"My custom value");
		editDialogSettings.put("DIALOG_SHELL_ICON",
				display.getSystemImage(SWT.ICON_WARNING));
		editDialogSettings
		.put("DIALOG_SHELL_RESIZABLE", Boolean.TRUE);
		Point size = new Point(400, 300);
		editDialogSettings.put("DIALOG_SHELL_SIZE", size);
		// Render the dialog in the middle of primary screen
		int screenWidth = display.getBounds().width;
		int screenHeight = display.getBounds().height;
		// The x coordinate divides the display width by twice the monitor count. With 3840 pixels
		// across 2 monitors and a 400-wide dialog, x is 3840 / 4 - 200 = 760. With 1080 pixels of
		// height and a 300-high dialog, y is 540 - 150 = 390.
		Point location = new Point(
				screenWidth / (2 * display.getMonitors().length) - size.x / 2,
				screenHeight / 2 - size.y / 2);
		editDialogSettings.put("DIALOG_SHELL_LOCATION",
				location);
		editDialogSettings.put("DIALOG_MESSAGE",
				"Enter Text:");

		configRegistry.registerConfigAttribute(
				EditConfigAttributes.EDIT_DIALOG_SETTINGS, editDialogSettings,
				DisplayMode.EDIT, label);
	}

	/**
	 * Only the editor is registered, in EDIT mode; the label's painter, style and converter come
	 * from other registrations.
	 */
	protected void registerDialogEditor(IConfigRegistry configRegistry,
			String label, AbstractDialogCellEditor dialogEditor) {
		configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR,
				dialogEditor, DisplayMode.EDIT, label);
	}

}
