/*
 * Draws a short run of vertical bars for a transaction frame and builds a tooltip naming the agent
 * and thread behind a bar. The constructor reads the frame's thread jumps once. paintComponent
 * fills five fixed-width bars, and the starting color darkens after each bar index that appears as
 * a jump key. computeTooltip is static and writes one tooltip string shared by every AgentBar,
 * which getToolTipText returns.
 */
package com.obvelor.lisa.remote.client.ui;

import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.FrameUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

public class AgentBar extends JPanel{
	
	
	private static String s_tooltip = "";
	private static int s_barWidth = 10;

	private Color m_background;
	private Map m_jumps;
	private int m_width;
	
	public AgentBar(TransactionFrame frame, int width, Color background) {
		setToolTipText(s_tooltip);
		m_width = width;
		m_background = background;
		m_jumps = FrameUtils.getThreadJumps(frame);
	}
	

	
	protected void paintComponent(Graphics g) {
		
		Graphics2D g2 = (Graphics2D) g;
		// clear
		g.clearRect(0, 0, getWidth(), getHeight());
		// background
		g.setColor(m_background);
		g.fillRect(0, 0, getWidth(), getHeight());
				
		Color c = new Color(200, 200, 255);
		for (int i = 0; i < 5; i++) {
			// The gradient runs from x=0 to m_width, so each bar shows its own slice of one shared
			// gradient.
			GradientPaint gp = new GradientPaint(0, getHeight() / 2, c, (int)(1. * m_width), getHeight() / 2, Color.WHITE, false);
			g2.setPaint(gp);
			g.fillRect(s_barWidth * i, 0, s_barWidth, getHeight());
			
			// The darker color is chosen after the fill, so a jump at index i only changes bars
			// i+1 onward.
			if (m_jumps.containsKey(new Integer(i))){
				// Darkens by 50 per step: a jump at i=0 gives (150,150,205) and one at i=2 gives
				// (50,50,105); for larger i each component stops at 0, the lowest value Color
				// accepts.
				c = new Color(Math.max(0, 200 - (i +1) * 50), Math.max(0, 200 - (i + 1) * 50), Math.max(0, 255 - (i + 1) * 50));
			}
		}
	}
	
	
	
	/**
	 * Every instance reports the same static text, so the tooltip reflects whichever bar
	 * computeTooltip last ran for.
	 */
	public String getToolTipText() {
	    return s_tooltip;
	}
	
	
	/**
	 * Sets the shared tooltip to the agent and thread of the jump under the given location.
	 */
	public static void computeTooltip(TransactionFrame frame, Point loc){					
		// Bar index under the pointer: x=37 over 10-pixel bars gives 3.
		int x = (int) (loc.getX() / s_barWidth);
		Map rjumps = FrameUtils.getThreadJumps(frame);
		// remap the jumps
		Map jumps = new HashMap(rjumps.size());
		for(Iterator i = rjumps.entrySet().iterator();i.hasNext();){
			Map.Entry e = (Map.Entry)i.next();
			Integer key = (Integer)e.getKey();
			// Keys are reversed against the jump count: with 4 jumps, key 1 becomes 3.
			jumps.put(new Integer(rjumps.size() - key.intValue()),e.getValue() );
		}
		jumps.put(new Integer(0), frame.getRoot());
				
		for(Iterator i = jumps.entrySet().iterator();i.hasNext();){
			Map.Entry e = (Map.Entry)i.next();
			Integer jump = (Integer)e.getKey();
			// Entries are skipped while the pointer lies past that jump, in the map's iteration
			// order; the first entry with x at or below its key, or else the last entry, supplies
			// the tooltip.
			if (x > jump.intValue() && i.hasNext()){
				continue;
			}			
			TransactionFrame jf = (TransactionFrame)e.getValue();
			String agent = ""+ jf.getAgentGuid();
			try {
				// If the lookup throws SQLException the tooltip keeps the raw GUID text.
				agent  = AgentClient.getInstance().getPersistedAgentInfo(jf.getAgentGuid()).getName();
			} catch (SQLException e1) {}
			
			String tn = jf.getThreadName() != null ? jf.getThreadName() : "";
			int k = tn.lastIndexOf(']');
			// Keeps the thread name up to its last ']', so "pool[2]-worker" becomes "pool[2]"; a
			// name without ']' is kept whole.
			String gtn = (k > -1) ? tn.substring(0, k + 1) : tn;			
			s_tooltip = "<html><strong>Agent:</strong>"+agent+
						"<br/><strong>Thread:</strong> " + gtn+"</html>";
			break;						
		}			
	}			
			
}
