/*
 * Builds the project-tree popup entries for deploying a selected file to a virtual service
 * environment (VSE). The file filter admits three kinds of selection: project VSM files, MARI
 * files whose type matches the virtual-service label, and, when Environment.isL2w() holds, project
 * MAR files of type VIRTUAL_SERVICE. getMenuItems collects VSE names, either from active resources
 * in the user's granted resource groups or from the registry's environment map. addMenuItems then
 * turns the number of names into a disabled item, a single item or a submenu. Every item shares
 * one DeployToVSEAction for the selected file and carries the target VSE name as its action
 * command; an empty command means a local deployment.
 */
package com.obvelor.lisa.vse.ui;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.gui.menu.FileFilter;
import com.obvelor.lisa.gui.menu.MenuMeta;
import com.obvelor.lisa.gui.menu.ProjectTreeMenuMeta;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.ui.actions.DeployToVSEAction;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * VSE-specific implementation of the popup menu that is associated with
 * project tree objects.
 */
public class DeployVSEMenuMeta extends ProjectTreeMenuMeta {

  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Software Ltd.  All rights reserved"; //$NON-NLS-1$

  /**
   * The caller supplies the id and position; the filter decides which selections show this entry,
   * and a separator is placed before it.
   */
  public DeployVSEMenuMeta(String id, int pos) {
    super();
    setId(id);
    setFileFilter(new FileFilter() {
      public boolean matches(File sel) {
        // The three tests are tried in order and stop at the first match. The MAR test runs only
        // under isL2w, and only for files the project accepts as MAR files.
        return ProjectManager.isValidProjectVSMFile(sel.getAbsolutePath(), LisaFrame.getLisaMainPanel()
            .getCurrentProject())
            || isDeployableMARI(sel)
            || (Environment.isL2w() &&
            ProjectManager.isValidProjectMARFile(sel.getAbsolutePath(), LisaFrame.getLisaMainPanel()
                .getCurrentProject()) && ModelArchiveInfoType.VIRTUAL_SERVICE.equals(ModelArchiveUtils.getMarType(sel)));
      }
    });
    setPath(""); //$NON-NLS-1$
    setPosition(pos);
    setSepLocation(MenuMeta.Location.BEFORE);
  }

  /*
   * @see MenuMeta#getMenuItems(File)
   */
  public List<JMenuItem> getMenuItems(File selectedFile) {
    List<JMenuItem> retval;
    retval = new ArrayList<JMenuItem>();
    // Without a test registry no lookup is made and an empty list is returned, so no deploy entry
    // appears.
    if (TestAdmin.getTestRegistry() != null) {
      Set<String> vses;
      vses = null;
      try {
        List<IResource> vseResources;
        // A null list sends the code to the registry's environment map instead. An empty, non-null
        // list yields zero names and therefore the zero-name branch of addMenuItems.
        vseResources = TestAdmin.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_VSE);
        if (vseResources != null) {
          Set<String> vseResNames;
          // The LinkedHashSet keeps the resource order and drops repeated full names, so each VSE
          // is listed once; inactive resources are skipped.
          vseResNames = new LinkedHashSet<String>();
          for (IResource res : vseResources) {
            if (res.isActive()) {
              vseResNames.add(res.getFullName());
            }
          }
          vses = vseResNames;
        } else {
          vses = new LinkedHashSet<String>(TestAdmin.getTestRegistry().getVirtualServiceEnvironmentsWithLab().keySet());
        }
        addMenuItems(retval, vses, selectedFile);
      } catch (Throwable ex) {
        Logger.getLogger(DeployVSEMenuMeta.class.getName()).log(Level.WARNING, "Unable to build the deploy menu", ex); //$NON-NLS-1$
      }
    }
    return retval;
  }

  /**
   * @param result the list of popup menu items to which we want to append another one
   * @param vseNames the set of names of existing VSEs
   */
  private void addMenuItems(List<JMenuItem> result, Set<String> vseNames, File selectedFile) {
    ActionListener listener;
    String prefix;
    String key;
    
    listener = new DeployToVSEAction(selectedFile);
    prefix = "project.tree.deploy.redeploy."; //$NON-NLS-1$
    switch (vseNames.size()) {
      case 0:
        // Under isL2w, having no VSEs still allows deployment: the item's empty action command
        // makes DeployToVSEAction deploy locally. Otherwise the "none" item is shown disabled, as
        // information only.
        if (Environment.isL2w()) {
          JMenuItem item;
          item = new JMenuItem("Deploy Locally");
          item.setActionCommand("");
          item.addActionListener(listener);
          result.add(item);
        } else {
          JMenuItem item;
          key = "" + prefix + "none"; //$NON-NLS-1$ //$NON-NLS-2$
          item = new JMenuItem(ModuleLegacy.resources.get(key));
          item.setEnabled(false);
          result.add(item);          
        }
        break;
      case 1:
        JMenuItem item;
        String vseName;
        vseName = vseNames.iterator().next();
        key =  "" + prefix + "one.vse"; //$NON-NLS-1$ //$NON-NLS-2$
        // The label shows the short name from ServiceName, while the action command keeps the full
        // name used for deployment.
        item = new JMenuItem(ModuleLegacy.resources.get(key, new ServiceName(vseName).getName()));
        item.setActionCommand(vseName);
        item.addActionListener(listener);
        result.add(item);
        break;
      default:
        key = "" + prefix + "many.vse"; //$NON-NLS-1$ //$NON-NLS-2$
        JMenu menu;
        menu = new JMenu(ModuleLegacy.resources.get(key));
        for (String name : vseNames) {
          item = new JMenuItem("" + new ServiceName(name).getName() + "..."); //$NON-NLS-1$ //$NON-NLS-2$
          item.setActionCommand(name);
          item.addActionListener(listener);
          menu.add(item);
        }
        result.add(menu);
    }
  }
    
  /**
   * Only names ending in the lowercase suffix ".mari" are loaded. The loaded type's string form is
   * compared with the text of the "mari.type.vs" resource, so the match depends on that resource
   * text.
   */
  private boolean isDeployableMARI(File file) {
    boolean retval;
    // check if it is "*.mari" and could be deployed
    retval = false;
    if (file.getName().endsWith(".mari")) { //$NON-NLS-1$
      ModelArchiveInfo marInfo;
      marInfo = ModelArchiveInfo.load(file);
      retval = marInfo.getType().toString().equals(ModuleLegacy.resources.get("mari.type.vs")); //$NON-NLS-1$
    }
    return retval;
  }
    
}
