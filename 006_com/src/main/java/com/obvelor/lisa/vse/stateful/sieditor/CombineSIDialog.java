/*
 * Modal dialog for merging other service images into a target one. It lists every candidate except
 * the target as an unchecked box and offers a "favor source" box that starts checked. On OK, the
 * checked file names are fed in list order to a ServiceImageCombiner for the target inside a
 * processing dialog, and the result is saved. Success closes the dialog. No selection, or any
 * exception, shows an error and leaves the dialog open.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.vse.stateful.model.ServiceImageCombiner;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public final class CombineSIDialog extends JDialog {
    private static final String TITLE = ModuleLegacy.resources.get("vse.combine.si.title", new String[0]);
    /**
     * Client-property key under which each check box keeps its raw file name; doCombine reads it
     * back under the same literal.
     */
    private static final String FULL_SI_FILE_NAME = "lisa.vse.combine.file.name";
    private static final Insets MARGIN = new Insets(0, 0, 0, 0);
    private String targetSI;
    /**
     * Format arguments, just the target as an asset name, shared by the instruction, progress and
     * missing-source messages.
     */
    private Object[] displayArgs;
    private JCheckBox[] sourceSIs;
    private JCheckBox favorSource;

    public static void showDialog(String projectRoot, String targetSI, String[] candidates) {
        CombineSIDialog dialog = new CombineSIDialog(projectRoot, targetSI, candidates);
        SwingMisc.showDialogBox(dialog);
    }

    private CombineSIDialog(String projectRoot, String targetSI, String[] candidates) {
        super(LisaFrame.getInstance(), TITLE, true);
        this.targetSI = targetSI;
        this.displayArgs = new Object[]{ModelArchiveUtils.asAsset(projectRoot, targetSI)};
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove
        // would throw. Only the first entry equal to targetSI is removed, and the list is
        // unchanged if the target is absent.
        List<String> work = new ArrayList(Arrays.asList(candidates));
        work.remove(targetSI);
        this.sourceSIs = new JCheckBox[work.size()];

        for(int loop = 0; loop < work.size(); ++loop) {
            String name = work.get(loop);
            this.sourceSIs[loop] = new JCheckBox(ModelArchiveUtils.asAsset(projectRoot, name), false);
            this.sourceSIs[loop].setMargin(MARGIN);
            // The box shows the asset form of the name. The raw name is stored separately so
            // doCombine passes file names to the combiner.
            this.sourceSIs[loop].putClientProperty("lisa.vse.combine.file.name", name);
        }

        this.favorSource = new JCheckBox(ModuleLegacy.resources.get("vse.combine.si.favor.source", new String[0]), true);
        this.favorSource.setMargin(MARGIN);
        OkCancelPanel okc = new OkCancelPanel();
        JComponent content = (JComponent)this.getContentPane();
        JLabel instructions = new JLabel(ModuleLegacy.resources.get("vse.combine.si.inst", this.displayArgs));
        ScrollableJPanel center = new ScrollableJPanel();
        content.setLayout(new ExpressionLayout());
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        content.add(instructions, "name = 'inst'");
        // Names the boxes si_1, si_2, and so on. Each one after the first is placed 2 pixels below
        // the bottom of the one before it, so three sources stack as si_1, si_2, si_3.
        String name = "si_1";
        String lastName = null;
        int suffix = 1;
        JCheckBox[] checkBoxes = this.sourceSIs;
        int count = checkBoxes.length;

        for(int index = 0; index < count; ++index) {
            JCheckBox si = checkBoxes[index];
            String constraint = "name = '" + name + "'";
            if (lastName != null) {
                constraint = constraint + "; y = " + lastName + ".by + 2";
            }

            center.add(si, constraint);
            lastName = name;
            name = "si_" + ++suffix;
        }

        // The source list is indented 24 pixels under the instructions and ends 24 pixels short of
        // the right edge. The favor-source box and the OK/Cancel row follow below it.
        content.add(new JScrollPane(center), "name = 'center'; x = 24; y = inst.by + 6; size: w += 24; place: rx = parent.rx - 24");
        content.add(this.favorSource, "name = 'fs'; y = center.by + 6");
        content.add(okc, "name = 'okc'; y = fs.by + 8; place: rx = parent.rx");
        ITKODialog.assignEnterEscButtons(content, okc.getOk(), okc.getCancel());
        // Packed to the preferred size of its content and then fixed, since the layout above is
        // computed from that size.
        this.pack();
        this.setResizable(false);
        // doCombine returning false means nothing was checked. Throwable is caught so any failure
        // from the combine is reported instead of escaping the event thread.
        okc.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    if (CombineSIDialog.this.doCombine()) {
                        LisaGuiPanel.infoMsg(LisaFrame.getInstance(), CombineSIDialog.TITLE, ModuleLegacy.resources.get("vse.combine.si.successful", new String[0]));
                        CombineSIDialog.this.dispose();
                    } else {
                        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), CombineSIDialog.TITLE, ModuleLegacy.resources.get("vse.combine.si.missing.source", CombineSIDialog.this.displayArgs));
                    }
                } catch (Throwable th) {
                    LisaGuiPanel.errorMsg(LisaFrame.getInstance(), CombineSIDialog.TITLE, ModuleLegacy.resources.get("vse.combine.si.error", new String[0]), th);
                }

            }
        });
        okc.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CombineSIDialog.this.dispose();
            }
        });
    }

    /**
     * Gathers the stored file names of checked boxes in display order. It returns false without
     * doing anything when none are checked, otherwise it runs the combine in a processing dialog
     * and returns true.
     */
    private boolean doCombine() throws Throwable {
        final List<String> sources = new ArrayList();
        JCheckBox[] checkBoxes = this.sourceSIs;
        int count = checkBoxes.length;

        for(int index = 0; index < count; ++index) {
            JCheckBox si = checkBoxes[index];
            if (si.isSelected()) {
                sources.add(si.getClientProperty("lisa.vse.combine.file.name").toString());
            }
        }

        if (sources.size() == 0) {
            return false;
        } else {
            LisaGuiPanel.doProcessingDialog(TITLE, LisaFrame.getInstance(), ModuleLegacy.resources.get("vse.combine.si.proessing", this.displayArgs), new ProcessingCallback() {
                public void doCallback(Object o) throws Throwable {
                    // The favor-source choice is read when the callback runs, and every source is
                    // merged into the same combiner before the single save.
                    ServiceImageCombiner combiner = new ServiceImageCombiner(CombineSIDialog.this.targetSI, CombineSIDialog.this.favorSource.isSelected());
                    Iterator<String> iterator = sources.iterator();

                    while(iterator.hasNext()) {
                        String sourceSI = iterator.next();
                        combiner.combineWith(sourceSI);
                    }

                    combiner.save();
                }
            }, false);
            return true;
        }
    }
}
