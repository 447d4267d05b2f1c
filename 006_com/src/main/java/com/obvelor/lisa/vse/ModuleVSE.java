/*
 * Adds VSM and VSI entries to the File > New and File > Open menus and to the project tree's
 * context menus, and registers a RECORD_VSI command action, but only when the application runs
 * with a GUI. All static registration happens in the constructor through the inherited
 * registerMenuItem, registerStaticPTMenuItem and registerCommandAction methods. Ordering is
 * expressed by string keys that later entries name as setRelative anchors. The two static
 * FileFilter fields decide which project-tree nodes show an item. getDynamicPTMenuItems supplies a
 * per-directory VSI submenu entry built fresh on each call, and the private helpers only wrap
 * JMenu/JMenuItem construction with an icon and an optional listener.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.menu.FileFilter;
import com.obvelor.lisa.gui.menu.MenuMeta;
import com.obvelor.lisa.gui.menu.MenuUtil;
import com.obvelor.lisa.gui.menu.ProjectTreeMenuMeta;
import com.obvelor.lisa.gui.menu.SeparatorMenuMeta;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.vse.stateful.recorder.SIFromLayer7WSDLAction;
import com.obvelor.lisa.vse.stateful.recorder.SIFromRAMLAction;
import com.obvelor.lisa.vse.stateful.recorder.SIFromSwaggerAction;
import com.obvelor.lisa.vse.stateful.recorder.SIFromWADLAction;
import com.obvelor.lisa.vse.stateful.recorder.SIFromWSDLAction;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.lisa.vse.stateful.recorder.VSFromPCAPAction;
import com.obvelor.lisa.vse.stateful.recorder.VSFromRRPairsAction;
import com.obvelor.lisa.vse.ui.DeployVSEMenuMeta;
import com.obvelor.lisa.vse.ui.actions.CombineSIAction;
import com.obvelor.lisa.vse.ui.actions.VSImageOpenAction;
import com.obvelor.lisa.vse.ui.actions.VSImageOpenRecentAction;
import com.obvelor.lisa.vse.ui.actions.VSImageScratchAction;
import com.obvelor.lisa.vse.ui.actions.VSModelCreateAction;
import com.obvelor.lisa.vse.ui.actions.VSModelOpenAction;
import com.obvelor.lisa.vse.ui.actions.VSModelOpenRecentAction;
import com.obvelor.lisa.vse.ui.actions.VSModelProjectCreateAction;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * VSE module initialization; registers the VSE menu items.
 */
@Module(key = ModuleVSE.KEY,
        bundle = ModuleVSE.BUNDLE,
        depends = {
                "com.obvelor.lisa.core.ModuleCore",
                "com.obvelor.lisa.ws.ModuleWS"
        }
)
public class ModuleVSE extends AbstractModule {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";
    private static final Log log = LogFactory.getLog(ModuleVSE.class.getCanonicalName());

    /**
     * The module key
     */
    @NonNls
    public static final String KEY = "com.obvelor.lisa.vse.ModuleVSE";
    /**
     * Prefix for keys of this module: [key]#
     */
    @NonNls
    public static final String KEY_PREFIX = ModuleVSE.KEY + '#';
    /**
     * The message bundle
     */
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.vse";

    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleVSE() {

        super(ModuleVSE.KEY, ModuleVSE.BUNDLE);


		// Registration is skipped unless LicenseHelper.isGUI() returns true, so a non-GUI run gets
		// no menus and no RECORD_VSI command action either, because that action is also registered
		// inside registerMenuItems.
		if (LicenseHelper.isGUI()) {
			registerMenuItems();
        }
    }
    /**
     * Filename Filter to filter out only folders and no files
     */
    static FileFilter allFolders = new FileFilter() {
        public boolean matches(File f) {

            // Accepts every directory and rejects every plain file, so items filtered by it apply
            // to any folder node.
            return f.isDirectory();
        }
    };

    /**
     * Filename Filter that matches only the project's VS model folder
     */
    static FileFilter  vsmFolders= new FileFilter() {
        public boolean matches(File f) {
            // Classifies f against the project currently open in the main panel, which is looked
            // up on each call rather than cached, so the result follows whichever project is open
            // when the menu is built.
            String folderType = ProjectManager.isStandardProjectDirectoryType(f,  LisaFrame.getLisaMainPanel().getCurrentProject());

            // Matches only when that classification equals the VS model directory name reported by
            // the ProjectManager singleton; every other folder type is rejected.
            return  ProjectManager.getInstance().getVSModelDir().equals(folderType);
        }
    };


