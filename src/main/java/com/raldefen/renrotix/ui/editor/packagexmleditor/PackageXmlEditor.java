/*
 * Multi-page XML editor that puts a form widget page in front of the inherited XML pages and keeps
 * the widget and the underlying text document in step. init resolves the file, records it as
 * recent and hands it to the file types service. createPages builds the widget page first and then
 * the inherited pages. pageChange copies the document into the widget when the widget page is
 * entered and copies the widget back when it is left, while saves push widget edits into the
 * document first. Dirty state combines the widget's flag and the document's.
 */
package com.raldefen.renrotix.ui.editor.packagexmleditor;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.debuglogs.EditorWidgetPart;
import com.raldefen.renrotix.internal.packagexmleditor.PackageXmlEditorWidget;
import com.raldefen.renrotix.internal.recent.RecentFilesService;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;
import com.raldefen.renrotix.ui.handler.FileTypesService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

public class PackageXmlEditor extends XMLMultiPageEditorPart {

	public static final String ID = "com.raldefen.renrotix.ui.editor.packagexmleditor.PackageXmlEditor";
	
	private static final int PAGE_EDITOR = 0;
	@SuppressWarnings("unused")
	private static final int PAGE_DESIGNER = 1;
	@SuppressWarnings("unused")
	private static final int PAGE_SOURCE = 2;

	private PackageXmlEditorWidget widget;
	
	private File file;
	private int currentPage = PAGE_EDITOR;
	private boolean initDone;

	public PackageXmlEditor() {
		super();
	}
	
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Any input that is not a FileEditorInput is cast to FileStoreEditorInput, so other input
		// types fail here with a ClassCastException.
		this.file = (input instanceof FileEditorInput) ? Utils.getFile((FileEditorInput)input) : Utils.getFile((FileStoreEditorInput)input);
		RecentFilesService.INSTANCE.addToRecentFiles(file);
		FileTypesService.instance.setPackageXml(file);
		
		// The file must be resolved before the base init, and the part name is set after it so the
		// file name and path are applied last.
		super.init(site, input);
		updatePartName();
		
		setTitleImage(UIResources.getImage("metadata_file.png"));
	}
	
	@Override
	protected void createPages() {
		// Added before the inherited pages so the widget page takes index 0, which PAGE_EDITOR
		// relies on.
		addWidgetPage();
		super.createPages();
		
		IEditorActionBarContributor contributor = getEditorSite().getActionBarContributor();
		if (contributor instanceof MultiPageEditorActionBarContributor) {
			((MultiPageEditorActionBarContributor) contributor).setActiveEditor(this);
		}
		
		// initDone is set only after all pages exist, so page changes fired while pages are being
		// built are ignored by pageChange.
		this.currentPage = getActivePage();
		initDone = true;
		
		// For a file not yet on disk, the document starts from the XML that the widget produces.
		if (!file.exists()) {
			syncEditorToDocument();
		}
	}
	
	@Override
	protected void pageChange(int newPage) {
		if (!initDone) {
			return;
		}
		
		super.pageChange(newPage);

		// The designer and source pages both show the same document, so switching between them
		// needs no copying.
		if (isXmlPage(currentPage) && isXmlPage(newPage)) {
			// no need to take any action
			currentPage = newPage;
		} else {
			try {
				if (isEditorPage(newPage)) {
					widget.setPackageXml(getDocument().get());
				} else {
					syncEditorToDocument();
				}
				currentPage = newPage;
			} catch (Exception e) {
				Utils.handleException(e);
				setActivePage(currentPage);
			}
		}
	}
	
	private void syncEditorToDocument() {
		String packageXml = widget.getPackageXml();
		// Setting the document only on a real difference avoids a needless change event and dirty
		// mark.
		if (!getDocument().get().equals(packageXml)) {
			getDocument().set(packageXml);
		}
	}
	
	private IDocument getDocument() {
		return getAdapter(IDocument.class);
	}
	
	private boolean isEditorPage(int page) {
		if (page == PAGE_EDITOR) {
			return true;
		}
		return false;
	}

	private boolean isXmlPage(int page) {
		if (page == PAGE_DESIGNER || page == PAGE_SOURCE) {
			return true;
		}
		return false;
	}
	
	private void addWidgetPage() {
		// The creator runs when the page's control is built, which is when the widget field is
		// assigned and its dirty listener is hooked up.
		createPage("Editor", "application_view_detail.png", comp -> {
			widget = new PackageXmlEditorWidget(comp, file);
			widget.setDirtyListener(dirty -> updateDirty());
			return widget;
		});
	}

	/**
	 * Failures are reported through Utils.handleException rather than thrown, so a page that fails
	 * to build is simply missing from the tabs.
	 */
	private void createPage(String label, String image, Function<Composite, Composite> widgetCreator) {
		try {
			AtomicReference<Composite> widget = new AtomicReference<>();
			EditorWidgetPart part = new EditorWidgetPart(parent -> {
				Composite control = widgetCreator.apply(parent);
				widget.set(control);
			});
			int index = addPage(part, getEditorInput());
			setPageText(index, label);
			setPageImage(index, UIResources.getImage(image));
		} catch (Exception e) {
			Utils.handleException(e);
		}	
	}
	
	@Override
	public void setFocus() {
		widget.setFocus();
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		// Only on the widget page can the document lag behind, so the widget's XML is copied in
		// before the base save writes it.
		if (isEditorPage(currentPage)) {
			syncEditorToDocument();
		}
		super.doSave(monitor);
		widget.clearDirty();
	}
	
	/**
	 * Save-as writes the document text as UTF-8 straight to the chosen path; a blank result from
	 * the dialog means cancel, and picking the current file is refused with a status error.
	 */
	public void doSaveAs1() {
		String newFile = Utils.openFileSaveDialog(file.getName(), Dtils.listOf("xml"));
		if (Dtils.isBlank(newFile)) {
			return;
		}
		
		if (new File(newFile).equals(file)) {
			Utils.setStatusError("New file is same as current file!");
			return;
		}
		
		// The file field and the widget switch to the new path before the write, so a failed write
		// returns with the editor still dirty.
		file = new File(newFile);
		widget.setFile(file);
		if (isEditorPage(currentPage)) {
			syncEditorToDocument();
		}
		try {
			Files.write(file.toPath(), getDocument().get().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Utils.handleException(e);
			return;
		}
		widget.clearDirty();
		updatePartName();
		
		RecentFilesService.INSTANCE.addToRecentFiles(newFile);
	}
	
	private void updatePartName() {
		setPartName(file.getName());
		setTitleToolTip(file.getAbsolutePath());
	}
	
	@Override
	public boolean isSaveOnCloseNeeded() {
		return true;
	}
	
	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}
	
	/**
	 * Dirty if either the widget has unsaved form edits or the inherited XML pages have changed
	 * the document.
	 */
	@Override
	public boolean isDirty() {
		return widget.isDirty() || super.isDirty(); 
	}
	
	private void updateDirty() {
		// The listener's flag is ignored because isDirty recomputes the state when the property
		// change is handled.
		Utils.syncExec(() -> firePropertyChange(IEditorPart.PROP_DIRTY));
	}
}
