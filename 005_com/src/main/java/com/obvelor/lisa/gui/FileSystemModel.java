/*
 * Presents a project directory as a Swing tree model whose nodes are File objects, with
 * directories listed first and files after them, each group sorted. Every listing goes through
 * getChildren, which keeps a one-entry cache keyed on the parent directory and its modification
 * time, so repeated calls from a tree for the same node do not re-read the disk. Entries pass
 * through a filter that hides folders and file types the current user may not view, plus any name
 * the ignore pattern matches. Renaming a node through valueForPathChanged moves the file on disk,
 * drops the cache and notifies every registered listener.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectVersion;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class FileSystemModel implements TreeModel {
    
    private static final Log log = LogFactory.getLog(FileSystemModel.class);
    /** Ignores case first, then breaks ties case-sensitively. */
    private static final Comparator<String> NAME_ORDER = String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());
    /**
     * The project root.
     */
    private File root;
    /**
     * Applied while streaming each directory; setRoot passes a new root on to it as well.
     */
    private ProjectFilesFilter fileFilter;
    private Pattern ignorePattern;
    /**
     * The list of TreeModelListeners.
     */
    private Vector<TreeModelListener> listeners = new Vector<TreeModelListener>();
    /**
     * Used for the version-dependent folder order, the configs path and each child node's display
     * name.
     */
    private final Project project;

    /**
     * These three fields form a single-entry cache: only the most recently listed directory is
     * remembered, so alternating between two directories re-lists each one every time.
     */
    private File cachedParent;
    private String[] cachedChildren;
    private long cachedModified;

    /**
     * The root comes from the project's directory; the ignore pattern goes to the filter, where
     * null hides nothing by name.
     */
    public FileSystemModel(Project project, Pattern ignorePattern) {
    	this.project = project;
    	this.ignorePattern = ignorePattern;
        this.root = project.getProjectDir();
        this.fileFilter = new ProjectFilesFilter(root, ignorePattern);
    }

    public Object getRoot() {
        return root;
    }
    
    /**
     * Change where this points.
     * @param newRoot the new File to use as the root for this model.
     */
	public void setRoot(File newRoot) {
		root = newRoot;
		fileFilter.setRoot(newRoot);
	}

    public Object getChild(Object parent, int index) {
    	// A null parent, or a directory with no visible entries, gives null rather than a node.
    	if (parent == null) return null;
        File directory = (File) parent;
        String[] children = getChildren(directory);
        if (children == null || children.length == 0) return null;
        // An index past the end is clamped to the last child, e.g. three children and index 5 give
        // children[2]; the node is a TreeFileNode, so the tree label comes from its toString.
        return new TreeFileNode(project, directory, children[Math.min(index, children.length - 1)]);
    }

    public int getChildCount(Object parent) {
        File file = (File) parent;
        String[] children = null;

        // Only directories are listed; a file or a missing path reports zero children and leaves
        // the cache alone.
        if (file.isDirectory()) {
            children = getChildren(file);
        }
        return (children == null) ? 0 : children.length;
    }

    public boolean isLeaf(Object node) {
        File file = (File) node;
        // A path that does not exist is neither a file nor a leaf.
        return file.isFile();
    }

    public int getIndexOfChild(Object parent, Object child) {
        File directory = (File) parent;
        File file = (File) child;
        String[] children = getChildren(directory);
        if (children == null) {
            return -1;
        }
        for (int i = 0; i < children.length; i++) {
            // Matching is by name alone against the filtered, sorted listing, so a child hidden by
            // the filter or the ignore pattern gives -1.
            if (file.getName().equals( children[i])) {
                return i;
            }
        }
        return -1;
    }
 
    private String[] getChildren(File directory) {
        // A listing is reused only while the directory's modification time is unchanged; a miss
        // replaces the one cached entry.
        long modified = directory.lastModified();
        if (directory.equals(cachedParent) && cachedChildren != null && modified == cachedModified) {
            return cachedChildren;
        }
        String[] children = getOrderedChildrenList(directory);
        cachedParent = directory;
        cachedChildren = children;
        cachedModified = modified;
        return children;
    }

	public void valueForPathChanged(TreePath path, Object value) {
		// The edited value must be the new name as a String; the file stays in its parent
		// directory.
		File oldFile = (File)path.getLastPathComponent();
		String fileParentPath = oldFile.getParent();
		String newFileName = (String)value;
		File targetFile = new File(fileParentPath, newFileName);
		boolean renameSuccessful = oldFile.renameTo(targetFile);
		// A failed rename leaves the cache and the listeners untouched.
		if(!renameSuccessful) return;
		// Clearing the array forces the next lookup to re-list the parent even if its modification
		// time did not change.
		cachedChildren = null;
		File parent = new File(fileParentPath);
		// The index comes from the fresh listing, so it is the renamed file's new sorted position,
		// or -1 if the new name is filtered out.
		int[] changedChildrenIndices = {getIndexOfChild(parent, targetFile)};
		Object[] changedChildren = {targetFile};
		fireTreeNodesChanged(path.getParentPath(), changedChildrenIndices,
				changedChildren);
	}

	private void fireTreeNodesChanged(TreePath parentPath, int[] indices,
			Object[] children) {
		TreeModelEvent event = new TreeModelEvent(this, parentPath, indices,
				children);
		Iterator<TreeModelListener> iterator = listeners.iterator();
		TreeModelListener listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();
			// Each listener gets the same event as a node change and as a structure change, so a
			// tree view rebuilds the parent's subtree in its new order.
			listener.treeNodesChanged(event);
			listener.treeStructureChanged(event);
		}
	}

    public void addTreeModelListener(TreeModelListener listener) {
        listeners.add(listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        listeners.remove(listener);
    }

    /**
* @param dir a <code>File</code>
* @return a <code>String[]</code> list that specifies first the
* directories in «dir», then the files, each group sorted
* by its own comparator
* @see Comparator
*/
	public String[] getOrderedChildrenList(File dir) {
		// The project version is read on every comparison; the comparator also decides which names
		// the TreeSet treats as equal.
		TreeSet<String> directories = new TreeSet<String>(new Comparator<String>() {
			public int compare(final String name1, final String name2) {
				if(ProjectVersion.V2.equals(project.getVersion())) {
					return compareV2(name1, name2);
				} else {
					return compareV1(name1, name2);
				}
			}

			// Version 1 puts "MARInfos" first and sorts the rest by NAME_ORDER, e.g. {"b",
			// "MARInfos", "A"} gives MARInfos, A, b.
			public int compareV1(final String name1, final String name2) {
				int retval = 0;
				if ("MARInfos".equals(name1)) {
					if (!"MARInfos".equals(name2)) {
						retval = -1;
					}
				} else if ("MARInfos".equals(name2)) {
					retval = 1;
				} else {
					retval = NAME_ORDER.compare(name1, name2);
				}
				return retval;
			}

			// Unknown names get place 0, so they sort before all known folders and by NAME_ORDER
			// among themselves; e.g. "zeta" (0) precedes "Tests" (3), which precedes "Data" (5).
			public int compareV2(final String name1, final String name2) {
				int retval = 0;
				final int nameInt1 = getSortOrderPlace(name1);
				final int nameInt2 = getSortOrderPlace(name2);
				if (nameInt1 == 0 && nameInt2 == 0) {
					retval = NAME_ORDER.compare(name1, name2);
				} else {
					retval = Integer.compare(nameInt1, nameInt2);
				}
				return retval;
			}
			
			// Known folders get fixed places 1 to 11, two of them from names the project manager
			// supplies; matching is case-sensitive, so "tests" counts as unknown.
			private int getSortOrderPlace(final String name) {
				int sortPlace = 0;
				if (project.getVersion().getProjectManager().getVSModelDir().equals(name)) {
					sortPlace = 1;
				} else if ("Baselines".equals(name)) {
					sortPlace = 2;
				} else if ("Tests".equals(name)) {
					sortPlace = 3;
				} else if ("Configs".equals(name)) {
					sortPlace = 4;
				} else if ("Data".equals(name)) {
					sortPlace = 5;
				} else if ("Images".equals(name)) {
					sortPlace = 6;
				} else if ("VRScenarios".equals(name)) {
					sortPlace = 7;
				} else if (project.getVersion().getProjectManager().getSubprocessesName().equals(name)) {
					sortPlace = 8;
				} else if ("AuditDocs".equals(name)) {
					sortPlace = 9;
				} else if ("Suites".equals(name)) {
					sortPlace = 10;
				} else if ("StagingDocs".equals(name)) {
					sortPlace = 11;
				}
				return sortPlace;
			}
		});
		// NAME_ORDER never returns 0 for names that differ only in case, so the set keeps both
		// "Readme" and "README".
		TreeSet<String> files = new TreeSet<String>(NAME_ORDER);

		final String configsPath = ProjectManager.getConfigsPath(project);
		
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir.toPath(), fileFilter)) {
        	for(Path file : paths) {
            	String fileName = file.getFileName().toString();
                if (Files.isDirectory(file)) {
                	String filePath = file.toString();
                	// A directory strictly below the configs path whose name ends in ".assets" is
                	// skipped when the config file that ProjectManager derives from it exists as a
                	// regular file.
                	if(filePath.startsWith(configsPath) && filePath.length() > configsPath.length() + 1 && fileName.endsWith(".assets") && Files.isRegularFile(ProjectManager.convertAssetDirPathToConfigFilePath(file))) continue;
                    directories.add(fileName);
                } else {
                	files.add(fileName);
                }
            }
        } catch (IOException e) {
        	// If the stream cannot be opened, e.g. because dir is not a directory, the error is
        	// only logged and the result is empty.
        	log.error("Unable to stream directory " + dir, e);
        }

		String[] list = new String[directories.size() + files.size()];
    	// The array is already large enough, so toArray fills it from index 0 with the directories
    	// and sets the next slot to null, which the first file then overwrites.
    	list = directories.toArray(list);
    	if(files.size() > 0) {
    		// E.g. two directories and three files give a length-5 array with directories at 0-1
    		// and files at 2-4.
    		System.arraycopy(files.toArray(new String[files.size()]), 0, list, directories.size(), files.size());
    	}

        return list;
    }

	/**
	 * A File that carries its project so toString can shorten config file names for display.
	 */
	protected class TreeFileNode extends File {
		private static final long serialVersionUID = 1L;
		final private Project project;

		/**
		 * Creates a new instance of TreeFileNode 
		 */
      public TreeFileNode(Project project, File parent, String child) {
            super(parent, child);
            this.project = project;
        }
        
        /**
         * Returns the name of the file, without the ".config" extension
         * for valid project config files.
         */
        public String toString() {
			// E.g. "local.config" displays as "local"; any other name is shown whole.
			if (ProjectManager.isValidProjectConfigFile(this, this.project)) {
				return getName().substring(0, getName().length() - ".config".length());
			}
			return getName();
        }        

		@Override
		public boolean equals(Object obj) {
			// Identity is the path alone; the project plays no part, so a node equals a plain File
			// with the same path.
			return super.equals(obj);
		}
        
		@Override
		public int hashCode() {
			return super.hashCode(); 
		}
	}
	
	/**
	 * Hides entries by the current user's view permissions and by the ignore pattern.
	 */
	private class ProjectFilesFilter implements DirectoryStream.Filter<Path> {
		private File projectRoot;
		private Pattern ignorePattern;
		public ProjectFilesFilter(File projectRoot, Pattern ignorePattern) {
			this.projectRoot = projectRoot;
			this.ignorePattern = ignorePattern;
		}
		public void setRoot(File newRoot) {
			projectRoot = newRoot;
		}

		@Override
		public boolean accept(Path entry) throws IOException {
			// A directory is hidden by its name and a file by its extension, each only when the
			// user lacks the matching view activity; names are compared case-insensitively.
			String name = entry.getFileName().toString();
			final boolean isDirectory = Files.isDirectory(entry);
			//filter out the directories not needed
			if (isDirectory && (
			("Configs".equalsIgnoreCase(name)
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_CONFIGURATION, false))
			|| ("StagingDocs".equalsIgnoreCase(name)
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_STAGING_DOCUMENT, false))
			|| ("Suites".equalsIgnoreCase(name)
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_SUITE, false))
			|| ("Tests".equalsIgnoreCase(name)
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_TEST_CASE, false))
			|| ("AuditDocs".equalsIgnoreCase(name)
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_AUDIT_DOCUMENT, false))
			))
				return false;
			//filter out the project files that we can't see:
			else if (!isDirectory && (
			(StrUtil.endsWithIgnoreCase(name, ".config")
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_CONFIGURATION, false))
			|| (StrUtil.endsWithIgnoreCase(name, ".stg")
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_STAGING_DOCUMENT, false))
			|| (StrUtil.endsWithIgnoreCase(name, ".ste")
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_SUITE, false))
			|| (StrUtil.endsWithIgnoreCase(name, ".tst")
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_TEST_CASE, false))
			|| (StrUtil.endsWithIgnoreCase(name, ".aud")
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_AUDIT_DOCUMENT, false))
			|| (StrUtil.endsWithIgnoreCase(name, ".vsm")
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_VSM, false))
			|| (StrUtil.endsWithIgnoreCase(name, ".vsi")
			&& !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_VSI, false))
			))
				return false;

			//check for the ignored files
			if (ignorePattern != null) {
				// matches() needs the whole name to match, so the pattern ".*\.bak" hides
				// "old.bak" but "bak" does not.
				final Matcher matcher = ignorePattern.matcher(name);
				if (matcher.matches()) {
					return false;
				}
			}

			return true;
		}

	}

}
