package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.editor.OperationEditor;
import com.obvelor.lisa.asset.operation.editor.OperationEditorWindow;
import com.obvelor.lisa.asset.payload.editor.AbstractEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ColorizeFilter;
import com.obvelor.util.swing.controls.LisaBaselineLabel;
import com.obvelor.util.swing.controls.StretchyIcon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Editor plugin that shows an arrow between two {@link Operation}s
 */
class DualOpArrowEditorPlugin<M, D, P extends MessagingOperation<M, D>, L extends MessagingOperation<M, D>>
      extends AbstractEditorPluginState
      implements SpecPayloadEditorPlugin {

   /**
    * Gray is both the default arrow color and the tint of the disabled arrow icon, so an arrow
    * keeps a distinct look when greyed out.
    */
   private static final Color ARROW_COLOR_GRAY = new Color(0xC0, 0xC0, 0xC0);
   private static final ImageIcon OPERATION_EDIT_ICON = ModuleAsset.resources.getIcon("operation.edit.icon");

   private final SpecOperation<M, P> proxyOp;
   private final SpecOperation<M, L> liveOp;
   private final boolean left;
   /**
    * Read only when addToGrid builds the arrow; calling setArrowColor after that has no effect on
    * the shown arrow.
    */
   private Color arrowColor = ARROW_COLOR_GRAY;
   /**
    * Both texts are read only when addToGrid creates the labels, so they must be set before the
    * grid is built; unset texts give labels built from null.
    */
   private String proxyLabelText, liveLabelText;

   private PayloadViewerPlugin proxySelector;
   private PayloadViewerPlugin liveSelector;
   private JButton proxyProButton, liveProButton;
   private JLabel proxyLabel, liveLabel;
   private ArrowLabel arrowLabel;
   /**
    * Set once a popup edit is saved; never cleared, so hasChanged stays true for the life of this
    * plugin.
    */
   private boolean hasChanged;

   private boolean pro;
   /**
    * Mirrors the panel's "enabled" property; starts true so controls follow only the operations'
    * own disabled flags until the panel is disabled.
    */
   private boolean enabled;

   /**
    * The left flag picks the arrow direction only; readOnly decides whether viewer or editor
    * plugins are used and whether popup results are kept.
    */
   public DualOpArrowEditorPlugin(AssetContext assetContext,
                                  SpecOperation<M, P> proxyOp, SpecOperation<M, L> liveOp,
                                  boolean left, boolean readOnly) {
      super(assetContext, readOnly);
      this.proxyOp = proxyOp;
      this.liveOp = liveOp;
      this.left = left;
      this.enabled = true;
   }

   public void setArrowColor(Color arrowColor) { this.arrowColor = arrowColor; }

   public void setProxyLabelText(String labelText) {
      this.proxyLabelText = labelText;
   }

   public void setLiveLabelText(String labelText) {
      this.liveLabelText = labelText;
   }

   /**
    * Must not be called before addToGrid, because resetEnabled touches the selectors, buttons and
    * labels created there.
    */
   void setProxyEnabled(boolean proxyEnabled) {
      proxyOp.setDisabled(!proxyEnabled);
      resetEnabled();
   }

   void setLiveEnabled(boolean liveEnabled) {
      liveOp.setDisabled(!liveEnabled);
      resetEnabled();
   }

   /**
    * Only the proxy operation's value is reported; the live operation is reached only through its
    * own SpecOperation.
    */
   public Object getValue() {
      return proxyOp.getValue();
   }

   @Nullable
   public JComponent getOuterControl(boolean ignored) {
      return null;
   }

   /**
    * The popup edit buttons are enabled only when pro is true, the panel is enabled and the
    * matching operation is not disabled.
    */
   public void setPro(boolean pro) {
      this.pro = pro;
      resetEnabled();
   }

   /**
    * Creates every component that resetEnabled and the listeners rely on; every other method that
    * reaches these fields assumes this has run.
    */
   public void addToGrid(final MutableGridManager manager) {
      SpecAsset<? extends D> proxySpec = proxyOp.getOperation().getDestinationSpec();
      proxySelector = isReadOnly() ? proxySpec.getViewerPlugin(assetContext) : // This can be cast, since its an Editor
                      (PayloadViewerPlugin)proxySpec.getEditorPlugin(assetContext);
      SpecAsset<? extends D> liveSpec = liveOp.getOperation().getDestinationSpec();
      liveSelector = isReadOnly() ? liveSpec.getViewerPlugin(assetContext) : // This can be cast, since its an Editor
                     (PayloadViewerPlugin)liveSpec.getEditorPlugin(assetContext);

      // Both buttons share the same label and icon, and resetEnabled later swaps their tooltip
      // between the str.0 and str.1 texts.
      proxyProButton = ButtonManager.makeIconButton(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.DualOpArrowEditorPlugin.str.0"), OPERATION_EDIT_ICON);
      liveProButton = ButtonManager.makeIconButton(ModuleMessaging.resources.get("autogen.messaging.vse.recorder.DualOpArrowEditorPlugin.str.0"), OPERATION_EDIT_ICON);

      JPanel panel = new JPanel(new GridBagLayout());

      JPanel proxyPanel = new JPanel(new BorderLayout());
      proxyPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                                                              BorderFactory.createEmptyBorder(5, 5, 5, 5)));
      proxyLabel = new LisaBaselineLabel(proxyLabelText);
      proxyLabel.setHorizontalAlignment(SwingConstants.LEFT);
      proxyPanel.add(proxyLabel, BorderLayout.NORTH);
      final JPanel proxyActionPanel = new JPanel(new BorderLayout());
      proxyActionPanel.add(proxySelector.getComponent(true), BorderLayout.CENTER);
      proxyActionPanel.add(proxyProButton, BorderLayout.EAST);
      proxyPanel.add(proxyActionPanel, BorderLayout.CENTER);
      // Proxy goes in column 0 and live in column 2, both on row 1; the arrow in column 1 spans
      // rows 0 and 1, so it sits between them whatever the direction.
      panel.add(proxyPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.BASELINE_LEADING,
                                                   GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

      arrowLabel = makeLongArrowLabel(arrowColor, left);
      panel.add(arrowLabel, new GridBagConstraints(1, 0, 1, 2, 0.5, 0.0, GridBagConstraints.CENTER,
                                                   GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

      JPanel livePanel = new JPanel(new BorderLayout());
      livePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                                                             BorderFactory.createEmptyBorder(5, 5, 5, 5)));
      liveLabel = new LisaBaselineLabel(liveLabelText);
      liveLabel.setHorizontalAlignment(SwingConstants.LEFT);
      livePanel.add(liveLabel, BorderLayout.NORTH);
      final JPanel liveActionPanel = new JPanel(new BorderLayout());
      liveActionPanel.add(liveSelector.getComponent(true), BorderLayout.CENTER);
      liveActionPanel.add(liveProButton, BorderLayout.EAST);
      livePanel.add(liveActionPanel, BorderLayout.CENTER);
      panel.add(livePanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.BASELINE_LEADING,
                                                  GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

      proxyProButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Pushes pending edits from the inline editor into its operation first, so the popup
            // opens on current values.
            if (proxySelector instanceof PayloadEditorPlugin) {
               ((PayloadEditorPlugin)proxySelector).updatePayload();
            }
            Operation<?> savedValue = runPopupEditor(assetContext, proxySelector.getComponent(false), manager, proxyOp);
            // A null result means the popup saved nothing; in read-only mode any result is
            // ignored.
            if (!isReadOnly() && savedValue != null) {
               hasChanged = true;
               proxyOp.setValue((P)savedValue);
               // The operation may now have a different destination spec, so the inline editor is
               // rebuilt from it instead of being reused.
               proxyActionPanel.remove(proxySelector.getComponent(true));
               SpecAsset<? extends D> proxySpec = proxyOp.getOperation().getDestinationSpec();
               // This can be cast, since its an Editor
               proxySelector = (PayloadViewerPlugin)proxySpec.getEditorPlugin(assetContext);
               proxyActionPanel.add(proxySelector.getComponent(true), BorderLayout.CENTER);
               proxyActionPanel.revalidate();
               proxyActionPanel.repaint();
            }
         }
      });
      liveProButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            if (liveSelector instanceof PayloadEditorPlugin) {
               ((PayloadEditorPlugin)liveSelector).updatePayload();
            }
            Operation<?> savedValue = runPopupEditor(assetContext, liveSelector.getComponent(false), manager, liveOp);
            if (!isReadOnly() && savedValue != null) {
               hasChanged = true;
               liveOp.setValue((L)savedValue);
               liveActionPanel.remove(liveSelector.getComponent(true));
               SpecAsset<? extends D> liveSpec = liveOp.getOperation().getDestinationSpec();
               // This can be cast, since its an Editor
               liveSelector = (PayloadViewerPlugin)liveSpec.getEditorPlugin(assetContext);
               liveActionPanel.add(liveSelector.getComponent(true), BorderLayout.CENTER);
               liveActionPanel.revalidate();
               liveActionPanel.repaint();
            }
         }
      });
      // Mirrors the panel's enabled state into this plugin so that disabling the whole grid row
      // also disables the selectors, buttons and arrow.
      panel.addPropertyChangeListener(new PropertyChangeListener() {
         @Override
         public void propertyChange(PropertyChangeEvent evt) {
            if ("enabled".equals(evt.getPropertyName())) {
               DualOpArrowEditorPlugin.this.enabled = (Boolean)evt.getNewValue();
               resetEnabled();
            }
         }
      });

      manager.getGrid().addFullWidthComponent(panel);
   }

   protected Operation<?> runPopupEditor(AssetContext assetContext, JComponent anchor, MutableGridManager manager, SpecOperation<?, ?> op) {
      OperationEditorWindow operationEditorWindow = new OperationEditorWindow(isReadOnly());
      // Delegates to the outer manager but adds its own display rule, so the popup layout does not
      // change the main grid's rules.
      DelegateMutableGridManager popupManager = new DelegateMutableGridManager(manager, new DefaultMutableGridManager(),
                                                                               null);
      popupManager.appendDisplayRule(new GridDisplayRule() {
                                        public GridDisplayMode getDisplayMode(SpecParameter param,
                                                                              SpecParameterContainer spc,
                                                                              @Nullable GridDisplayMode previousDM) {
                                           // Keep hidden parameters hidden; show everything else compactly.
                                           return previousDM == GridDisplayMode.NONE ? previousDM :
                                                  GridDisplayMode.COMPACT;
                                        }
                                     }
      );
      OperationEditor editor = new OperationEditor(assetContext, (SpecOperation)op, (MutableGridManager)popupManager, true);
      // Pro mode is always on in the popup, whatever this plugin's pro flag is.
      editor.getPlugin().setPro(true);
      operationEditorWindow.show(SwingMisc.getOwnerWindow(anchor), editor, anchor.getLocationOnScreen());
      // Blocks here only if the window's show is modal; the result is null when nothing was saved.
      return (Operation<?>)operationEditorWindow.getSavedValue();
   }

   /**
    * True if a popup edit was saved or either inline editor reports changes; viewers in read-only
    * mode never count.
    */
   @Override
   public boolean hasChanged() {
      if (hasChanged) return true;
      if (proxySelector instanceof PayloadEditorPlugin && ((PayloadEditorPlugin)proxySelector).hasChanged()) return true;
      if (liveSelector instanceof PayloadEditorPlugin && ((PayloadEditorPlugin)liveSelector).hasChanged()) return true;
      return false;
   }

   @Nullable
   @Override
   public String isEditorValid() {
      String err;
      if (proxySelector instanceof PayloadEditorPlugin && (err=((PayloadEditorPlugin)proxySelector).isEditorValid()) != null) return err;
      if (liveSelector instanceof PayloadEditorPlugin && (err=((PayloadEditorPlugin)liveSelector).isEditorValid()) != null) return err;
      return null;
   }

   @Override
   public void updatePayload() {
      if (proxySelector instanceof PayloadEditorPlugin) {
         ((PayloadEditorPlugin)proxySelector).updatePayload();
      }
      if (liveSelector instanceof PayloadEditorPlugin) {
         ((PayloadEditorPlugin)liveSelector).updatePayload();
      }
   }

   /**
    * Both selectors are told about the new context when they are editors; viewers are left as
    * they are.
    */
   @Override
   public void assetContextChanged(AssetContext newContext) {
      super.assetContextChanged(newContext);
      if (proxySelector instanceof PayloadEditorPlugin) {
         ((PayloadEditorPlugin)proxySelector).assetContextChanged(assetContext);
      }
      if (liveSelector instanceof PayloadEditorPlugin) {
         ((PayloadEditorPlugin)liveSelector).assetContextChanged(assetContext);
      }
   }

   /**
    * Each call builds a new grid and new components, replacing the fields set by the previous
    * addToGrid.
    */
   protected JComponent getComponent() {
      DefaultMutableGridManager manager = new DefaultMutableGridManager();
      addToGrid(manager);
      return manager.getPanel();
   }

   /**
    * Every control is enabled only when the panel is enabled and its own operation is not
    * disabled; the arrow needs both operations enabled.
    */
   private void resetEnabled() {
      proxySelector.getComponent(false).setEnabled(enabled && !proxyOp.isDisabled());
      if ((enabled && pro && !proxyOp.isDisabled())) {
         proxyProButton.setEnabled(true);
         AssetEditorUtils.setToolTip(proxyProButton, ModuleMessaging.resources.get("autogen.messaging.vse.recorder.DualOpArrowEditorPlugin.str.0"));
      } else {
         proxyProButton.setEnabled(false);
         AssetEditorUtils.setToolTip(proxyProButton, ModuleMessaging.resources.get("autogen.messaging.vse.recorder.DualOpArrowEditorPlugin.str.1"));
      }
      proxyLabel.setEnabled(enabled && !proxyOp.isDisabled());
      liveSelector.getComponent(false).setEnabled(enabled && !liveOp.isDisabled());
      if ((enabled && pro && !liveOp.isDisabled())) {
         liveProButton.setEnabled(true);
         AssetEditorUtils.setToolTip(liveProButton, ModuleMessaging.resources.get("autogen.messaging.vse.recorder.DualOpArrowEditorPlugin.str.0"));
      } else {
         liveProButton.setEnabled(false);
         AssetEditorUtils.setToolTip(liveProButton, ModuleMessaging.resources.get("autogen.messaging.vse.recorder.DualOpArrowEditorPlugin.str.1"));
      }
      liveLabel.setEnabled(enabled && !liveOp.isDisabled());
      arrowLabel.setEnabled(enabled && !liveOp.isDisabled() && !proxyOp.isDisabled());
   }

   /**
    * The arrow label is built without text, so getTextLabel returns null for it.
    */
   private static ArrowLabel makeLongArrowLabel(Color arrowColor, boolean left) {
      return new ArrowLabel(arrowColor, left);
   }

   /**
    * A panel rather than a label, so that an optional text label and a stretching arrow can sit
    * side by side.
    */
   private static class ArrowLabel extends JPanel {
      private static final ImageIcon ARROW_BLUE_SHORT_RIGHT = ModuleVSE.resources.getIcon("icon.vse.recoder.blue.arrow.short");
      private static final ImageIcon ARROW_BLUE_SHORT_LEFT = ModuleVSE.resources.getIcon("icon.vse.recoder.blue.arrow.short.left");
      private JLabel textLabel;

      public ArrowLabel(Color color, boolean left) {
         this(null, color, left);
      }

      public ArrowLabel(String label, Color color, boolean left) {
         super(new GridBagLayout());
         GridBagConstraints gbc = new GridBagConstraints();
         if (label != null) {
            textLabel = new JLabel(label, SwingConstants.LEFT);
            add(textLabel, gbc);
            gbc.insets = new Insets(0, 5, 0, 0);
         }
         final JLabel label2 = new JLabel();
         label2.setHorizontalTextPosition(SwingConstants.LEFT);
         if (left) {
            // The stretch margins differ by direction (9/19 left, 6/16 right), matching the two
            // source images.
            label2.setDisabledIcon(new StretchyIcon(label2, ColorizeFilter.colorize(ARROW_BLUE_SHORT_LEFT.getImage(), ARROW_COLOR_GRAY), 9, 19, 0));
            label2.setIcon(new StretchyIcon(label2, ColorizeFilter.colorize(ARROW_BLUE_SHORT_LEFT.getImage(), color), 9, 19, 0));
         } else {
            label2.setDisabledIcon(new StretchyIcon(label2, ColorizeFilter.colorize(ARROW_BLUE_SHORT_RIGHT.getImage(), ARROW_COLOR_GRAY), 6, 16, 0));
            label2.setIcon(new StretchyIcon(label2, ColorizeFilter.colorize(ARROW_BLUE_SHORT_RIGHT.getImage(), color), 6, 16, 0));
         }
         // This always overrides the insets set in the text branch, so the arrow gets a 5 pixel
         // left gap with or without text.
         gbc.insets = new Insets(0, 5, 0, 0);
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1.0;
         add(label2, gbc);

         // A JPanel's enabled state does not reach its children, so the change is copied to the
         // inner labels to switch on the gray disabled icon.
         this.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
               if ("enabled".equals(evt.getPropertyName())) {
                  boolean enabled = (Boolean) evt.getNewValue();
                  label2.setEnabled(enabled);
                  if (textLabel != null) { textLabel.setEnabled(enabled); }
               }
            }
         });
      }

      public JLabel getTextLabel() {
         return textLabel;
      }
   }
}
