/*
 * Lets the user find field names of one object by a wildcard pattern and hand them to a consumer.
 * Creating the dialog area loads the object's field set inside a progress dialog, from the
 * connection cache or a SobjectFieldSetInitializerJob, and leaves out names already picked; dotted
 * parent-field names are kept only when parent levels are asked for. Edits to the pattern narrow
 * the shown list through a FieldSearchJob. In multi mode, Add passes names to the consumer and
 * takes them off the list while the dialog stays open, and OK passes the final selection or all
 * shown matches.
 */
package com.raldefen.renrotix.internal.querybuilder;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ItemsList;
import com.raldefen.renrotix.internal.common.widgets.RfeSelectionAdapter;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.SobjectFieldSetInitializerJob;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FieldsPickerDialog extends Dialog {
	private Text txtPattern;
	private Connection conn;
	private SobjectDetails sobject;
	/**
	 * Field names loaded for the current level setting, minus picked ones, sorted ignoring case;
	 * every pattern search runs over this list.
	 */
	private List<String> availableFields = new ArrayList<String>();
	private Button btnParentFields;
	private org.eclipse.swt.widgets.List fieldsList;
	/**
	 * Names currently shown in the list widget.
	 */
	private ItemsList<String> matchedFields = new ItemsList<String>(String.CASE_INSENSITIVE_ORDER, true);
	private boolean multi;
	/**
	 * Not null while a search is pending, so further edits update that job's pattern instead of
	 * scheduling another.
	 */
	private FieldSearchJob searchJob = null;
	private Consumer<ItemsList<String>> pickedFieldsConsumer;
	private List<String> pickedFields;
	/**
	 * Dotted names containing any of these strings, anywhere in the name, are left out of the
	 * parent fields.
	 */
	private List<String> unimportantRelFields = Dtils.listOf("ConnectionReceived", "ConnectionSent", "LastModifiedBy",
			"CreatedBy");
	private Combo cboLevels;
	private Label lblLevels;
	private boolean showRelFields;

	/**
	 * Create the dialog.
	 */
	public FieldsPickerDialog(Shell parentShell, Connection conn, SobjectDetails sobject, boolean multi,
	        boolean showRelFields, List<String> pickedFields, Consumer<ItemsList<String>> pickedFieldsConsumer) {
		super(parentShell);
		this.conn = conn;
		this.sobject = sobject;
		this.multi = multi;
		this.showRelFields = showRelFields;
		this.pickedFields = Dtils.listOf(pickedFields);
		// A null list of picked names becomes an empty list, so later contains and addAll calls
		// have a list to work on.
		if (pickedFields == null) {
			this.pickedFields = new ArrayList<>();
		}
		this.pickedFieldsConsumer = pickedFieldsConsumer;

		setShellStyle(SWT.CLOSE | SWT.MAX | SWT.RESIZE | SWT.PRIMARY_MODAL);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(4, false));

		txtPattern = new Text(container, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		txtPattern.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Down arrow in the search box moves focus to the list so results can be picked
				// from the keyboard.
				if (e.keyCode == SWT.ARROW_DOWN) {
					fieldsList.setFocus();
				}
			}
		});
		txtPattern.addModifyListener(e -> {
			if (searchJob == null) {
				searchJob = new FieldSearchJob(availableFields, txtPattern.getText(), updatedFields -> {
					// Cleared first inside the callback, so the next edit schedules a fresh job.
					searchJob = null;
					matchedFields.clear();
					matchedFields.add(updatedFields);
					fieldsList.setItems(matchedFields.getItemsArray(new String[matchedFields.size()]));
				});
				Utils.scheduleJob(searchJob);
			} else {
				searchJob.setPattern(txtPattern.getText());
			}
		});
		txtPattern.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// btnParentFields, lblLevels and cboLevels exist only when relation fields are shown;
		// updateAvailableFields tests showRelFields before it touches them.
		if (showRelFields) {
			btnParentFields = new Button(container, SWT.CHECK);
			btnParentFields.setText("Show Parent Fields");
			btnParentFields.addSelectionListener(new RfeSelectionAdapter() {
				@Override
				public void rfeWidgetSelected(SelectionEvent e) {
					updateAvailableFields();
				}
			});

			lblLevels = new Label(container, SWT.NONE);
			lblLevels.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
			lblLevels.setText("Levels");

			cboLevels = new Combo(container, SWT.READ_ONLY);
			cboLevels.addSelectionListener(new RfeSelectionAdapter() {
				@Override
				public void rfeWidgetSelected(SelectionEvent e) {
					updateAvailableFields();
				}
			});
			cboLevels.setItems(new String[] { "1", "2", "3", "4", "5" });
			cboLevels.setText("1");
			// Level choice stays disabled until the parent-fields box is checked.
			cboLevels.setEnabled(false);
		}

		int style = SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER | SWT.CHECK;
		if (multi)
			style |= SWT.MULTI;

		fieldsList = new org.eclipse.swt.widgets.List(container, style);
		// In multi mode a double-click adds the names at once and clears the selection; in single
		// mode it acts as OK.
		fieldsList.addMouseListener(Utils.mouseDoubleClick(event -> {
			if (multi) {
				addFields();
				fieldsList.setSelection(new int[0]);
			} else
				okPressed();
		}));

		fieldsList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 8, 1));
		fieldsList.setFont(Utils.getGridTextFont());

		// First load of the field set when the dialog area is built.
		updateAvailableFields();
		return container;
	}

	/**
	 * A blank pattern shows all available names; otherwise both the name and the pattern are
	 * lowercased before WildCardCompare, so matching ignores case.
	 */
	protected void updateFields() {
		matchedFields.clear();
		if (Dtils.isBlank(txtPattern.getText())) {
			matchedFields.add(availableFields);
		} else {
			matchedFields.add(availableFields.stream().filter(
					field -> WildCardCompare.matches(field.toLowerCase(), txtPattern.getText().toLowerCase())).collect(Collectors.toList()));
		}

		fieldsList.setItems(matchedFields.getItemsArray(new String[matchedFields.size()]));
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, multi ? "Add and Close" : "Select", true);
		createButton(parent, IDialogConstants.CANCEL_ID, multi ? "Close" : "Cancel", false);
		if (multi) {
			// Extra button with id 999 whose listener adds names without closing the dialog.
			Button btnAdd = createButton(parent, 999, "Add", false);
			btnAdd.addSelectionListener(new RfeSelectionAdapter() {
				@Override
				public void rfeWidgetSelected(SelectionEvent e) {
					addFields();
				}
			});
		}
	}

	private void addFields() {
		// With no consumer there is nowhere to send names, so nothing happens.
		if (pickedFieldsConsumer == null)
			return;

		ItemsList<String> newPickedFields = new ItemsList<String>(String.CASE_INSENSITIVE_ORDER, true);
		// Selected names win; with no selection every name shown at the moment is added.
		if (fieldsList.getSelection().length != 0) {
			newPickedFields.clear();
			newPickedFields.add(fieldsList.getSelection());
		} else {
			newPickedFields.add(matchedFields.getItems());
		}

		pickedFieldsConsumer.accept(newPickedFields);
		// Recorded as picked so they are hidden now and on any later reload of the field set.
		pickedFields.addAll(newPickedFields.getItems());
		buildPickedFieldsMap();
		// The shown list is rebuilt without the names just passed on, so the same name is not
		// offered twice.
		ItemsList<String> newMatchedList = new ItemsList<String>(String.CASE_INSENSITIVE_ORDER, true);
		matchedFields.getItems().forEach(item -> {
			if (!pickedFields.contains(item)) {
				newMatchedList.add(item);
			}
		});

		matchedFields = newMatchedList;
		fieldsList.setItems(matchedFields.getItemsArray(new String[matchedFields.size()]));
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(499, 373);
	}

	public List<String> getMatchedFields() {
		return matchedFields.getItems();
	}

	private void updateAvailableFields() {
		// The pattern box stays disabled while the field set reloads and is turned back on inside
		// the syncExec block below.
		txtPattern.setEnabled(false);
		if (showRelFields) {
			cboLevels.setEnabled(btnParentFields.getSelection());
		}

		// 0 when relation fields are hidden or the box is unchecked, otherwise the chosen level,
		// with 1 if the text does not parse; for example, checked with "3" gives 3.
		int parentLevels = showRelFields ? !btnParentFields.getSelection() ? 0
		        : Dtils.parseInt(cboLevels.getText(), 1) : 0;

		Utils.runInProgressDialog("Refreshing fields list...", IProgressMonitor.UNKNOWN,
				(IProgressMonitor monitor) -> {
					// Built once per reload; its keys ignore case, so a picked "name" also hides
					// "Name".
					Map<String, String> pickedFieldsMap = buildPickedFieldsMap();
					initSobjectFieldSet(monitor, parentLevels,
							fieldSet -> {
								availableFields.clear();
								fieldSet.forEach(field -> {
									// A dotted name is a parent field: kept only when levels are
									// above 0, not yet picked, and free of every unimportant
									// string, so "CreatedBy.Name" is dropped.
									if (field.contains(".")) {
										if (parentLevels > 0) {
											if (!pickedFieldsMap.containsKey(field)) {
												boolean unimportantField = unimportantRelFields.stream()
														.filter(unimportantRelField -> field
																.contains(unimportantRelField))
														.findAny().isPresent();
												if (!unimportantField) {
													availableFields.add(field);
												}
											}
										}
									} else {
										if (!pickedFieldsMap.containsKey(field)) {
											availableFields.add(field);
										}
									}
								});
								availableFields.sort((f1, f2) -> f1.compareToIgnoreCase(f2));
								// After the list is rebuilt and sorted, the widgets are refreshed
								// through Utils.syncExec and the pattern box is enabled again.
								Utils.syncExec(() -> {
									updateFields();
									txtPattern.setEnabled(true);
								});
							});
				});
	}

	/**
	 * Picked names as keys in a TreeMap that ignores case; the empty-string values are not used.
	 */
	private Map<String, String> buildPickedFieldsMap() {
		Map<String, String> pickedFieldsMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		pickedFields.forEach(field -> pickedFieldsMap.put(field, ""));
		return pickedFieldsMap;
	}

	@Override
	protected void okPressed() {
		// The selection replaces the matches; with no selection the consumer gets every name still
		// shown.
		if (fieldsList.getSelection().length != 0) {
			matchedFields.clear();
			matchedFields.add(fieldsList.getSelection());
		}

		if (pickedFieldsConsumer != null) {
			pickedFieldsConsumer.accept(matchedFields);
		}

		super.okPressed();
	}

	/**
	 * With no object set it returns at once and the consumer is never called.
	 */
	private void initSobjectFieldSet(IProgressMonitor monitor, int levels,
	        Consumer<List<String>> fieldsConsumer) {
		if (sobject == null) {
			return;
		}

		// One cache entry per object and level, with the name lowercased, for example
		// "account-fields-level2".
		String cacheKey = sobject.getName().toLowerCase() + "-fields-level" + levels;
		List<String> fieldsSet = (List<String>) conn.getCache(cacheKey, List.class);
		if (fieldsSet == null) {
			// On a miss the job runs right here with the given monitor; its result is cached with
			// a lifetime of Utils.hoursToSecs(24) and then passed on.
			new SobjectFieldSetInitializerJob(conn, sobject, levels, fieldSet -> {
				conn.setCache(cacheKey, fieldSet, Utils.hoursToSecs(24));
				fieldsConsumer.accept(fieldSet);
			}).run(monitor);
		} else {
			fieldsConsumer.accept(fieldsSet);
		}
	}
}
