package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;

import java.io.File;

import javax.swing.JPanel;

/**
 * A new project file panel for creating underlying HTTP web service virtual
 * service models.
 * 
 */
final class NewHTTPWSVSModelPanel extends NewProjectFilePanel {

  /**
   * The copyright notice of this class.
   */
  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

  /**
   * The logical framework (following the MVC pattern) for this form.
   */
  private NewHTTPWSVSModelPanelState formState;
  private NewHTTPWSVSModelPanelView formView;
  private NewHTTPWSVSModelPanelController formController;

  /**
   * Creates a new HTTP Web Service VS model panel.
   */
  public NewHTTPWSVSModelPanel() {
    // New images go in the project's VS image directory with the ".vsi" extension.
    super(ProjectManager.getInstance().getVSImageDir(), ".vsi");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  boolean shouldBeIncluded() {
    // Shown only with the VSE bundle present and when the current user may create a new VSI.
    return FeatureMatrix.hasVseBundle()
        && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSI, false);
  }

  @Override
  protected final JPanel createContentPanel() {
    // The state is created first because both the view and the controller are bound to this same
    // instance.
    this.formState = new NewHTTPWSVSModelPanelState();
    this.formView = new NewHTTPWSVSModelPanelView(this.formState);
    this.formController = new NewHTTPWSVSModelPanelController(this.formState);
    return this.formView.getDelegate();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obvelor.lisa.gui.quickstart.NewProjectFilePanel#activate()
   */
  @Override
  void activate() {
    // The directory is reset on every activation so the image goes to the current project's image
    // directory.
    setDirectory(ProjectManager.getInstance().getVSImageDir());
    this.formView.activate();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.obvelor.lisa.gui.quickstart.NewProjectFilePanel#isEditorValid()
   */
  @Override
  protected String isEditorValid() {
    // The absolute path is stored before validation, so a missing name can only fail the null
    // check if the panel returns no file.
    this.formState.setVsiFileName(getSpecifiedFile().getAbsolutePath());
    return this.formController.validateModel();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obvelor.lisa.gui.quickstart.NewProjectFilePanel#createProjectFile(
   * com.obvelor.lisa.test.Project, java.lang.String, java.io.File)
   */
  @Override
  protected boolean createProjectFile(Project project, String fileName, File startLocation) {
    // Here the plain file name replaces the absolute path set during validation; the controller
    // appends ".vsi" to it.
    this.formState.setVsiFileName(getSpecifiedFileName());

    this.formController.execute(project, fileName, startLocation);

    // Entries are saved only after the recording wizard has been started, so they are not stored
    // when execute throws.
    this.formView.persistFormEntries();

    return true;
  }

}
