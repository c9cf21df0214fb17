/*
 * Adds a metadata search and replace page to the platform search dialog. createControl wraps the
 * search widget in a composite that the page owns and disposes. performAction validates the
 * widget's request and runs the search in a background job, while performReplace hands the request
 * and the container's runnable context to the search service. The widget must exist before
 * setVisible or either action runs, and the container must be set before performReplace.
 */
package com.raldefen.renrotix.ui.search;

import com.raldefen.renrotix.internal.metadata.search.MetadataSearchService;
import com.raldefen.renrotix.internal.metadata.search.MetadataSearchWidget;
import com.raldefen.renrotix.internal.metadata.search.model.MetadataSearchRequest;
import com.raldefen.renrotix.internal.utils.Utils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.IReplacePage;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MetadataSearchPage implements ISearchPage, IReplacePage {

	/** This search page's id. */
	public static final String ID = "com.raldefen.renrotix.ui.search.MetadataSearch";
	/**
	 * Root composite returned by getControl and disposed in dispose; the widget is built inside
	 * it.
	 */
	private Composite comp;
	private String message;
	/**
	 * Set by the search dialog through setContainer and used only to obtain the runnable context
	 * for replace.
	 */
	private ISearchPageContainer container;
	private MetadataSearchWidget widget;

	public MetadataSearchPage() {
	}

	@Override
	public void createControl(Composite parent) {
		comp = new Composite(parent, SWT.NONE);
		widget = new MetadataSearchWidget(comp);
	}

	@Override
	public void dispose() {
		Utils.dispose(comp);
	}

	@Override
	public Control getControl() {
		return comp;
	}

	@Override
	public String getDescription() {
		return "Search Metadata files";
	}

	@Override
	public String getErrorMessage() {
		return "Test";
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public String getMessage() {
		return "Test";
	}

	@Override
	public String getTitle() {
		return "Metadata Search";
	}

	@Override
	public void performHelp() {

	}

	@Override
	public void setDescription(String description) {
	}

	@Override
	public void setImageDescriptor(ImageDescriptor image) {

	}

	@Override
	public void setTitle(String title) {

	}

	@Override
	public void setVisible(boolean visible) {
		// Focus moves only when the page becomes visible, so switching to this page puts the
		// cursor in the widget.
		if (visible) {
			Utils.setFocus(widget);
		}
	}

	@Override
	public boolean performAction() {
		// Returning false keeps the dialog open when the widget reports invalid input.
		if(!widget.validate())
			return false;
		
		MetadataSearchRequest req = widget.getSearchRequest();
		// The search runs off the UI thread with the job's progress monitor passed to the service.
		// The job name embeds the text, so searching for foo shows "Starting search for [foo]".
		Utils.runInJob("Starting search for [" + req.getSearchText() + "]",
				(monitor) -> MetadataSearchService.instance.search(req, monitor));

		return true;
	}

	@Override
	public void setContainer(ISearchPageContainer container) {
		this.container = container;
	}

	@Override
	public boolean performReplace() {
		if(!widget.validate())
			return false;
		
		MetadataSearchRequest req = widget.getSearchRequest();
		// Unlike performAction, replace runs through the dialog's runnable context rather than a
		// background job.
		MetadataSearchService.instance.searchAndReplace(container.getRunnableContext(), req);
		
		return true;
	}

}
