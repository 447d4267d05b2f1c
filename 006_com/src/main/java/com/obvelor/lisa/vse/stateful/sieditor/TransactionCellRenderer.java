/*
 * Renders each entry of the service image editor's transaction list as a custom-drawn panel
 * instead of a label. getListCellRendererComponent lets the striped base renderer choose the row's
 * colours, then hands value.toString() to one shared inner Renderer. That Renderer splits the text
 * on <br>. The first piece is the operation, drawn bold, with optional italic, underline and a
 * data-driven icon. The following pieces are argument lines in the plain table font, and lines
 * beyond the configured limit are replaced by an ellipsis row. getPreferredSize and paint use the
 * same fonts, icon gap and line limit, so the measured size matches what is drawn.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.util.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.font.LineMetrics;
import java.awt.geom.Line2D;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Element renderer for list in service image editor.  Attempts to use multiple fonts (and features of same) to
 * display transactions more exactly than a single JLabel might.
 */
public final class TransactionCellRenderer extends StripedListRenderer
{
   //========================================================================
   // CONSTANTS 
   //========================================================================
   @NonNls private static final String HTML_PREFIX = "<html><body>"; //$NON-NLS-1$
   @NonNls private static final String BOLD_PREFIX = "<b>"; //$NON-NLS-1$
   @NonNls private static final String BOLD_SUFFIX = "</b>"; //$NON-NLS-1$
   @NonNls private static final String UL_PREFIX = "<u>"; //$NON-NLS-1$
   @NonNls private static final String UL_SUFFIX = "</u>"; //$NON-NLS-1$
   @NonNls private static final String ITALIC_PREFIX = "<i>"; //$NON-NLS-1$
   @NonNls private static final String ITALIC_SUFFIX = "</i>"; //$NON-NLS-1$
   @NonNls private static final String HTML_SUFFIX = "</body></html>"; //$NON-NLS-1$

   
   //========================================================================
   // STATIC FIELDS
   //========================================================================
   private static final Font PLAIN = UIManager.getFont("Table.font"); //$NON-NLS-1$
   /**
    * All fonts come from the look and feel's table font when the class loads; the operation line
    * uses BOLD or BOLD_ITALIC and argument lines use PLAIN.
    */
   private static final Font BOLD = PLAIN.deriveFont(Font.BOLD);
   private static final Font BOLD_ITALIC = BOLD.deriveFont(Font.BOLD | Font.ITALIC);

   private static final ImageIcon LISA_PROXY_DISABLED = ModuleVSE.resources.getIcon("icon.vse.transaction.datadriven"); //$NON-NLS-1$
   
   /**
    * Pixel gap between the operation text and the data-driven icon; both sizing and painting add
    * it, so they stay in step.
    */
   private static final int ICON_BUFFER = 2;
   
   
   //========================================================================
   // INSTANCE FIELDS
   //========================================================================
   private Renderer renderer;

   
   //========================================================================
   // CONSTRUCTORS
   //========================================================================
   /**
    * Default constructor.
    */
   public TransactionCellRenderer()
   {
      super();
   }
   
   
   //========================================================================
   // OVERRIDDEN APIS
   //========================================================================
   /* (non-Javadoc)
    * @see com.obvelor.lisa.editor.model.StripedListRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
    */
   @Override
   public Component getListCellRendererComponent(final JList list,
                                                 final Object value,
                                                 final int index,
                                                 final boolean selected,
                                                 final boolean focused)
   {
      // An empty string is passed so the base renderer only works out the striped or selected
      // colours; the text itself is drawn by the Renderer.
      final Component ref = super.getListCellRendererComponent(list,
                                                               "", //$NON-NLS-1$
                                                               index,
                                                               selected,
                                                               focused);
      
      if(value == null)
      {
         return ref;
      }
      
      if(this.renderer == null)
      {
         // Created once and reused for every row, as Swing list renderers usually are; each call
         // overwrites its text and colours.
         this.renderer = new Renderer();
      }
      
      this.renderer.setText(value.toString());
      this.renderer.setForeground(ref.getForeground());
      this.renderer.setBackground(ref.getBackground());
      return this.renderer;
   }
   
   
   
   //========================================================================
   // HELPER CLASS 
   //========================================================================
   private final static class Renderer extends JPanel
   {
      /**
       * Decoded display lines; the first one still carries any <u> and <i> wrappers, which are
       * read when it is measured and drawn.
       */
      private ArrayList<String> lines;
      private boolean dataDriven;
      
      Renderer()
      {
         this.lines = new ArrayList<String>();
      }
      
      public void setText(final String text)
      {
         // Removes the outer html/body wrapper and splits the rest into the operation line and
         // argument lines.
         final String [] pieces = strip(text, HTML_PREFIX, HTML_SUFFIX).split("<br>"); //$NON-NLS-1$
         
         // The data-driven marker sits at the end of the first piece, after the bold close tag. It
         // must be removed first, or the </b> suffix would not match and the bold tags would stay.
         final String strip = strip(pieces[0], null, "<img alt='DD'>"); //$NON-NLS-1$
         this.dataDriven = !pieces[0].equals(strip);
         pieces[0] = strip(strip, BOLD_PREFIX, BOLD_SUFFIX);
         
         this.lines.clear();
         this.lines.ensureCapacity(pieces.length);
         
         for(final String piece : pieces)
         {
            this.lines.add(XMLUtils.decodeString(piece));
         }
      }
      
      /** Strip flags for decoration. */
      private String strip(final String text, final String start, final String end)
      {
         // Removes at most one leading start and one trailing end, and only where they sit at the
         // very edges; a null start or end skips that side. Example: strip("<b>op</b>", "<b>",
         // "</b>") returns "op".
         String t = text;
         
         if(start != null && t.startsWith(start))
         {
            t = t.substring(start.length());
         }
         
         if(end != null && t.endsWith(end))
         {
            t = t.substring(0, t.length() - end.length());
         }
         
         return t;
      }
      
