/*
 * Shows read-only status for a recording in progress: the number of transactions so far, the URL
 * of the latest request and its POST data. As a TransactionListener it gets addTransaction for
 * each new request/response pair, which raises the count and keeps that pair's request.
 * updateTransaction then refreshes the POST field, but only for a pair that still carries that
 * same request object.
 */
package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.web.recorder3.Request;
import com.obvelor.lisa.web.recorder3.RequestResponsePair;
import com.obvelor.lisa.web.recorder3.TransactionListener;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A prettified RRE RecorderCounter
 *  
 *  implements TransactionListener to capture changes on
 *  the ongoing transaction.
 */
class RecorderCounterPanel extends JPanel implements TransactionListener
{  
  @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
  protected static Logger log = LoggerFactory.getLogger(RecorderCounterPanel.class);
  
  public JLabel transactionCountL;
  public JTextField transactionCount;
  
  public JLabel lastRequestL;
  public JTextField lastRequest;


  public JLabel postArgsL;
  public JTextField postArgs;
  
  /**
   * The request of the latest pair. updateTransaction compares against it by identity, so updates
   * to older pairs leave the display alone.
   */
  private Request currentRequest = null;
  /**
   * Counts every non-null pair passed to addTransaction, including pairs that have no request.
   */
  private int transCount = 0;
  
  public RecorderCounterPanel()
  {
    transactionCountL = new JLabel( ModuleLegacy.resources.get("editor.rcp.transcountL") + "   " );
    transactionCount  = new JTextField();
    lastRequestL      = new JLabel( ModuleLegacy.resources.get("editor.rcp.lastreqL") + "   " );
    lastRequest       = new JTextField(); 
    postArgsL         = new JLabel( ModuleLegacy.resources.get("editor.rcp.postdataL") + "   " );
    postArgs          = new JTextField();
    
    setLayout( new BorderLayout( 10, 10 ) );
    add( ClientUtils.getTitlePanel( ModuleLegacy.resources.get("editor.rcp.title") ), BorderLayout.NORTH );
    add( getStatusPanel(), BorderLayout.CENTER );
  }
  
  /**
   * Lays out three label/field rows plus a spacer row in two 4-row grids. The long blank label in
   * the fourth row gives the field column a wide preferred width.
   */
  private JPanel getStatusPanel()
  {
    JPanel holder = new JPanel( new BorderLayout() );
    holder.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
    
    JPanel p = new JPanel( new BorderLayout() );
    JPanel pb = new JPanel( new GridLayout( 4, 1, 5, 5 ) );
    JPanel pc = new JPanel( new GridLayout( 4, 1, 5, 5 ) );
    
    pb.add( transactionCountL );
    transactionCount.setEditable( false );
    pc.add( transactionCount );
    pb.add( lastRequestL );
    lastRequest.setEditable( false );
    pc.add( lastRequest );
    pb.add( postArgsL );
    postArgs.setEditable( false );
    pc.add( postArgs );
    pb.add( new JLabel( "     " ) );
    pc.add( new JLabel( "                                                                                    " ) );
    
    p.add( pb, BorderLayout.WEST );
    p.add( pc, BorderLayout.CENTER );
    JLabel msg = new JLabel( ModuleLegacy.resources.get("editor.rcp.msg") );
    p.add( msg, BorderLayout.SOUTH );
    
    holder.add( p, BorderLayout.NORTH );

    return holder;
  }
  
  

  public void addTransaction( RequestResponsePair pair )
  {
    if ( pair != null )
    {
      // Counted before the request check, so a pair with no request still raises the count and the
      // URL field is set from a null url.
      transCount ++;
      currentRequest = pair.getReq();
      String url = null;
      
      if ( currentRequest != null )
      {
        url = currentRequest.getSaveThisURL();
      }
      
      transactionCount.setText( transCount + "" );
      lastRequest.setText( url );
      
      // Without a request the POST field keeps its previous text.
      if ( currentRequest != null )
      {
        ParameterList postL = currentRequest.getPostArgs();
        String post = null;
        if ( postL != null )
        {   post = postL.toEncodedArgumentString(); }
        if ( !StrUtil.isEmpty( post ) )
        {   postArgs.setText( post );   }
        else
        {   postArgs.setText( "" );     }
      }
    }  
  }

  /**
   * Only a pair whose request is currentRequest changes the POST field. This uses
   * toArgumentString, not the toEncodedArgumentString used in addTransaction, so the text format
   * can change after an update.
   */
  public void updateTransaction( RequestResponsePair pair )
  {
    if ( ( currentRequest != null ) && ( currentRequest == pair.getReq() )   )
    {
      ParameterList postL = pair.getReq().getPostArgs();
      String post = null;
      if ( postL != null )
      {   post = postL.toArgumentString(); }
      if ( !StrUtil.isEmpty( post ) )
      {   postArgs.setText( post );   }
      else
      {   postArgs.setText( "" );     }
    }  
    
  }

}