    /**
     * Register the menu details for the system
     */
    private void registerMenuItems() {
        // Main File menu
        //new image from
        JMenuItem newVSIScratch = createMenuItem(ModuleLegacy.resources.get("menu.filenew.vsi.scratch"),
                ModuleLegacy.resources.getIcon("icon.vs-image-editor"),
                new VSImageScratchAction());

        // new Virtual Service Image from SI
        JMenuItem newVSIFromWSDL = createMenuItem(ModuleLegacy.resources.get("menu.filenew.vsi.wsdl"), ModuleLegacy.resources.getIcon("icon.toolbar.ws-wiz.small"), new SIFromWSDLAction(null));

        // new Virtual Service Image from SI
        JMenuItem newVSIFromWADL = createMenuItem(ModuleLegacy.resources.get("menu.filenew.vsi.wadl"), ModuleLegacy.resources.getIcon("icon.toolbar.ws-wiz.small"), new SIFromWADLAction(null));

        // Every File > New VSI item gets its own action instance built with a null argument; the
        // project-tree registrations below create separate instances of the same action classes.
        JMenuItem newVSIFromRAML = createMenuItem(ModuleLegacy.resources.get("menu.filenew.vsi.raml"), ModuleLegacy.resources.getIcon("icon.toolbar.ws-wiz.small"), new SIFromRAMLAction(null));

        JMenuItem newVSIFromSwagger = createMenuItem(ModuleLegacy.resources.get("menu.filenew.vsi.swagger"), ModuleLegacy.resources.getIcon("icon.toolbar.ws-wiz.small"), new SIFromSwaggerAction(null));

        JMenuItem newVSIFromLayer7WSDL = createMenuItem(ModuleLegacy.resources.get("menu.filenew.vsi.layer7"), ModuleLegacy.resources.getIcon("icon.toolbar.ws-wiz.small"), new SIFromLayer7WSDLAction(null));

        // new Virtual Service Model
        JMenuItem newVSM = new JMenuItem(ModuleLegacy.resources.get("menu.filenew.vse"));
        newVSM.setIcon(ModuleLegacy.resources.getIcon("icon.vsm-editor"));
        // Built by hand rather than with createMenuItem, but with the same result: label, icon,
        // then listener.
        newVSM.addActionListener(new VSModelCreateAction());
        // new Virtual Service Image from R/RPairs
        JMenuItem newVSIRRPair = createMenuItem(ModuleLegacy.resources.get("menu.filenew.vsi.rr"), ModuleLegacy.resources.getIcon("icon.toolbar.rr2si"), new VSFromRRPairsAction(null));

        // VSERecorderAction
        JMenuItem newVSIRecording = createMenuItem(ModuleLegacy.resources.get("menu.filenew.vsi.record"), ModuleLegacy.resources.getIcon("model.editor.rec.icon.small"), new VSERecorderAction(null));

        //vsi menu list
        JMenu vsiMenu = createMenu(ModuleLegacy.resources.get("menu.filenew.vsi"), ModuleLegacy.resources.getIcon("icon.vs-image-editor"));

        // the prefill menu
        JMenu openVSI = MenuUtil.doPrefillMenu(ModuleLegacy.resources.getIcon("icon.vs-image-editor"), ModuleLegacy.resources.get("menu.fileopen.vsi"), "lisa.vse.si.editor.prefill", new VSImageOpenRecentAction(), new VSImageOpenAction());
        // Both Open entries are prefill menus, each pairing an open-recent action with a plain
        // open action under its own prefill key ("lisa.vse.si.editor.prefill" for images, "VS
        // Model" for models).
        JMenu openVSM = MenuUtil.doPrefillMenu(ModuleLegacy.resources.getIcon("icon.vsm-editor"), ModuleLegacy.resources.get("menu.fileopen.vse"), "VS Model", new VSModelOpenRecentAction(), new VSModelOpenAction());


        // add to main File menu
        registerMenuItem(new MenuMeta("newVSM", "File/New", 4, newVSM).setRelative("menu.filenew.stagingdoc", MenuMeta.Location.BEFORE));
        // Anchored directly after newVSM, which is itself anchored before the key
        // menu.filenew.stagingdoc; the submenu's key menu.filenew.vsi is also the last segment of
        // the parent path the eight items below use.
        registerMenuItem(new MenuMeta("menu.filenew.vsi", "File/New", 3, vsiMenu).setRelative("newVSM", MenuMeta.Location.AFTER));

        // The first submenu item has no anchor and relies on position 1; each later item names the
        // previous item's key as its AFTER anchor, with positions 2 through 8, so renaming a key
        // means updating the registration that follows it.
        registerMenuItem(new MenuMeta("newVSIScratch", "File/New/menu.filenew.vsi", 1, newVSIScratch));
        registerMenuItem(new MenuMeta("newVSIFromWSDL", "File/New/menu.filenew.vsi", 2, newVSIFromWSDL).setRelative("newVSIScratch", MenuMeta.Location.AFTER));
        registerMenuItem(new MenuMeta("newVSIFromWADL", "File/New/menu.filenew.vsi", 3, newVSIFromWADL).setRelative("newVSIFromWSDL", MenuMeta.Location.AFTER));
        registerMenuItem(new MenuMeta("newVSIFromRAML", "File/New/menu.filenew.vsi", 4, newVSIFromRAML).setRelative("newVSIFromWADL", MenuMeta.Location.AFTER));
        registerMenuItem(new MenuMeta("newVSIFromSwagger", "File/New/menu.filenew.vsi", 5, newVSIFromSwagger).setRelative("newVSIFromRAML", MenuMeta.Location.AFTER));
        registerMenuItem(new MenuMeta("newVSIFromLayer7WSDL", "File/New/menu.filenew.vsi", 6, newVSIFromLayer7WSDL).setRelative("newVSIFromSwagger", MenuMeta.Location.AFTER));
        registerMenuItem(new MenuMeta("newVSIRRPair", "File/New/menu.filenew.vsi", 7, newVSIRRPair).setRelative("newVSIFromLayer7WSDL", MenuMeta.Location.AFTER));
        registerMenuItem(new MenuMeta("newVSIRecording", "File/New/menu.filenew.vsi", 8, newVSIRecording).setRelative("newVSIRRPair", MenuMeta.Location.AFTER));



        // open VSM
        registerMenuItem(new MenuMeta("openVSM", "File/Open", 3, openVSM).setRelative("menu.fileopen.tc", MenuMeta.Location.AFTER));
        // open VSI
        registerMenuItem(new MenuMeta("openVSI", "File/Open", 4, openVSI).setRelative("openVSM", MenuMeta.Location.AFTER));

        // Project-tree items are created without listeners by the two-argument createMenuItem;
        // their actions are passed to ProjectTreeMenuMeta at registration instead.
        JMenuItem newVSMMenuItem = createMenuItem(ModuleLegacy.resources.get("project.menu.new.vse"),
                ModuleLegacy.resources.getIcon("icon.vsm-editor"));
        JMenuItem newVSIScratchProjMenuItem = createMenuItem(ModuleLegacy.resources.get("project.menu.new.vsi.scratch"),
                ModuleLegacy.resources.getIcon("icon.vs-image-editor"));

        // new Virtual Service Image from SI
        JMenuItem newVSIWSDLProjMenuItem = createMenuItem(ModuleLegacy.resources.get("project.menu.new.vsi.wsdl"),
                ModuleLegacy.resources.getIcon("icon.toolbar.ws-wiz.small"));

        // new Virtual Service Image from SI
        JMenuItem newVSIWADLProjMenuItem = createMenuItem(ModuleLegacy.resources.get("project.menu.new.vsi.wadl"),
                ModuleLegacy.resources.getIcon("icon.toolbar.ws-wiz.small"));

        // new Virtual Service Image from SI
        JMenuItem newVSIRAMLProjMenuItem = createMenuItem(ModuleLegacy.resources.get("project.menu.new.vsi.raml"),
                ModuleLegacy.resources.getIcon("icon.toolbar.ws-wiz.small"));

        // new Virtual Service Image from SI
        JMenuItem newVSISwaggerProjMenuItem = createMenuItem(ModuleLegacy.resources.get("project.menu.new.vsi.swagger"),
                ModuleLegacy.resources.getIcon("icon.toolbar.ws-wiz.small"));

        JMenuItem newVSILayer7ProjMenuItem = createMenuItem(ModuleLegacy.resources.get("project.menu.new.vsi.layer7"),
                ModuleLegacy.resources.getIcon("icon.toolbar.ws-wiz.small"));

        // new Virtual Service Image from SI RR pairs
        JMenuItem newVSIRRProjMenuItem = createMenuItem(ModuleLegacy.resources.get("project.menu.new.vsi.rr"),
                ModuleLegacy.resources.getIcon("icon.toolbar.rr2si"));
        // new Virtual Service Image from SI PCAP
        JMenuItem newVSIPCAPProjMenuItem = createMenuItem(ModuleLegacy.resources.get("project.menu.new.vsi.pcap"),
                ModuleLegacy.resources.getIcon("icon.toolbar.pcap2si"));

        // new Virtual Service Image from a recording
        JMenuItem newVSIRecordProjMenuItem = createMenuItem(ModuleLegacy.resources.get("project.menu.new.vsi.record"),
                ModuleLegacy.resources.getIcon("model.editor.rec.icon.small"));

        // A plain JMenuItem with no icon, unlike the other project-tree items.
        JMenuItem combineSIProjMenuItem = new JMenuItem(ModuleLegacy.resources.get("project.tree.combine.sis"));


        // Shown only where vsmFolders matches, that is, on the project's VS model folder, with an
        // empty parent path and position 0.
        registerStaticPTMenuItem(new ProjectTreeMenuMeta("newVSMProject", "", 0, newVSMMenuItem, vsmFolders, new VSModelProjectCreateAction()));

        // The nine VSI items use the parent path project.menu.new.vsi, the same string
        // getDynamicPTMenuItems uses as the key of its submenu entry, and allFolders lets them
        // apply to any directory; as in the File menu, each item after the first anchors AFTER its
        // predecessor's key, with positions 1 through 9.
        registerStaticPTMenuItem(new ProjectTreeMenuMeta("newVSIScratchProjMenuItem", "project.menu.new.vsi", 1, newVSIScratchProjMenuItem, allFolders, new VSImageScratchAction()));
        registerStaticPTMenuItem(new ProjectTreeMenuMeta("newVSIWSDLProjMenuItem", "project.menu.new.vsi", 2, newVSIWSDLProjMenuItem, allFolders, new SIFromWSDLAction(null)).setRelative("newVSIScratchProjMenuItem", MenuMeta.Location.AFTER));
        registerStaticPTMenuItem(new ProjectTreeMenuMeta("newVSIWADLProjMenuItem", "project.menu.new.vsi", 3, newVSIWADLProjMenuItem, allFolders, new SIFromWADLAction(null)).setRelative("newVSIWSDLProjMenuItem", MenuMeta.Location.AFTER));
        registerStaticPTMenuItem(new ProjectTreeMenuMeta("newVSIRAMLProjMenuItem", "project.menu.new.vsi", 4, newVSIRAMLProjMenuItem, allFolders, new SIFromRAMLAction(null)).setRelative("newVSIWADLProjMenuItem", MenuMeta.Location.AFTER));
        registerStaticPTMenuItem(new ProjectTreeMenuMeta("newVSISwaggerProjMenuItem", "project.menu.new.vsi", 5, newVSISwaggerProjMenuItem, allFolders, new SIFromSwaggerAction(null)).setRelative("newVSIRAMLProjMenuItem", MenuMeta.Location.AFTER));

        registerStaticPTMenuItem(new ProjectTreeMenuMeta("newVSILayer7ProjMenuItem", "project.menu.new.vsi", 6, newVSILayer7ProjMenuItem, allFolders, new SIFromLayer7WSDLAction(null)).setRelative("newVSISwaggerProjMenuItem", MenuMeta.Location.AFTER));

        registerStaticPTMenuItem(new ProjectTreeMenuMeta("newVSIRRProjMenuItem", "project.menu.new.vsi", 7, newVSIRRProjMenuItem, allFolders, new VSFromRRPairsAction(null)).setRelative("newVSILayer7ProjMenuItem", MenuMeta.Location.AFTER));
        // The PCAP import appears only in the project tree; the File > New VSI submenu registers
        // no PCAP item.
        registerStaticPTMenuItem(new ProjectTreeMenuMeta("newVSIPCAPProjMenuItem", "project.menu.new.vsi", 8, newVSIPCAPProjMenuItem, allFolders, new VSFromPCAPAction(null)).setRelative("newVSIRRProjMenuItem", MenuMeta.Location.AFTER));
        registerStaticPTMenuItem(new ProjectTreeMenuMeta("newVSIRecordProjMenuItem", "project.menu.new.vsi", 9, newVSIRecordProjMenuItem, allFolders, new VSERecorderAction(null)).setRelative("newVSIPCAPProjMenuItem", MenuMeta.Location.AFTER));

        // Passes the string ".vsi" where the other items pass a FileFilter, and anchors after the
        // key project.tree.file.delete.
        registerStaticPTMenuItem(new ProjectTreeMenuMeta("combineSIProjMenuItem", "", 1, combineSIProjMenuItem, ".vsi", new CombineSIAction()).setRelative("project.tree.file.delete", MenuMeta.Location.AFTER));
        // The separator has an empty key and is placed BEFORE combineSIProjMenuItem, so it sits
        // between that item and the entry it is anchored after.
        registerStaticPTMenuItem(new SeparatorMenuMeta("", "combineSIProjMenuItem", MenuMeta.Location.BEFORE));

        registerStaticPTMenuItem(new DeployVSEMenuMeta("deployVSE", 5));

        // Registers the recorder under the command name RECORD_VSI with its own instance, separate
        // from the two recorder menu entries.
        registerCommandAction("RECORD_VSI", new VSERecorderAction(null));
    }