      @Override
      public Dimension getPreferredSize()
      {
         final Insets insets = getInsets();
         int w = 0;
         int h = 0;
         
         if(this.lines.size() > 0)
         {
            String op = strip(this.lines.get(0), UL_PREFIX, UL_SUFFIX);
            final Font font = determineOpFont(op);
            FontMetrics fm = getFontMetrics(font);
            // Width is measured without the <u> and <i> tags, matching the string renderOperation
            // actually draws.
            w = fm.stringWidth(strip(op, ITALIC_PREFIX, ITALIC_SUFFIX));
            
            if(this.dataDriven)
            {
               w += LISA_PROXY_DISABLED.getIconWidth() + ICON_BUFFER;
            }
            
            h = fm.getHeight();
            
            fm = getFontMetrics(PLAIN);
            
            final int MAX_ARGUMENTS = Rules.getSiTxnListMaxVisibleArgs();
            
            for(int loop = 1; loop < this.lines.size() && loop < MAX_ARGUMENTS; loop++)
            {
               w = StrictMath.max(fm.stringWidth(this.lines.get(loop)), w);
               h += fm.getHeight();
            }
            
            if(MAX_ARGUMENTS < this.lines.size())
            {
               w = StrictMath.max(fm.stringWidth(ModuleVSE.resources.get("java.vse.directive.ellipsis")), w); //$NON-NLS-1$
               h += fm.getHeight();
            }
         }
         
         return new Dimension(w + insets.left + insets.right, h + insets.top + insets.bottom);
      }
      
      @Override
      public void paint(final Graphics g)
      {
         // Lets the panel paint its background in the colour set by getListCellRendererComponent
         // before the text goes on top.
         super.paint(g);

         if(this.lines.size() > 0)
         {
            final Insets insets = getInsets();
            final Graphics2D g2 = ((Graphics2D)g);
            int x = insets.left;
            int y = insets.top;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(getForeground());

            // Each render call returns the y for the next row, so rows stack by the height of
            // their own font.
            y = renderOperation(g2, this.lines.get(0), x, y);

            g2.setFont(PLAIN);
            
            final int MAX_ARGUMENTS = Rules.getSiTxnListMaxVisibleArgs();

            for(int loop = 1; loop < this.lines.size() && loop < MAX_ARGUMENTS; loop++)
            {
               y = renderArgument(g2, this.lines.get(loop), x, y);
            }
            
            if(MAX_ARGUMENTS < this.lines.size())
            {
               renderArgument(g2,
                                 ModuleVSE.resources.get("java.vse.directive.ellipsis"), //$NON-NLS-1$
                                 x, y);
            }
         }
      }
      
      
      private int renderOperation(final Graphics2D g2, final String text, final int x, final int y)
      {
         // A <u> wrapper, if present, must be outermost; italic is detected inside it.
         String op = strip(text, UL_PREFIX,  UL_SUFFIX);
         final boolean underline = !text.equals(op);
         int bl = y;
         
         g2.setFont(determineOpFont(op));
         // Text is drawn on its baseline, so the max ascent is added to the row's top to get the
         // baseline.
         bl += g2.getFontMetrics().getMaxAscent(); 
         op = strip(op, ITALIC_PREFIX, ITALIC_SUFFIX);
         g2.drawString(op, x, bl);
         
         if(underline)
         {
            final LineMetrics metrics = g2.getFont().getLineMetrics(op,
                                                                    g2.getFontRenderContext());
            final Stroke hold = g2.getStroke();
            // The underline sits one pixel below the font's own underline offset from the
            // baseline, drawn at the font's underline thickness; the old stroke is restored
            // afterwards.
            final float uly = bl + metrics.getUnderlineOffset() + 1;
            final Line2D line = new Line2D.Float(x,
                                                 uly,
                                                 x + g2.getFontMetrics().stringWidth(op),
                                                 uly);
            
            g2.setStroke(new BasicStroke(metrics.getUnderlineThickness()));
            g2.draw(line);
            g2.setStroke(hold);
         }
         
         if(this.dataDriven)
         {
            // The icon is centred vertically in the ascent plus descent band. Example: ascent 12,
            // descent 3, icon height 11 gives an offset of (15 - 11) / 2 = 2 pixels below the row
            // top.
            g2.drawImage(LISA_PROXY_DISABLED.getImage(),
                            x + g2.getFontMetrics().stringWidth(op) + ICON_BUFFER,
                            y +
                               ((g2.getFontMetrics().getMaxAscent() + g2.getFontMetrics().getMaxDescent()) -
                                   LISA_PROXY_DISABLED.getIconHeight())/2,
                            
                            LISA_PROXY_DISABLED.getIconWidth(),
                            LISA_PROXY_DISABLED.getIconHeight(),
                            LISA_PROXY_DISABLED.getImageObserver());
         }
         
         return y + g2.getFontMetrics().getHeight();
      }
      
      
      private Font determineOpFont(final String text)
      {
         // Italic is chosen only when the text, after any underline wrapper is removed, starts
         // with <i>.
         return text.startsWith(ITALIC_PREFIX) ? BOLD_ITALIC : BOLD;
      }
      

      private int renderArgument(final Graphics2D g2, final String text, final int x, final int y)
      {
         // Draws in whatever font is already set on g2, which paint sets to PLAIN before the
         // argument rows.
         final int bl = y + g2.getFontMetrics().getMaxAscent();
         
         g2.drawString(text, x, bl);
         return y + g2.getFontMetrics().getHeight();
      }
   }
}
