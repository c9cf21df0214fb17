/*
 * Builds the right-click context menu for a grid of SOQL query results. The entries shown depend
 * on the query kind, the grid's selection and anchor cell, the grid's capability flags and the
 * license tier. populateMenu is the entry point: count queries stop early, and other queries get,
 * in order, view and navigation items, refresh and batch fetching, record creation, cloning and
 * deletion, bulk cell-setting submenus, and finally copy and export. Each entry is a lambda that
 * calls back into the grid, the connection, ExecutionUtils or a shared service when chosen. Export
 * flattens grid rows into generic records keyed by output field names derived from the query's
 * response names.
 */
package com.raldefen.renrotix.internal.view.soqlresult;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.RfeMenuManager;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuProvider;
import com.raldefen.renrotix.internal.common.datagrid.DatagridMenuRequest;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecord;
import com.raldefen.renrotix.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.renrotix.internal.connection.model.query.SoqlQueryState;
import com.raldefen.renrotix.internal.connection.model.sobject.ChildField;
import com.raldefen.renrotix.internal.connection.model.sobject.PicklistValue;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.renrotix.internal.connection.model.sobject.SobjectField;
import com.raldefen.renrotix.internal.editor.queryeditor.ExecutionUtils;
import com.raldefen.renrotix.internal.export.ExportManager;
import com.raldefen.renrotix.internal.license.limits.LicenseLimits;
import com.raldefen.renrotix.internal.model.ParentField;
import com.raldefen.renrotix.internal.urls.UrlsService;
import com.raldefen.renrotix.internal.urls.model.UrlEntry;
import com.raldefen.renrotix.internal.utils.ActionsManager;
import com.raldefen.renrotix.internal.utils.MenuProvider;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.internal.view.recordhierarchy.HierarchyReaderJob;
import com.raldefen.renrotix.internal.view.recordhierarchy.HierarchyReaderJobParms;
import com.raldefen.renrotix.internal.view.recordhierarchy.HierarchyRecord;
import com.raldefen.renrotix.ui.view.recordhierarchy.RecordHierarchyView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class SoqlDatagridMenuBuilder implements DatagridMenuProvider {
	/**
	 * Shared ActionsManager singleton, used here to open an sobject from the Actions Other
	 * submenu.
	 */
	private ActionsManager actions = ActionsManager.instance;
	/**
	 * Query state given at construction: it marks count queries, supplies the SOQL for the query
	 * plan and the sobject name for attachment import; export instead reads
	 * soqlGrid.getQueryState() when it runs.
	 */
	private SoqlQueryState queryState;
	private Connection conn;
	private SoqlDatagridDataProvider dataProvider;
	private SoqlDatagrid soqlGrid;

	/**
	 * The argument named records is the query state, not a record list; the grid is the target of
	 * nearly every menu action.
	 */
	public SoqlDatagridMenuBuilder(SoqlDatagrid soqlDatagrid, Connection conn, SoqlQueryState records,
			SoqlDatagridDataProvider dataProvider) {
		this.soqlGrid = soqlDatagrid;
		this.conn = conn;
		this.queryState = records;
		this.dataProvider = dataProvider;
	}

	@Override
	public void populateMenu(DatagridMenuRequest req) {
		RfeMenuManager mgr = req.getMenuManager();
		// For count queries the menu holds only View Soql, and every other section is skipped.
		if (queryState.isCountQuery()) {
			addCountQueryMenuItems(mgr, soqlGrid);
			return;
		}

		boolean newRecordsAllowed = soqlGrid.isNewRecordsAllowed();
		boolean editsAllowed = soqlGrid.isEditsAllowed();

		List<SfdcRecord> selectedRecords = soqlGrid.getSelectedRecords();
		// Records whose getId returns null are dropped, so this list can be shorter than
		// selectedRecords and positions in the two lists need not line up.
		List<String> selectedRecordIds = selectedRecords.stream().map(rec -> rec.getId()).filter(Objects::nonNull)
				.collect(Collectors.toList());
		// The first selected record drives the single-record items below; it is null when nothing
		// is selected.
		SfdcRecord selectedRecord = selectedRecords.isEmpty() ? null : selectedRecords.get(0);
		
		addViewMenuItems(req, mgr, selectedRecord, selectedRecords, selectedRecordIds);
		
		if (soqlGrid.isRefreshAvailable()) {
			mgr.add(new Separator());
			mgr.add("Refresh", () -> soqlGrid.refresh());

			// Auto refresh needs a toolbar to attach its settings to, and a paid license.
			if (soqlGrid.getToolbar() != null && LicenseLimits.instance.isPaid()) {
				mgr.addMenu("Refresh Auto", null, autoMenu -> {
					MenuProvider.addSoqlAutoRefreshMenuItems(soqlGrid.getToolbar(), autoMenu);
				});
			}
		}

		// Batch choices grow by tier: every license gets 1; paid adds 2 to 4; ProPlus adds 5 and
		// 10; Enterprise adds 15 up to 1000 plus All, which passes Integer.MAX_VALUE as the batch
		// count.
		if (editsAllowed && soqlGrid.isNextBatchAvailable()) {
			MenuManager fetchMenu = new MenuManager("Fetch Next");
			fetchMenu.add(Utils.newAction("1 Batch", () -> soqlGrid.fetchNextBatch(1)));

			if (LicenseLimits.instance.isPaid()) {
				fetchMenu.add(Utils.newAction("2 Batches", () -> soqlGrid.fetchNextBatch(2)));
				fetchMenu.add(Utils.newAction("3 Batches", () -> soqlGrid.fetchNextBatch(3)));
				fetchMenu.add(Utils.newAction("4 Batches", () -> soqlGrid.fetchNextBatch(4)));

				if (LicenseLimits.instance.isProPlus()) {
					fetchMenu.add(Utils.newAction("5 Batches", () -> soqlGrid.fetchNextBatch(5)));
					fetchMenu.add(Utils.newAction("10 Batches", () -> soqlGrid.fetchNextBatch(10)));

					if (LicenseLimits.instance.isEnterprise()) {
						fetchMenu.add(Utils.newAction("15 Batches", () -> soqlGrid.fetchNextBatch(15)));
						fetchMenu.add(Utils.newAction("25 Batches", () -> soqlGrid.fetchNextBatch(25)));
						fetchMenu.add(Utils.newAction("50 Batches", () -> soqlGrid.fetchNextBatch(50)));
						fetchMenu.add(Utils.newAction("100 Batches", () -> soqlGrid.fetchNextBatch(100)));
						fetchMenu.add(Utils.newAction("500 Batches", () -> soqlGrid.fetchNextBatch(500)));
						fetchMenu.add(Utils.newAction("1000 Batches", () -> soqlGrid.fetchNextBatch(1000)));

						fetchMenu.add(new Separator());
						fetchMenu.add(
								Utils.newAction("All Batches", () -> soqlGrid.fetchNextBatch(Integer.MAX_VALUE)));
					}
				}
			}

			mgr.add(fetchMenu);
		}

		mgr.separator();

		// Without inline new rows, New Record goes through ExecutionUtils by sobject name and
		// Clone clones every selected Id. With inline rows, both act on the anchor cell in the
		// grid itself.
		if (LicenseLimits.instance.isPaid()) {
			if (!newRecordsAllowed) {
				mgr.add(Utils.newAction("New Record", () -> ExecutionUtils.newRecord(conn, soqlGrid.getSobject().getName())));

				// Clone is offered only when the first selected record has an Id, though the
				// action clones all non-null selected Ids.
				if (selectedRecord != null && selectedRecord.hasId()) {
					mgr.add(Utils.newAction("Clone Record",
							() -> ExecutionUtils.cloneRecords(conn, soqlGrid.getSobject().getName(), selectedRecordIds)));
				}
			} else {
				mgr.add(Utils.newAction("New Record", () -> soqlGrid.addNewRow(req.getAnchorColumn(), req.getAnchorRow())));

				// Inline cloning is offered only when the anchor row index is non-negative.
				if (req.getAnchorRow() >= 0) {
					mgr.add(Utils.newAction("Clone Record",
							() -> soqlGrid.duplicateRecord(req.getAnchorColumn(), req.getAnchorRow())));
				}
			}
		}

		// Delete marks the selected records through the grid and appears only when the request
		// reports a selection.
		if (req.isSelected() && !queryState.isCountQuery() && LicenseLimits.instance.isPaid()) {
			mgr.add(Utils.newAction("Delete Records", () -> soqlGrid.deleteMarkSelectedRecords()));
		}

		// The three Set Cells submenus share one builder and differ only in the target: all
		// selected cells, blank ones or non-blank ones.
		if (LicenseLimits.instance.isPaid()) {
			mgr.add(new Separator());
			mgr.addMenu("Set Selected Cells to", cmgr -> {
				addSetCellsMenuItems(cmgr, SetCellsTarget.selected_all);
			});
			mgr.addMenu("Set Selected Blank Cells to", cmgr -> {
				addSetCellsMenuItems(cmgr, SetCellsTarget.selected_blanks);
			});
			mgr.addMenu("Set Selected Non-Blank Cells to", cmgr -> {
				addSetCellsMenuItems(cmgr, SetCellsTarget.selected_nonblanks);
			});

			// Revert items need edits to be allowed; Save is offered to every paid license
			// regardless.
			if (editsAllowed) {
				mgr.add(Utils.newAction("Revert Selected Changes", () -> soqlGrid.clearSelectedChanges()));
				mgr.add(Utils.newAction("Revert All Changes", () -> soqlGrid.clearAllChanges()));
			}
			
			mgr.add(Utils.newAction("Save", () -> soqlGrid.save()));
		}

		// Copy and export always come last, for every non-count query and license.
		addCopyAndExport(req, mgr, selectedRecords, selectedRecordIds);
	}

	/**
	 * Items depend on the first selected column's field type, but only when exactly one column is
	 * selected and its field metadata resolves. Selecting two columns, or a column without
	 * metadata, falls to the generic list of eleven actions, including True and False.
	 */
	private void addSetCellsMenuItems(RfeMenuManager cmgr, SetCellsTarget target) {
		SobjectField sfld = null;

		int selectedFieldsCount = soqlGrid.getSelection().getSelectedColumnsCount();

		if (selectedFieldsCount > 0) {
			sfld = soqlGrid.getSobjectField(soqlGrid.getSelection().getSelectedColumns().get(0));
		}

		if (sfld != null && selectedFieldsCount == 1) {
			// Boolean fields get only True, False and Apply Formula.
			if (sfld.isTypeBoolean()) {
				cmgr.add("True", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.set_true);
				});
				cmgr.add("False", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.set_false);
				});
				cmgr.add("Apply Formula", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.formula);
				});
			} else if (sfld.isTypeDate() || sfld.isTypeDate()) {
				cmgr.add("New Value", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.new_value);
				});
				cmgr.add("Current Date/Time", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.current_datetime);
				});
				cmgr.add("Current Date", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.current_date);
				});
				cmgr.add("Null", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.set_null);
				});
				cmgr.add("Apply Formula", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.formula);
				});
			} else if (sfld.isTypePicklistBased()) {
				addSetCellsToPicklistMenuItems(cmgr, target, selectedFieldsCount, sfld);
				
				cmgr.add("New Value", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.new_value);
				});
				cmgr.add("Null", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.set_null);
				});
				cmgr.add("Apply Formula", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.formula);
				});
			} else {
				cmgr.add("New Value", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.new_value);
				});
				cmgr.add("Current Date/Time", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.current_datetime);
				});
				cmgr.add("Current Date", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.current_date);
				});
				cmgr.add("Null", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.set_null);
				});
				cmgr.add("Current User Id", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.current_user_id);
				});
				cmgr.add("Current Username", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.current_user_username);
				});
				cmgr.add("Current User Email", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.current_user_email);
				});
				cmgr.add("Replace String", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.replace_string);
				});
				cmgr.add("Apply Formula", () -> {
					soqlGrid.setCellsTo(target, SetCellsAction.formula);
				});
			}
		} else {
			cmgr.add("New Value", () -> {
				soqlGrid.setCellsTo(target, SetCellsAction.new_value);
			});
			cmgr.add("Current Date/Time", () -> {
				soqlGrid.setCellsTo(target, SetCellsAction.current_datetime);
			});
			cmgr.add("Current Date", () -> {
				soqlGrid.setCellsTo(target, SetCellsAction.current_date);
			});
			cmgr.add("Null", () -> {
				soqlGrid.setCellsTo(target, SetCellsAction.set_null);
			});
			cmgr.add("True", () -> {
				soqlGrid.setCellsTo(target, SetCellsAction.set_true);
			});
			cmgr.add("False", () -> {
				soqlGrid.setCellsTo(target, SetCellsAction.set_false);
			});
			cmgr.add("Current User Id", () -> {
				soqlGrid.setCellsTo(target, SetCellsAction.current_user_id);
			});
			cmgr.add("Current Username", () -> {
				soqlGrid.setCellsTo(target, SetCellsAction.current_user_username);
			});
			cmgr.add("Current User Email", () -> {
				soqlGrid.setCellsTo(target, SetCellsAction.current_user_email);
			});
			cmgr.add("Replace String", () -> {
				soqlGrid.setCellsTo(target, SetCellsAction.replace_string);
			});
			cmgr.add("Apply Formula", () -> {
				soqlGrid.setCellsTo(target, SetCellsAction.formula);
			});
		}
	}

	/**
	 * Adds nothing when more than one column is selected or no field is given.
	 */
	private void addSetCellsToPicklistMenuItems(RfeMenuManager cmgr, SetCellsTarget target, int selectedFieldsCount, SobjectField sfld) {
		if (selectedFieldsCount > 1 || sfld == null) {
			return;
		}
		
		if (sfld != null && sfld.isTypePicklistBased()) {
			// Active values only, sorted by value. The list is built once and shared by every
			// submenu and the dialog below.
			List<PicklistValue> activePvs = sfld.getPicklistValues().stream().filter(PicklistValue::isActive)
					.sorted(TypeUtils.<PicklistValue>compare(v-> v.getValue())).collect(Collectors.toList());
			
			// Each entry replaces the targeted cells' content with that one value.
			cmgr.addMenu("Picklist Value", pmgr -> {
				activePvs.forEach(pv -> {
					pmgr.add(pv.getValue(), () -> {
						soqlGrid.setCellsTo(target, SetCellsAction.specified_value, pv.getValue());
					});
				});
			});
			
			// Multi-select picklists add append and remove submenus; these pass the fixed append
			// and remove targets, not the caller's target.
			if (sfld.isTypeMultiPicklist()) {
				cmgr.addMenu("Picklist Value (append)", pmgr -> {
					activePvs.forEach(pv -> {
						pmgr.add(pv.getValue(), () -> {
							soqlGrid.setCellsTo(SetCellsTarget.append, SetCellsAction.specified_value, pv.getValue());
						});
					});
				});
				
				// Remove is omitted for the blank-cells target.
				if (target != SetCellsTarget.selected_blanks) {
					cmgr.addMenu("Picklist Value (Remove)", pmgr -> {
						activePvs.forEach(pv -> {
							pmgr.add(pv.getValue(), () -> {
								soqlGrid.setCellsTo(SetCellsTarget.remove, SetCellsAction.specified_value, pv.getValue());
							});
						});
					});
				}
						
				// The dialog needs at least one value. Chosen values are joined with a semicolon,
				// so picking A and C writes "A;C"; cancelling changes nothing.
				cmgr.add("Selected Picklist Values", () -> {
					ListSelectionOptions<PicklistValue> options = new ListSelectionOptions<>();
					options.setAvailableItems(activePvs);
					options.setMulti(true);
					options.setEmptyIsOk(false);
					ListSelectionDialog2<PicklistValue> dialog = new ListSelectionDialog2<>(Utils.getMainShell(),
							"Select Picklist Values",
							new StringBuilder("Select one or more Picklist values to set to field [")
									.append(sfld.getName()).append("]").toString(),
							options);
					if (Utils.isOk(dialog.open())) {
						soqlGrid.setCellsTo(target, SetCellsAction.specified_value,
								dialog.getSelection().stream().map(pv -> pv.getValue()).collect(Collectors.joining(";")));
					}
				});
			}
		}
	}
	
	/**
	 * The anchor cell is the clicked cell; its field metadata and value decide the URL and map
	 * items near the end.
	 */
	private void addViewMenuItems(DatagridMenuRequest req, RfeMenuManager mgr, SfdcRecord selectedRecord,
			List<SfdcRecord> selectedRecords, List<String> selectedRecordIds) {
		SobjectField fieldMetadata = soqlGrid.getSobjectField(req.getAnchorColumn(), req.getAnchorRow());
		Object dataValue = soqlGrid.getCellValue(req.getAnchorColumn(), req.getAnchorRow());

		mgr.add(new Separator());

		if (LicenseLimits.instance.isPaid()) {
			// The label shows the current state, and choosing it flips the grid's field info
			// display.
			mgr.add(Utils.newAction(soqlGrid.isShowFieldInfo() ? "Hide Field Info" : "View Field Info",
					() -> soqlGrid.setShowFieldInfo(!soqlGrid.isShowFieldInfo())));
		}

		// Relationship browsing needs at least one non-null Id and a ProPlus license.
		if (!selectedRecordIds.isEmpty() && LicenseLimits.instance.isProPlus()) {
			mgr.add("Open Parent/Child Browser", () -> soqlGrid.viewParentChildViewer(selectedRecordIds));
			
			// Relationships with blank names are dropped. Standard ones come first, sorted by
			// relationship name, then a separator, then custom ones. A label such as "Owner
			// (User)" gets a trailing "*" when its relationship type is not "lookup", compared
			// ignoring case.
			mgr.addMenu("View Parent Records", cmgr -> {
				List<ParentField> parentFields = soqlGrid.getSobject().getParentFields().stream()
						.filter(cfld -> Dtils.isNotBlank(cfld.getRelationshipName())).collect(Collectors.toList());
				parentFields.stream().filter(cfld -> !cfld.isCustom())
						.sorted(TypeUtils.<ParentField>compare(v -> v.getRelationshipName())).forEach(cfld -> {
							cmgr.add(new StringBuilder().append(cfld.getRelationshipName()).append(" (")
									.append(cfld.getObjectName()).append(")")
									.append(cfld.getRelationshipType().equalsIgnoreCase("lookup") ? "" : "*").toString(),
									() -> soqlGrid.viewParentRecords(cfld));
						});
				cmgr.separator();
				parentFields.stream().filter(cfld -> cfld.isCustom())
						.sorted(TypeUtils.<ParentField>compare(v -> v.getRelationshipName())).forEach(cfld -> {
							cmgr.add(new StringBuilder().append(cfld.getRelationshipName()).append(" (")
									.append(cfld.getObjectName()).append(")")
									.append(cfld.getRelationshipType().equalsIgnoreCase("lookup") ? "" : "*").toString(),
									() -> soqlGrid.viewParentRecords(cfld));
						});
			});
			
			// Built like the parent submenu, with the child sobject in parentheses and no "*"
			// marker.
			mgr.addMenu("View Child Records", cmgr -> {
				List<ChildField> childFields = soqlGrid.getSobject().getChildRelationships().stream()
						.filter(cfld -> Dtils.isNotBlank(cfld.getRelationshipName())).collect(Collectors.toList());
				childFields.stream().filter(cfld -> !cfld.isCustom())
						.sorted(TypeUtils.<ChildField>compare(v -> v.getRelationshipName())).forEach(cfld -> {
							cmgr.add(new StringBuilder().append(cfld.getRelationshipName()).append(" (")
									.append(cfld.getChildSObject()).append(")").toString(),
									() -> soqlGrid.viewChildRecords(cfld));
						});
				cmgr.separator();
				childFields.stream().filter(cfld -> cfld.isCustom())
						.sorted(TypeUtils.<ChildField>compare(v -> v.getRelationshipName())).forEach(cfld -> {
							cmgr.add(new StringBuilder().append(cfld.getRelationshipName()).append(" (")
									.append(cfld.getChildSObject()).append(")").toString(),
									() -> soqlGrid.viewChildRecords(cfld));
						});
			});
		}

		if (LicenseLimits.instance.isPaid()) {
			// Both items are added for paid licenses even with nothing selected; the Id list may
			// then be empty.
			mgr.add("View Records by selected Ids", () -> soqlGrid.viewRecords());
			mgr.add("View Full Records", () -> soqlGrid.viewFullRecords(selectedRecordIds));
		}

		// Needs both metadata and a value at the anchor. A URL-typed field or a value that looks
		// like a URL wins over the address check.
		if (fieldMetadata != null && dataValue != null) {
			if (fieldMetadata.isTypeUrl() || Utils.isUrl(dataValue.toString())) {
				mgr.add("Go to Url", () -> Utils.openUrl(dataValue.toString()));
			} else if (fieldMetadata.isTypeAddress() && dataValue instanceof String
					&& Dtils.isNotBlank(dataValue)) {
				mgr.add(new ViewInMapsAction((String) dataValue));
			}
		}

		// The hierarchy item needs the first selected record to have a non-blank Id, but the
		// submenu then reads every selected Id.
		if (selectedRecord != null && Dtils.isNotBlank(selectedRecord.getId()) && LicenseLimits.instance.isPaid()) {
			addViewHierarchyMenuItem(mgr, conn, soqlGrid.getSobject(), selectedRecordIds);
		}
		
		addActionsOtherMenuItems(mgr, selectedRecord, selectedRecords, selectedRecordIds);
		addOpenInSalesforceMenu(mgr, selectedRecords, selectedRecordIds);
	}

	private void addActionsOtherMenuItems(RfeMenuManager mgr, SfdcRecord selectedRecord, List<SfdcRecord> selectedRecords,
			List<String> selectedRecordIds) {
		// The Actions Other submenu is always added, even when the conditions below leave it empty
		// apart from a separator.
		RfeMenuManager viewOtherMgr = mgr.addMenu("Actions Other");
		
		// Open Object uses the sobject of the first selected record, not the grid's sobject.
		if (selectedRecord != null && selectedRecord.getSobject() != null) {
			viewOtherMgr.add("Open Object",
					() -> actions.openSobject(conn, selectedRecord.getSobject().getName()));
		}
		
		if (soqlGrid.isViewQueryEnabled()) {
			viewOtherMgr.add(Utils.newAction("View Soql", () -> soqlGrid.viewQuery()));
			// The query plan is requested for the SOQL held in the query state.
			viewOtherMgr.add(Utils.newAction("View Query Plan",
					() -> ExecutionUtils.executeSoqlExplain(conn, queryState.getSoql(), null)));
		}

		viewOtherMgr.separator();
		
		// Import needs exactly one selected record and uses its Id and name with the query state's
		// sobject name.
		if (selectedRecords.size() == 1 && LicenseLimits.instance.isPaid()) {
			viewOtherMgr.add(
					Utils.newAction("Import Attachments", () -> ConnectionService.INSTANCE.importAttachments(conn,
							queryState.getSobject().getName(), selectedRecords.get(0).getId(), selectedRecords.get(0).getName())));
		}
		
		if (!selectedRecords.isEmpty() && LicenseLimits.instance.isPaid()) {
			// Export accepts any non-empty selection but passes only the non-null Ids.
			viewOtherMgr.add(Utils.newAction("Export Attachments",
					() -> ConnectionService.INSTANCE.exportAttachments(conn, selectedRecordIds)));
		}
	}

	private void addOpenInSalesforceMenu(RfeMenuManager mgr, List<SfdcRecord> selectedRecords,
			List<String> selectedRecordIds) {
		// The whole submenu is skipped when no selected record has an Id.
		if (!selectedRecordIds.isEmpty()) {
			RfeMenuManager subMgr = mgr.addMenu("Open Salesforce UI");

			subMgr.add("Record View Page", () -> conn.viewRecordsInSalesforce(selectedRecordIds));
			subMgr.add("Record Edit Page", () -> conn.editRecordsInSalesforce(selectedRecordIds));

			subMgr.separator();
			// Custom record URLs are looked up per sobject name; each entry gets the full selected
			// records, not just their Ids.
			List<UrlEntry> urls = UrlsService.instance.getRecordUrls(soqlGrid.getSobject().getName());

			for (UrlEntry url : urls) {
				subMgr.add(url.getName(), () -> {
					ActionsManager.instance.viewRecordUrl(conn, selectedRecords, url);
				});
			}

			subMgr.separator();
			subMgr.add("Manage Urls", () -> {
				ActionsManager.instance.openManageUrls();
			});
		}
	}

	private void addCopyAndExport(DatagridMenuRequest req, RfeMenuManager mgr, List<SfdcRecord> selectedRecords,
			List<String> selectedRecordIds) {
		mgr.separator();
		
		// Errors from every errored selected record are gathered in selection order and shown
		// joined by a blank line.
		List<String> errors = new ArrayList<String>();
		selectedRecords.stream().filter(it -> it.isErrored()).forEach(it -> {
			errors.addAll(it.getErrors());
		});
		if (!errors.isEmpty()) {
			mgr.add(Utils.newAction("View Errors", () -> {
				Utils.showLongText("Error", errors.stream().collect(Collectors.joining("\n\n")));
			}));
		}
		
		mgr.add("View Values", () -> soqlGrid.viewValues(req));
		mgr.add("Process Values", () -> soqlGrid.processValues(req));

		String title = soqlGrid.getTitle(false);
		List<String> allFields = getOutputFields();
		// Selected column indices are used directly as positions in the output field list. With
		// outputs [Id, Name, Owner.Name] and columns 0 and 2 selected, this yields [Id,
		// Owner.Name].
		List<String> selectedFields = soqlGrid.getSelection().getSelectedColumns().stream()
				.map(i -> allFields.get(i))
				.collect(Collectors.toList());
		
		// The record suppliers are lambdas, so rows are converted only when an export runs,
		// reading the grid's selection and records at that time. The copy submenu is filled
		// through the callback.
		new ExportManager().addMenuItems(soqlGrid.getTitle(false), mgr, convertToFields(selectedFields), convertToFields(allFields),
				soqlGrid.getSelection().getSelectedRowsCount(),
				soqlGrid.getAllRecordsCount(),
				() -> convertToRecords(soqlGrid.getQueryState(), soqlGrid.getSelectedRecords(), allFields),
				() -> convertToRecords(soqlGrid.getQueryState(), soqlGrid.getQueryState().getRecords(), allFields),
				copyMgr -> addCopyOtherMenuItems(req, copyMgr, selectedRecords, title), null);
	}

	private List<Field> convertToFields(List<String> fields) {
		// Wraps each output field name in a generic Field, keeping order.
		return Dtils.mapValues(fields, f -> new Field(f));
	}

	/**
	 * Column j pairs the j-th response name with the j-th output name, so both lists must line up
	 * and the response names must be at least as many as the output fields.
	 */
	private List<com.raldefen.common.core.model.Record> convertToRecords(SfdcRecordSet recordSet,
			List<SfdcRecord> records, List<String> outputFields) {
		List<com.raldefen.common.core.model.Record> recs = new ArrayList<>();
		
		for (int i = 0; i < records.size(); i++) {
			com.raldefen.common.core.model.Record rec = new com.raldefen.common.core.model.Record();
			
			for (int j = 0; j < outputFields.size(); j++) {
				String soqlRespField = recordSet.getFieldSoqlResponseNames().get(j);
				String outputField = outputFields.get(j);
				
				Object value = recordSet.getValue(records.get(i), soqlRespField);
				// A Contacts subquery returning 3 rows exports as the number 3.
				if (value instanceof SfdcRecordSet) { // show # of records instead of showing child records for export
					rec.set(outputField, ((SfdcRecordSet)value).getRecords().size());
				} else {
					rec.set(outputField, value);
				}
			}
			
			recs.add(rec);
		}
		
		return recs;
	}

	/**
	 * Builds one display name per query field, in query order, and the export column order
	 * matches.
	 */
	private List<String> getOutputFields() {
		SoqlQueryState records = soqlGrid.getQueryState();
		
		List<String> queryFields = records.getFields().stream().map(field -> field.getName()).collect(Collectors.toList());
		List<String> outputFields = new ArrayList<>();
		for (int j = 0; j < queryFields.size(); j++) {
			String soqlRespField = records.getFieldSoqlResponseNames().get(j);
			
			String outputField = soqlRespField;
			// Aggregate aliases such as expr0 carry no field meaning, so the query field's own
			// name is used instead.
			if (soqlRespField.startsWith("expr")) {
				outputField = queryFields.get(j);
			}
			
			// When the sobject knows the name, the name reported by its field metadata replaces
			// it.
			if (records.getSobject() != null && records.getSobject().getField(outputField) != null) {
				outputField = records.getSobject().getField(outputField).getName();
			}
			outputFields.add(outputField);
		}
		return outputFields;
	}

	private void addCopyOtherMenuItems(DatagridMenuRequest req, RfeMenuManager copyMgr, List<SfdcRecord> selectedRecords, String title) {
		// Every extra copy format needs a paid license; otherwise the copy submenu holds only what
		// ExportManager adds.
		if (LicenseLimits.instance.isPaid()) {
			copyMgr.add("Copy as In Clause String", () -> soqlGrid.copyAsInClauseString());
			copyMgr.add("Copy as Json Array", () -> soqlGrid.copyAsJsonArray());

			copyMgr.add("Copy as Soql", () -> soqlGrid.copySoql());
			
			copyMgr.add("Copy as Insert Apex Code", () -> soqlGrid.copyAsApexCode(ApexCopyMode.insert));
			copyMgr.add("Copy as Update Apex Code", () -> soqlGrid.copyAsApexCode(ApexCopyMode.update));
			copyMgr.add("Copy as Delete Apex Code", () -> soqlGrid.copyAsApexCode(ApexCopyMode.delete));
			
			copyMgr.add("Copy as Plain Text", () -> soqlGrid.copyAsPlainText());
			copyMgr.add("Copy as Text Table", () -> soqlGrid.copyAsTextTable());

			copyMgr.add("Copy Tooltips", () -> soqlGrid.copyTooltip(req));
		}
	}

	/**
	 * Acts on the soqlGrid field; the grid argument is not read.
	 */
	private void addCountQueryMenuItems(RfeMenuManager menuManager, SoqlDatagrid soqlDatagrid) {
		if (soqlGrid.isViewQueryEnabled()) {
			menuManager.add(Utils.newAction("View Soql", () -> soqlGrid.viewQuery()));
		}
	}
	
	/**
	 * Adds nothing when the sobject has no fields returned by getSelfRefFields(true). Otherwise
	 * each such field gets an item labelled "Label (Name)".
	 */
	protected void addViewHierarchyMenuItem(RfeMenuManager manager, Connection conn, SobjectDetails object, List<String> ids) {
		List<SobjectField> selfRefFields = object.getSelfRefFields(true);
		if (selfRefFields.isEmpty()) {
			return;
		}

		MenuManager sub = new MenuManager("View Hierarchy of", null, null);
		for (SobjectField field: selfRefFields) {
			sub.add(Utils.newAction(new StringBuilder().append(field.getLabel()).append(" (").append(field.getName()).append(")").toString(), () -> {
				// One hierarchy job is scheduled per Id, so selecting three records opens up to
				// three views.
				for (String id: ids) {
					HierarchyReaderJobParms parms = new HierarchyReaderJobParms(conn, object, null, id);
					parms.field = field.getName();
					viewHierarchy(parms);
				}
			}));
		}
		manager.add(sub);
	}

	/**
	 * The success callback is set on the parameters before the job is scheduled, because the job
	 * reports its result only through it.
	 */
	protected void viewHierarchy(HierarchyReaderJobParms parms) {
		parms.onSuccess = it -> {
			HierarchyRecord hierarchy = it;
			// A root with no children means there is nothing to show, so only a status message
			// appears.
			if (hierarchy.getChildren().isEmpty()) {
				Utils.setStatusInfo(
						new StringBuilder().append("Selected record is the only record in the [").append(parms.field)
								.append("] hierarchy.").toString());
			} else {
				try {
					// The record Id is the view's secondary id, so each record's hierarchy gets
					// its own view instance.
					RecordHierarchyView view = (RecordHierarchyView) Utils.getWorkbenchPage()
							.showView("com.raldefen.ui.view.recordhierarchy.RecordHierarchyView", parms.id, IWorkbenchPage.VIEW_ACTIVATE);
					view.setInput(parms.conn, parms.sobject, parms.field, parms.id, hierarchy);
				} catch (PartInitException e) {
					// If the view cannot open, the stack trace is printed and the menu action ends
					// without further notice.
					e.printStackTrace();
				}
			}
		};

		Utils.scheduleJob(new HierarchyReaderJob(parms));
	}
}
