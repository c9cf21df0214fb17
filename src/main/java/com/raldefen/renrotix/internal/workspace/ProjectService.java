/*
 * Manages the Eclipse projects behind the plugin: a shared project named rfcommon, one project per
 * connection, and source-connection projects located elsewhere on disk. The single shared instance
 * holds the workspace root and, when created, registers a resource change listener. Most methods
 * go through ensureProject, which creates a missing project and opens it when asked.
 * openProject(name), closeProject and saveWorkspaceState do their work inside jobs started by
 * Utils.runInJob. Opening, renaming and metadata lookups refresh from disk so the workspace sees
 * files written directly through java.io.
 */
package com.raldefen.renrotix.internal.workspace;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SysEx;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.Connection;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.connection.RenrotixConsts;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.internal.resources.ProjectDescription;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringContribution;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectService {
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.renrotix.internal.workspace.ProjectService");
	/**
	 * Created when the class loads, so the listener is registered as soon as any code touches
	 * ProjectService.
	 */
	public static ProjectService instance = new ProjectService();
	
	private IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	
	private ProjectService() {
		root.getWorkspace().addResourceChangeListener(e -> handleResourceChangeEvent(e));
	}
	
	private void handleResourceChangeEvent(IResourceChangeEvent event) {
		// Events that carry no delta are ignored.
		if(event == null || event.getDelta() == null) return;
		try {
			event.getDelta().accept(delta -> {
				IResource resource = delta.getResource();
				//if delta affects an open project and the delta represents a project open change
				if ((resource.getType() & IResource.PROJECT) != 0 && resource.getProject().isOpen()
						&& delta.getKind() == IResourceDelta.CHANGED && (delta.getFlags() & IResourceDelta.OPEN) != 0) {
					IProject project = (IProject) resource;
				}
				// Returning true makes the visitor continue into child deltas.
				return true;
			});
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * rfcommon is created and opened synchronously. Each connection's project is created now and
	 * then closed through closeProject's job.
	 */
	public void initProjects(IProgressMonitor monitor) {
		
		ensureProject("rfcommon", true, monitor);
		
		// Ensure a closed project exists for each connection.
		ConnectionService.INSTANCE.getConnections().forEach(conn -> {
			ensureProject(conn.getName(), false, monitor); // ensure project is there
			closeProject(conn.getName());
		});
		
		// For any projects without connection, get them in
		for(IProject proj: Arrays.asList(root.getProjects())) {
			if(proj.getName().equalsIgnoreCase("rfcommon")) {
			} else { 
				ConnectionService.INSTANCE.getConnectionByName(proj.getName());
			}			
		}
		
		saveWorkspaceState();
	}
	
	/**
	 * Saves the whole workspace inside a job and returns that job, so callers can wait on it.
	 */
	public Job saveWorkspaceState() {
		return Utils.runInJob("Saving application workspace state", true, monitor -> {
			logger.info("Saving application workspace state");
			Dtils.runQuietly(() -> ResourcesPlugin.getWorkspace().save(true, monitor));
		});
	}
	
	/**
	 * Returns the handle even when open is false. In that case an existing project keeps its open
	 * or closed state, and a newly created one stays closed.
	 */
	public IProject ensureProject(String name, boolean open, IProgressMonitor monitor) {
		IProject project = root.getProject(name);
		if(!project.exists())  {
			logger.info("Project {} doesn't exist so creating it...", name);
			createProject(project, monitor);
		}
		if(open) openProject(project.getName(), monitor);
		
		return project;
	}
	
	private void createProject(IProject project, IProgressMonitor monitor) {
		try {
			project.create(monitor);
		}catch (CoreException e) {
			throw SysEx.handle(e);
		}
	}

	/**
	 * Runs inside a job; the refresh after opening brings in files already on disk.
	 */
	public void openProject(String name) {
		Utils.runInJob("Opening project " + name, monitor -> {
			ensureProject(name, true, monitor);
			refreshProject(name, monitor);
		});
	}
	
	public void openProject(String name, IProgressMonitor monitor) {
		try {
			logger.info("Opening Project {}", name);
			root.getProject(name).open(monitor);
		} catch (CoreException e) {
			// A failure whose message mentions the .project description file is repaired by
			// recovery; every other failure becomes a BusinessException.
			if(StringUtils.contains(e.getMessage(),  "The project description file (.project)")) {
				recoverFromMissingProjectFile(name, monitor);
			} else {
				throw new BusinessException("Error while opening the project " + name + ". " + e.getMessage(), e);
			}
		}	
	}
	
	// TODO - Redo the recovery
	private void recoverFromMissingProjectFile(String name, IProgressMonitor monitor) {
		logger.warn("Got .project file missing error so trying to recover from it.");
		try {
			// delete(false, true) removes the project from the workspace but keeps its files on
			// disk. A failure here is ignored so that recreation is still attempted.
			root.getProject(name).delete(false, true, monitor);
		} catch (CoreException e) {
		}
		
		try {
			// Recreating under the same name uses the default location, and the refresh brings the
			// kept files back into the workspace.
			ensureProject(name, false, monitor).open(monitor);
			
			refreshProject(name, monitor);
			
		}catch (Exception e) {
			throw new BusinessException("Exception while trying to Open Project Recovery. " + e.getMessage(), e);
		}
	}
	
	/**
	 * Runs inside a job; a project that is missing or already closed is left as it is.
	 */
	public void closeProject(String name) {
		Utils.runInJob("Closing project " + name, monitor -> {
			IProject project = root.getProject(name);
			if(project.exists()) {
				if(project.isOpen())  {
					Dtils.runQuietly(() -> project.close(monitor));
				}
			}
		});
		
	}
	
	/**
	 * Ensures the project exists and opens it synchronously. It then deletes the project together
	 * with its contents on disk, forcing past resources that are out of sync with the file system.
	 */
	public void deleteProject(String name, IProgressMonitor monitor) {
		// TODO handling source connections and rfcommon project metadata
		IProject project = ensureProject(name, false, monitor);
		openProject(name, monitor);
		try {
			project.delete(true, true, monitor);
		} catch (CoreException e) {
			throw new BusinessException("Error deleting the connection " + name + ". " + e.getMessage(), e);
		}
	}
	
	/**
	 * The project is opened and refreshed first so the rename sees its current files. If it was
	 * closed at the start, it is closed again under newName through closeProject's job.
	 */
	public void renameProject(String name, String newName, IProgressMonitor monitor) {

		IProject project = root.getProject(name);
		boolean open = project.isOpen();
		
		if(!open) openProject(name, monitor);
		refreshProject(name, monitor);
		
		RefactoringContribution contribution= RefactoringCore.getRefactoringContribution(RenameResourceDescriptor.ID);
		RenameResourceDescriptor desc = (RenameResourceDescriptor) contribution.createDescriptor();
		desc.setProject(null);
		desc.setResourcePath(root.getProject(name).getFullPath());
		desc.setNewName(newName);
		RefactoringStatus status= new RefactoringStatus();
		try {
			// Runs the refactoring's steps in order: initial checks, final checks, then building
			// and performing the change that renames the project.
			Refactoring refactoring = desc.createRefactoring(status);
			refactoring.checkInitialConditions(monitor);
			refactoring.checkFinalConditions(monitor);
			Change change = refactoring.createChange(monitor);
			change.perform(monitor);
		}catch(Exception e) {
			throw new BusinessException("Exception while renaming the connection from " + name + " to " + newName + ". " + e.toString(), e);
		}
		
		if(!open) closeProject(newName);
	}

	public void refreshProject(String name, IProgressMonitor monitor) {
		refresh(getProject(name), monitor);
	}
	
	public void refresh(IResource res, IProgressMonitor monitor) {
		try {
			// DEPTH_INFINITE refreshes the resource and everything beneath it.
			res.refreshLocal(IResource.DEPTH_INFINITE, monitor); // always cross check the depth
		} catch (CoreException e) {
			throw new BusinessException("Exception while refreshing resources for " + res.getFullPath() + ". " + e.getMessage(), e);
		}
	}

	public IProject addProject(String name, IProgressMonitor monitor) {
		return ensureProject(name, false, monitor);
	}
	

	public IProject getProject(String name) {
		return root.getProject(name);
	}
	
	/**
	 * Builds a handle under the connection's project at metadata/fileName, walking one folder per
	 * path segment and returning the last segment as a file. For 'classes/A.cls' that gives folder
	 * metadata, folder classes, then file A.cls. Only that file is refreshed, and handles are
	 * returned whether or not the resources exist.
	 */
	public IResource getMetadataIResource(Connection conn, String fileName) {
		conn.ensureConnected();
		
		IProject proj = getProject(conn.getName());
		Path path = new Path("/metadata/" + fileName);
		IResource current = proj;
		String[] segments = path.segments();
		for(int i=0; i < segments.length; i++) {
			if(i+1 == segments.length) { // last object
				IFile file = ((IContainer) current).getFile(new Path(segments[i]));
				refresh(file, new NullProgressMonitor());
				return file;
			} else {
				current = ((IContainer) current).getFolder(new Path(segments[i]));
			}
		}
		
		return current;
	}

	
	/**
	 * Compares against every workspace project ignoring case, so 'Prod' duplicates 'prod'. A null
	 * or empty name is never reported as a duplicate.
	 */
	public boolean isDuplicateName(String connName) {
		if(StringUtils.isNotEmpty(connName)) {
			for(IProject proj: root.getProjects()) {
				if(proj.getName().equalsIgnoreCase(connName)) return true; 
			}
		}else {
			return false;
		}
		return false;
	}

	/**
	 * Creates the project at path rather than inside the workspace and tags it with the
	 * source-connection nature. It then opens the project and records subPath as a persistent
	 * property, which getMetadataPath reads back.
	 */
	public void createSourceConnection(String name, String path, String subPath, IProgressMonitor monitor) {
		try {
			IProject proj = root.getProject(name);
			IProjectDescription desc = new ProjectDescription();
			desc.setName(name);
			desc.setLocation(new Path(path));
			desc.setNatureIds(new String[]{"com.raldefen.renrotix.ui.sourceconnection.RenrotixSourceConnectionNature"});
			
			proj.create(desc, monitor);
			proj.open(monitor);
			
			proj.setPersistentProperty(RenrotixConsts.SOURCE_CONN_METADATA_PATH, subPath);
			
		}catch (CoreException e) {
			throw new BusinessException("Exception creating Source Connection [" + name + "] to " + path, e);
		}
	}

	/**
	 * Keeps projects that have the source-connection nature. orElse(false) counts a project whose
	 * check yields no value as not a source project.
	 */
	public List<IProject> getSourceProjects() {
		return Arrays.asList(root.getProjects()).stream().filter(proj -> {
			return Dtils.tryOf(() -> proj.hasNature("com.raldefen.renrotix.ui.sourceconnection.RenrotixSourceConnectionNature")).orElse(false);
		}).collect(Collectors.toList());
	}


	/**
	 * Returns null when the property was never set or cannot be read; a read failure is logged,
	 * not thrown.
	 */
	public String getMetadataPath(IProject project) {
		try {
			return project.getPersistentProperty(RenrotixConsts.SOURCE_CONN_METADATA_PATH);
		}catch(CoreException e) {
			logger.error("Exception getting the metadata path for project " + project, e);
		}
		return null;
	}
	
	public void setMetadataPath(IProject project, String path) {
		try {
			project.setPersistentProperty(RenrotixConsts.SOURCE_CONN_METADATA_PATH, path);
		}catch(CoreException e) {
			throw new BusinessException("Exception setting the metadata path [" + path + "] for project " + project, e);
		}
	}
}
