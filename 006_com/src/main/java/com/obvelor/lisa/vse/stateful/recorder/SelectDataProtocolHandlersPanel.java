/*
 * A recording wizard step that lets the user choose the data protocol handlers for the request
 * side and the response side of the wizard's transport protocol. On activation it reads the
 * transport's current handler lists, removes the null handler (showing a warning if either side
 * held it), and shows the remaining handlers as protocol infos in two tables. A STANDALONE
 * transport, or a step flagged to skip, bypasses the tables instead. On save it validates both
 * tables and lets the transport judge the choice. It then rebuilds the transport's handler lists
 * in table order, reusing existing handler instances by class name and creating new ones seeded
 * from content detection.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.extensions.VseExtensionMetaData;
import com.obvelor.lisa.vse.stateful.detection.ContentDetectionFacade;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.StrUtil;
import com.obvelor.util.TypedMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectDataProtocolHandlersPanel extends WizardStep
{

	protected static final Log log = LogFactory.getLog(SelectDataProtocolHandlersPanel.class);
	
	private RecordingWizard wizard;
	private ProtocolInfoJTablePanel requestDPs;
	private ProtocolInfoJTablePanel responseDPs;
	/**
	 * Shown in the wizard header through getHeaderComponent; it stays hidden until
	 * setWarningMessage receives non-empty text.
	 */
	private JLabel messageLabel;
	
	SelectDataProtocolHandlersPanel(RecordingWizard wizard)
	{
		this.wizard = wizard;
		setup();
	}

	private void setup() 
	{
		Icon warningIcon = ModuleVSE.resources.getIcon("recorder.SelectDataProtocolHandlersPanel.ICON.warning");
		messageLabel = new JLabel(warningIcon);
		messageLabel.setVisible(false);
		
		requestDPs = new ProtocolInfoJTablePanel(
				"recorder.SelectDataProtocolHandlersPanel.LABEL.reqSide", "REQ");
		responseDPs = new ProtocolInfoJTablePanel(
				"recorder.SelectDataProtocolHandlersPanel.LABEL.rspSide", "RESP");

		setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
        setLayout(new ExpressionLayout());
        // The request table reaches the right edge and ends where the response table begins. The
        // response table starts just below half the panel height and fills down to the bottom.
        add(requestDPs, "name = 'req'; place: rx = parent.rx; by = resp.y");
        add(responseDPs, "name = 'resp'; place: y = parent.h / 2 + 1; rx = parent.rx; by = parent.by");
	}
	 
	public void setWarningMessage(String msg)
	{
		if (StrUtil.isEmpty(msg))
		{
			messageLabel.setVisible(false);
		}
		else
		{
			messageLabel.setText(msg);
			messageLabel.setVisible(true);
		}
	}
	
	public Component getHeaderComponent() 
	{
		return messageLabel;
	}

	@Override
	public void activate() 
	{
		wizard.prune(this);
		
		String warning = null;
		TransportProtocol transportProtocol = wizard.getTransportProtocol(); 
		ProtocolInfo info = ProtocolInfo.getProtocolInfo(transportProtocol.getClass().getName());
		// The tables are shown only for a non-STANDALONE transport whose step is not flagged to
		// skip. Otherwise the recording steps are built at once and this step is skipped.
		if (info.getType() != ProtocolInfo.Type.STANDALONE && !wizard.shouldSkip("SelectDataProtocols"))
		{
			List<DataProtocol> requestDataProtocols = transportProtocol.getDataProtocols(true);
			List<DataProtocol> responseDataProtocols = transportProtocol.getDataProtocols(false);
			
			boolean requestNullDPHFound = removeNullDataProtocolHandler(requestDataProtocols);
			boolean responseNullDPHFound = removeNullDataProtocolHandler(responseDataProtocols);
			
			if(requestNullDPHFound || responseNullDPHFound)
			{
				warning = ModuleVSE.resources.get("recorder.SelectDataProtocolHandlersPanel.WARNING.noDPHRequired");
				setWarningMessage(warning);
			}
			else
			{
				setWarningMessage(null);
			}
			
			requestDPs.setData(convert(requestDataProtocols));
			responseDPs.setData(convert(responseDataProtocols));

			// Next stays usable and Finish is disabled, because the recording steps are only built
			// in save.
			wizard.getNext().setEnabled(true);
			wizard.getFinish().setEnabled(false);
		}
		else
		{
			wizard.buildRecordingSteps();
			wizard.skipMe();
		}
	}

	/**
	 * Returns true when the list held the null handler instance. Only its first occurrence is
	 * removed, and a null list yields false.
	 */
	private boolean removeNullDataProtocolHandler(List<DataProtocol> dataProtocols)
	{
		boolean nullDPHFound = false;
		
		if(dataProtocols != null && dataProtocols.contains(NullDataProtocolHandler.INSTANCE))
		{
			dataProtocols.remove(NullDataProtocolHandler.INSTANCE);
			nullDPHFound = true;
		}
		
		return nullDPHFound;
	}
	
	/**
	 * Maps each handler to the ProtocolInfo for its class name, keeping the order, so the tables
	 * list handlers in the transport's sequence.
	 */
	private List<ProtocolInfo> convert(List<DataProtocol> dps) 
	{
		List<ProtocolInfo> result = new ArrayList<ProtocolInfo>(dps.size());
		for (DataProtocol dp : dps)
		{
			result.add(ProtocolInfo.getProtocolInfo(dp.getClass().getName()));
		}
		return result;
	}

	@Override
	public boolean save() 
	{
		String message = null;
		// The request table is always checked; the response table only counts while it is visible.
		if (! requestDPs.areInfosValid())
		{
			message = ModuleLegacy.resources.get("vse.recorder.select.dps.empty.reqs");
		}
		else if (responseDPs.isVisible() && ! responseDPs.areInfosValid())
		{
			message = ModuleLegacy.resources.get("vse.recorder.select.dps.empty.resps");
		}
		
		if (message == null)
		{
			// The transport judges the choice only after both tables pass. INFORMATION just shows
			// the text, WARNING asks the user and aborts the save on No, and ERROR becomes the
			// failure message reported below.
			final TypedMessage typedMessage = validateDPHsAreAcceptable();
			if (typedMessage != null)
			{
				switch (typedMessage.getType())
				{
				case INFORMATION :
					LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, typedMessage.getText());
					break;
				case WARNING :
					if (! LisaGuiPanel.askYesNo(this, VSERecorderAction.TITLE, typedMessage.getText()))
					{
						return false;
					}
					break;
				case ERROR :
					message = typedMessage.getText();
					break;
				}
			}
		}
		
		if (message == null)
		{
			try
			{
				// The request side is rebuilt before the response side, and the recording steps
				// are built only after both lists are final.
				setupDataProtocols(requestDPs.getData(), true);
				setupDataProtocols(responseDPs.getData(), false);
				wizard.buildRecordingSteps();

				// If the session has a service image, it takes the transport's responses for
				// unknown conversational and unknown stateless requests.
				ServiceImage serviceImage = wizard.getRecordingSession().getServiceImage(); 
				if (serviceImage != null)
				{
					serviceImage.setUnknownConversationalRequestResponse(
							wizard.getTransportProtocol().getUnknownConversationalResponse());
					serviceImage.setUnknownStatelessRequestResponse(
							wizard.getTransportProtocol().getUnknownStatelessResponse());
				}
			}
			catch (final Throwable t)
			{
				// Any failure while applying the choice is reported, and returning false keeps the
				// wizard on this step.
				LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, 
						ModuleVSE.resources.get("autogen.vse.stateful.recorder.SelectDataProtocolHandlersPanel.str.2"), t);
				return(false);
			}
			return(true);
		}
		else
		{
			LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, message);
			return(false);
		}
	}
	
	/**
	 * The response side is asked only when the request side returns no message, so at most one
	 * message comes back.
	 */
	private TypedMessage validateDPHsAreAcceptable()
	{
		TransportProtocol transportProtocol = wizard.getTransportProtocol(); 
		TypedMessage result = transportProtocol.areAcceptable(requestDPs.getData(), true);
		if (result == null)
		{
			result = transportProtocol.areAcceptable(responseDPs.getData(), false);
		}
		return result;
	}

	/**
	 * Rebuilds the handler list for one side in the order of infos. It snapshots the current
	 * handlers and clears the list. For each info it then reuses the first snapshot handler of the
	 * same class, removing it so a duplicate class takes the next one, or creates a new handler.
	 * Example: current [A, B] with infos [B, C] gives [the same B, a new C], and A is dropped.
	 */
	private void setupDataProtocols(List<ProtocolInfo> infos, boolean request)
	{
		TransportProtocol transportProtocol = wizard.getTransportProtocol(); 
		
		List<DataProtocol> dps = transportProtocol.getDataProtocols(request);
		List<DataProtocol> source = new ArrayList<DataProtocol>(dps);
		dps.clear();
		
		for (ProtocolInfo info : infos)
		{
			int index = findDP(source, info.getClassName());
			if (index < 0)
			{
				configureAndAddTheDPH(transportProtocol, info, request);
			}
			else
			{
				DataProtocol dp = source.remove(index);
				transportProtocol.addDataProtocol(dp, request);
			}
			
		}
	}
	
	private void configureAndAddTheDPH(TransportProtocol tph, ProtocolInfo dph, boolean request)
	{
		ContentDetectionFacade detectionFacade = wizard.getContentDetectionFacade();
		if(request)
		{
			configAndAddRequestDPH(tph, dph, detectionFacade);
		}
		else
		{
			configAndAddResponseDPH(tph, dph, detectionFacade);
		}
	}

	/**
	 * Creates the handler, and if the metadata marks it as request-side detectable and detection
	 * found a configuration, copies that configuration's unparsed values into the handler's config
	 * before adding it.
	 */
	private void configAndAddRequestDPH(TransportProtocol tph, ProtocolInfo dph, ContentDetectionFacade detectionFacade)
	{
		DataProtocol dphImpl = dph.createDataProtocol();
		DPHInfo dphInfo = VseExtensionMetaData.findRequestSideDetectableDPHForProtocolInfo(dph);
		if (dphInfo != null) 
		{
			DataProtocolConfiguration cfg = detectionFacade.findRequestSideDetectedDPHConfig(dphInfo);
			if (cfg != null && dphImpl.getConfig() != null)
			{
				dphImpl.getConfig().copyUnparsedValuesFrom(cfg, true);
			}
		}
		tph.addDataProtocol(dphImpl, true);
	}
	
	/**
	 * Response-side twin of configAndAddRequestDPH, using the response-side metadata and detection
	 * results.
	 */
	private void configAndAddResponseDPH(TransportProtocol tph, ProtocolInfo dph, ContentDetectionFacade detectionFacade)
	{
		DataProtocol dphImpl = dph.createDataProtocol();
		DPHInfo dphInfo = VseExtensionMetaData.findResponseSideDetectableDPHForProtocolInfo(dph);
		if (dphInfo != null) 
		{
			DataProtocolConfiguration cfg = detectionFacade.findResponseSideDetectedDPHConfig(dphInfo);
			if (cfg != null && dphImpl.getConfig() != null)
			{
				dphImpl.getConfig().copyUnparsedValuesFrom(cfg, true);
			}
		}
		tph.addDataProtocol(dphImpl, false);
	}
	
	/**
	 * Returns the index of the first handler whose runtime class name equals className exactly, or
	 * -1; a subclass does not match.
	 */
	private int findDP(List<DataProtocol> dps, String className)
	{
		for (int loop = 0; loop < dps.size(); loop++)
		{
			if (className.equals(dps.get(loop).getClass().getName()))
			{
				return loop;
			}
		}
		return -1;
	}
	
	
}
