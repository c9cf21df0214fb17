/*
 * An editable combo that lists the branches of one Git repository, fetched through GitService. It
 * starts out showing the given branch name, or empty text when none is given.
 */
package com.raldefen.renrotix.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.workspace.GitService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ComboGitBranch extends Combo {

	private String gitUrl;
	private String branchName;

	public ComboGitBranch(Composite parent) {
		this(parent, null, null);
	}

	public ComboGitBranch(Composite parent, String gitUrl, String branchName) {
		super(parent, SWT.NONE);
		this.gitUrl = gitUrl;
		this.branchName = branchName;

		GridLayout gridLayout = new GridLayout(1, false);
		setLayout(gridLayout);

		setGitUrl(gitUrl);
		setText(Dtils.emptyIfNull(branchName));
	}

	/**
	 * SWT refuses subclasses of its widgets by throwing from checkSubclass, so this empty override
	 * is what allows Combo to be extended.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * A blank URL empties the list without calling GitService. Any other URL fetches the branch
	 * list again on each call.
	 */
	public void setGitUrl(String gitUrl) {
		this.gitUrl = gitUrl;
		setItems(Dtils.isBlank(gitUrl) ? new String[] {}
				: GitService.instance.getBranches(gitUrl).stream().toArray(String[]::new));
	}

}
