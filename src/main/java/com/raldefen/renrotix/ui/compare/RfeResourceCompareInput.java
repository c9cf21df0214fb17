package com.raldefen.renrotix.ui.compare;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IDiffElement;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Compares two workspace resources with each other, or three with one of them as the common
 * ancestor. Eclipse keeps its own resource compare input private, so this is the project's. Edits
 * made in the compare editor are written back to the files on save.
 */
public class RfeResourceCompareInput extends CompareEditorInput {

	private IResource ancestor;
	private IResource left;
	private IResource right;
	private Object root;

	public RfeResourceCompareInput(CompareConfiguration configuration) {
		super(configuration);
	}

	/**
	 * Two or three resources that are all files or all folders.
	 */
	public boolean isEnabled(ISelection selection) {
		List<IResource> resources = getResources(selection);
		if (resources.size() < 2 || resources.size() > 3 || resources.contains(null)) {
			return false;
		}
		return resources.stream().map(r -> r.getType() == IResource.FILE).distinct().count() == 1;
	}

	/**
	 * Takes the resources to compare. With three, the ancestor is picked by the user when asked
	 * for, otherwise it is the first. False when the selection cannot be compared or the pick is
	 * cancelled.
	 */
	public boolean setSelection(ISelection selection, Shell shell, boolean showSelectAncestorDialog) {
		if (!isEnabled(selection)) {
			return false;
		}
		List<IResource> resources = getResources(selection);
		ancestor = null;
		if (resources.size() == 3) {
			ancestor = showSelectAncestorDialog ? pickAncestor(shell, resources) : resources.get(0);
			if (ancestor == null) {
				return false;
			}
			resources.remove(ancestor);
		}
		left = resources.get(0);
		right = resources.get(1);
		return true;
	}

	private IResource pickAncestor(Shell shell, List<IResource> resources) {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, new LabelProvider() {
			@Override
			public String getText(Object element) {
				return label((IResource) element);
			}
		});
		dialog.setTitle("Select Common Ancestor");
		dialog.setMessage("Select the common ancestor of the compared resources");
		dialog.setElements(resources.toArray());
		dialog.setMultipleSelection(false);
		return dialog.open() == Window.OK ? (IResource) dialog.getFirstResult() : null;
	}

	public void initializeCompareConfiguration() {
		CompareConfiguration cc = getCompareConfiguration();
		cc.setLeftLabel(label(left));
		cc.setLeftImage(CompareUI.getImage(left));
		cc.setRightLabel(label(right));
		cc.setRightImage(CompareUI.getImage(right));
		if (ancestor != null) {
			cc.setAncestorLabel(label(ancestor));
			cc.setAncestorImage(CompareUI.getImage(ancestor));
		}
	}

	@Override
	protected Object prepareInput(IProgressMonitor monitor) {
		setTitle("Compare (" + label(left) + " - " + label(right) + ")");
		Object ancestorNode = ancestor == null ? null : new SavableNode(ancestor);
		// Null when the resources are equal, which the editor shows as "no differences".
		root = new Differencer().findDifferences(ancestor != null, monitor, null, ancestorNode, new SavableNode(left),
				new SavableNode(right));
		return root;
	}

	@Override
	public void saveChanges(IProgressMonitor monitor) throws CoreException {
		super.saveChanges(monitor);
		if (root instanceof DiffNode) {
			commit((DiffNode) root, monitor);
		}
	}

	private static void commit(DiffNode node, IProgressMonitor monitor) throws CoreException {
		for (ITypedElement side : Arrays.asList(node.getLeft(), node.getRight())) {
			if (side instanceof SavableNode) {
				((SavableNode) side).commit(monitor);
			}
		}
		for (IDiffElement child : node.getChildren()) {
			if (child instanceof DiffNode) {
				commit((DiffNode) child, monitor);
			}
		}
	}

	@Override
	public boolean canRunAsJob() {
		return true;
	}

	private static List<IResource> getResources(ISelection selection) {
		if (!(selection instanceof IStructuredSelection)) {
			return List.of();
		}
		return ((List<?>) ((IStructuredSelection) selection).toList()).stream()
				.map(o -> Adapters.adapt(o, IResource.class)).collect(Collectors.toList());
	}

	private static String label(IResource resource) {
		return resource.getFullPath().makeRelative().toString();
	}

	/**
	 * Resource node that remembers edits made in the compare viewers until they are saved.
	 */
	private static class SavableNode extends ResourceNode {
		private boolean dirty;

		SavableNode(IResource resource) {
			super(resource);
		}

		@Override
		protected IStructureComparator createChild(IResource child) {
			return new SavableNode(child);
		}

		@Override
		public void setContent(byte[] contents) {
			dirty = true;
			super.setContent(contents);
		}

		void commit(IProgressMonitor monitor) throws CoreException {
			if (dirty && getResource() instanceof IFile) {
				((IFile) getResource()).setContents(new ByteArrayInputStream(getContent()), true, true, monitor);
				dirty = false;
			}
		}
	}
}
