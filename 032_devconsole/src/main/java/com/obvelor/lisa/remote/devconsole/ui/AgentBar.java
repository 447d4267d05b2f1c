/*
 * Draws a strip of six fixed-width gradient bars for a transaction or sampling frame and builds a
 * tooltip naming the agent and thread under a mouse position. Both constructors fetch the frame's
 * thread-jump map, which paintComponent reads to change the bar color after each jump index. The
 * tooltip text lives in one static field shared by every instance, so computeTooltip must run for
 * the current mouse location before getToolTipText is read, and the latest call wins.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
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

public class AgentBar extends JPanel
{
	private Color m_background;
	private Map m_jumps;
	private int m_width;
	
	private static String s_tooltip = "";
	/**
	 * Pixel width of one bar: paintComponent places bar i at s_barWidth * i, and computeTooltip
	 * divides the mouse x by it to get a bar index.
	 */
	private static int s_barWidth = 10;
	
	public AgentBar (TransactionFrame frame, int width, Color background)
	{
		setToolTipText(s_tooltip);
		
		m_width = width;
		m_background = background;
		m_jumps = FrameUtils.getThreadJumps (frame);
	}

	public AgentBar (SamplingFrame frame, int width, Color background)
	{
		setToolTipText(s_tooltip);
		
		m_width = width;
		m_background = background;
		m_jumps = FrameUtils.getThreadJumps (frame);
	}	
	
	protected void paintComponent (Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g.clearRect (0, 0, getWidth(), getHeight());
		g.setColor (m_background);
		g.fillRect (0, 0, getWidth(), getHeight());

		// Create a color
		Color c = new Color (200, 200, 255);
		int i;
		// Each bar fills with a gradient from the current color to white. When index i is a jump
		// key, the following bars get a new color, e.g. i = 1 gives (100, 100, 155).
		for (i = 0; i < 6; i++)
		{
			GradientPaint gp = new GradientPaint (0, getHeight() / 2, c, 1 * m_width, getHeight() / 2, Color.WHITE, false);
			g2.setPaint (gp);
			g.fillRect (s_barWidth * i, 0, s_barWidth, getHeight());
			if (m_jumps.containsKey (new Integer (i)))
			{
				c = new Color (Math.abs(200 - ((i + 1) * 50)) % 255, Math.abs(200 - ((i + 1) * 50)) % 255, Math.abs (255 - ((i + 1) * 50)) % 255);
			}
		}
	}
	
	public String getToolTipText()
	{
		return s_tooltip;
	}
	
	public static void computeTooltip (TransactionFrame frame, Point loc)
	{
		// This is the bar index under the pointer, e.g. x = 25 with 10-pixel bars gives 2.
		int x = (int)(loc.getX() / s_barWidth);
		Map rjumps = FrameUtils.getThreadJumps (frame);
		Map jumps = new HashMap (rjumps.size());
		Iterator i = rjumps.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry e = (Map.Entry) i.next();
			Integer key = (Integer) e.getKey();
			
			// Jump keys are mirrored as size minus key, so with three jumps key 1 becomes 2 and
			// key 3 becomes 0. The root then takes key 0, replacing any mirrored entry there.
			jumps.put (new Integer (rjumps.size() - key.intValue()), e.getValue());
		}
		jumps.put (new Integer(0), frame.getRoot());

		Iterator i1 = jumps.entrySet().iterator();
		while (i1.hasNext())
		{
			Map.Entry e = (Map.Entry) i1.next();
			Integer jump = (Integer) e.getKey();
			// Entries whose key is below the bar index are skipped unless none remain. The first
			// entry visited with a key of at least x, or else the last one, supplies the tooltip,
			// and which entry that is depends on the map's iteration order.
			if ((x > jump.intValue()) && i1.hasNext())
			{
				continue;
			}

			TransactionFrame jf = (TransactionFrame) e.getValue();
			
			// The guid text stays as the name if the persisted lookup throws SQLException.
			String agent = "" + jf.getAgentGuid();
			try
			{
				agent = AgentClient.getInstance().getPersistedAgentInfo (jf.getAgentGuid()).getName();
			}
			catch (SQLException e1) 
			{
			}

			String tn = jf.getThreadName() != null ? jf.getThreadName() : "";

			// Cuts the thread name after its last ']', e.g. "pool[2]-worker-7" becomes "pool[2]".
			// Names without ']' stay whole.
			int k = tn.lastIndexOf (']');
			String gtn = k > -1 ? tn.substring (0, k + 1) : tn;
			s_tooltip = "<html><strong>Agent:</strong>" + agent + "<br/><strong>Thread:</strong> " + gtn + "</html>";
			break;
		}
	}

	/**
	 * Uses the same mapping and selection as the transaction overload, but the agent name comes
	 * from remote agent info.
	 */
	public static void computeTooltip (SamplingFrame frame, Point loc)
	{
		int x = (int)(loc.getX() / s_barWidth);
		Map rjumps = FrameUtils.getThreadJumps (frame);
		Map jumps = new HashMap (rjumps.size());
		Iterator i = rjumps.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry e = (Map.Entry) i.next();
			Integer key = (Integer) e.getKey();
			
			jumps.put (new Integer (rjumps.size() - key.intValue()), e.getValue());
		}
		jumps.put (new Integer(0), frame.getRoot());

		Iterator i1 = jumps.entrySet().iterator();
		while (i1.hasNext())
		{
			Map.Entry e = (Map.Entry) i1.next();
			Integer jump = (Integer) e.getKey();
			if ((x > jump.intValue()) && i1.hasNext())
			{
				continue;
			}

			SamplingFrame jf = (SamplingFrame) e.getValue();
			
			// When no remote info exists for the guid, the agent guid text is used as the name.
			IAgentInfo info = AgentClient.getInstance().getRemoteAgentInfo (jf.getAgentGuid());
			String agent = info != null ? info.getName() : "" + jf.getAgentGuid();
			String tn = jf.getThreadName() != null ? jf.getThreadName() : "";

			int k = tn.lastIndexOf (']');
			String gtn = k > -1 ? tn.substring (0, k + 1) : tn;
			s_tooltip = "<html><strong>Agent:</strong>" + agent + "<br/><strong>Thread:</strong> " + gtn + "</html>";
			break;
		}
	}
}
