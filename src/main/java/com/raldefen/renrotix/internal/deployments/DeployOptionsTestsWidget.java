/*
 * Edits the test part of deployment options: a combo picks the test level, and a text area holds
 * test class names. The text area and the Select Tests button are enabled only for the
 * specified-tests level. setDeployOptions loads a DeployOptions object into the controls, and
 * syncUIToModel writes the controls back into that same object, so setDeployOptions must be called
 * first. Select Tests fetches a connection's test classes once and offers them in a selection
 * dialog.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.TestLevel;
import com.raldefen.renrotix.internal.common.KeyValueCombo;
import com.raldefen.renrotix.internal.common.ListSelectionDialog2;
import com.raldefen.renrotix.internal.common.LongText;
import com.raldefen.renrotix.internal.common.Message;
import com.raldefen.renrotix.internal.common.widgets.ListSelectionOptions;
import com.raldefen.renrotix.internal.common.widgets.RfeFillingComposite;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DeployOptionsTestsWidget extends RfeFillingComposite {

	/**
	 * Cache of test class lists keyed by connection id, filled lazily by selectTests; an empty
	 * cached list counts as missing and is fetched again.
	 */
	private Map<String, List<String>> testClassesMap = Dtils.newMapIgnoreCase();

	private KeyValueCombo cboTestLevel;
	private LongText txtRunTests;
	private Button btnSelectTests;
	private Consumer<Message> messageConsumer;
	private Connection conn;
	private DeployOptions options;

	public DeployOptionsTestsWidget(Composite parent, Connection conn, Consumer<Message> messageConsumer) {
		super(parent);

		this.conn = conn;
		this.messageConsumer = messageConsumer;
		setLayout(new GridLayout(2, false));

		Label lblSelectIfTests = new Label(this, SWT.WRAP);
		lblSelectIfTests.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblSelectIfTests.setText("Select if Tests to be run and if so, which tests. \n"
				+ "You can manually enter Test class names as comma separated values or in new lines.");

		// The code reads the combo text back as a TestLevel constant name, in
		// handleTestRunsChange, validate and syncUIToModel.
		cboTestLevel = new KeyValueCombo(this, Dtils.mapOf("Default", "Default", TestLevel.NoTestRun.name(), "No Tests Run",
				TestLevel.RunSpecifiedTests.name(), "Run Specified Tests", TestLevel.RunLocalTests.name(), "Run Local Tests",
				TestLevel.RunAllTestsInOrg.name(), "Run All Tests in Org"), "default");
		cboTestLevel.addSelectionListener(Utils.newSelectionAdapter(e -> handleTestRunsChange()));

		btnSelectTests = new Button(this, SWT.NONE);
		btnSelectTests.setText("Select Tests");
		btnSelectTests.addSelectionListener(Utils.newSelectionAdapter(e -> selectTests()));

		// Starts enabled; the test level only switches it once handleTestRunsChange runs, either
		// on a combo selection or from syncModelToUI.
		txtRunTests = new LongText(this, true, false, false);
		GridData gd;
		txtRunTests.setLayoutData(gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		gd.heightHint = 100;
		gd.widthHint = 300;
	}

	private void selectTests() {
		// Without a connection there is nothing to query, so the user gets an error message
		// instead of a dialog.
		if (conn == null) {
			messageConsumer.accept(Message.error("Please select a connection and try again."));
			return;
		}

		// If ensureConnected leaves the connection closed, the method returns quietly without a
		// message.
		conn.ensureConnected();
		if (!conn.isConnected()) {
			return;
		}

		List<String> testClasses = testClassesMap.get(conn.getId());
		// Fetches under a progress dialog and stores the result, so later opens for the same
		// connection reuse the list.
		if (testClasses == null || testClasses.isEmpty()) {
			testClasses = Utils.callInProgressDialog("Getting list of Test Classes", IProgressMonitor.UNKNOWN, monitor -> {
				return conn.getTestClasses(monitor);
			});

			testClassesMap.put(conn.getId(), testClasses);
		}

		ListSelectionOptions<String> options = new ListSelectionOptions<>();
		options.setAvailableItems(testClasses);
		// Pre-selects the names currently typed, which may include names that are not among the
		// available classes.
		options.setSelectedItems(getTests());
		options.setEmptyIsOk(true);

		ListSelectionDialog2<String> dialog = new ListSelectionDialog2<String>(Utils.getMainShell(),
				new StringBuilder("Select Tests to Run from ").append(conn.getName()).toString(), null, options);
		if (Utils.isOk(dialog.open())) {
			// On OK the typed text is replaced by the chosen names, sorted and one per line;
			// cancel leaves it unchanged.
			txtRunTests.setText(
					Dtils.join(dialog.getSelection().stream().sorted().collect(Collectors.toList()), "\n"));
		}
	}

	private List<String> getTests() {
		List<String> tests = new ArrayList<>();
		// Each line is parsed as CSV, so both "A,B" on one line and A and B on separate lines give
		// the list A, B.
		for (String line : Dtils.emptyIfNull(txtRunTests.getText()).split("\n")) {
			tests.addAll(Dtils.fromCsv(line));
		}
		
		return tests;
	}

	private void handleTestRunsChange() {
		// Only RunSpecifiedTests enables the text and the button; every other level, Default
		// included, disables both.
		if (TestLevel.RunSpecifiedTests.name().equals(cboTestLevel.getText())) {
			txtRunTests.setEnabled(true);
			btnSelectTests.setEnabled(true);
		} else {
			btnSelectTests.setEnabled(false);
			txtRunTests.setEnabled(false);
		}
	}

	public void setDeployOptions(DeployOptions options) {
		this.options = options;
		syncModelToUI();
	}

	private void syncModelToUI() {
		// Requires options and its test level to be non-null.
		cboTestLevel.setText(options.getTestLevel().name());
		txtRunTests.setText(Dtils.emptyIfNull(Dtils.join(options.getRunTests(), "\n")));

		handleTestRunsChange();
	}

	public void syncUIToModel() {
		// Writes into the object passed to setDeployOptions; the combo text must be a TestLevel
		// constant name for valueOf to succeed.
		options.setTestLevel(TestLevel.valueOf(cboTestLevel.getText()));
		options.setRunTests(getTests());
	}

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public boolean validate(Consumer<Message> consumer) {
		// Only the specified-tests level needs names; if the text area is blank there, the method
		// focuses the field, reports an error and fails validation.
		if (TestLevel.RunSpecifiedTests.name().equalsIgnoreCase(cboTestLevel.getText())
				&& Dtils.isBlank(txtRunTests.getText())) {
			txtRunTests.setFocus();
			consumer.accept(Message.error("Please enter one or more Tests to be Run. If don't want to run a specifiec Tests, then select other Test Level options."));
			return false;
		}
		
		return true;
	}
}