    /**
     * Add menuMeta's for the dynamic project tree.
     *
     * @param file  the file/dir that the meta should attach to
     */
    public List<MenuMeta>  getDynamicPTMenuItems(File file) {
        // A new JMenu is built on every call, so each returned meta owns a fresh submenu; it is
        // typed as JMenuItem here, but createMenu returns a JMenu.
        JMenuItem newVSIMenuItem = createMenu(ModuleLegacy.resources.get("project.menu.new.vsi"),
                ModuleLegacy.resources.getIcon("icon.vs-image-editor"));


        // For a non-directory the list stays empty and is returned as is, never null.
        List<MenuMeta> projectTreeMenuMetaList = new ArrayList<MenuMeta>();

        if (file.isDirectory()) {
            // An exact, case-sensitive string switch on the folder's own name; for example, a
            // folder named images (lower case) takes the default branch.
            switch (file.getName()) {
                case "Images":
                    // In a folder named Images the submenu goes first at position 0, with a
                    // separator after it; the null action attaches no action to the entry itself.
                    ProjectTreeMenuMeta newVSIPTMM = new ProjectTreeMenuMeta("project.menu.new.vsi", "", 0,
                            newVSIMenuItem, allFolders,
                            null);
                    newVSIPTMM.setSepLocation(MenuMeta.Location.AFTER);
                    projectTreeMenuMetaList.add(newVSIPTMM);
                    break;
                default:
                    // Any other directory gets the submenu at position 2, anchored after the key
                    // project.menu.new.vse.
                    projectTreeMenuMetaList.add(new ProjectTreeMenuMeta("project.menu.new.vsi", "", 2,
                            newVSIMenuItem, allFolders,
                            null).setRelative("project.menu.new.vse",
                            MenuMeta.Location.AFTER));
                    break;

            }
        }
        return projectTreeMenuMetaList;

    }

    // Shared by the File > New VSI submenu and the dynamic project-tree submenu.
    private static JMenu createMenu(String name, Icon icon) {
        JMenu jmenu = new JMenu(name);
        jmenu.setIcon(icon);
        return jmenu;
    }

    // A listener-less variant for project-tree items whose action is supplied through
    // ProjectTreeMenuMeta.
    private static JMenuItem createMenuItem(String name, Icon icon) {
        JMenuItem jmi = new JMenuItem(name);
        jmi.setIcon(icon);
        return jmi;
    }

    // Adds al as the only listener on a freshly built item; each call creates a new JMenuItem, so
    // no item is shared between menus.
    private static JMenuItem createMenuItem(String name, Icon icon, ActionListener al) {
        JMenuItem jmi = new JMenuItem(name);
        jmi.setIcon(icon);
        jmi.addActionListener(al);
        return jmi;
    }
}
