/*
 * Edits the raw request fields of a ProxyTrans: URL, referer, a GET checkbox and POST arguments.
 * display copies a ProxyTrans into the fields, isEditorValid checks them, and save writes them
 * back. The checkbox maps to method 0 or 1 and also enables or disables the POST argument field.
 */
package com.obvelor.lisa.web.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class RawEditor extends JPanel
{
  @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
  
  
  private JCheckBox getCB;
  
  private JTextField urlTF;
  private JTextField postArgsTF;
  private JTextField refererTF;
  
  
  // ============================================================================
  // CONSTRUCT SECTION
  // ============================================================================
  
  public RawEditor()
  {
    setup();
  }

  private void setup()
  {    
    urlTF = new ITKOTextField( 20 );
    postArgsTF = new ITKOTextField( 20 );
    refererTF = new ITKOTextField( 20 );
    getCB = new JCheckBox(  ModuleLegacy.resources.get("editor.webrecorder.getcheckbox") );
    
        
    // Labels go in pa and inputs in pb, two 4-row grids that stay aligned only because each add to
    // pa is paired with one to pb in the same order; the blank label sits beside the checkbox.
    JPanel pa = new JPanel( new GridLayout( 4, 1, 0, 0 ) );
    JPanel pb = new JPanel( new GridLayout( 4, 1, 0, 0 ) );
    pa.add( new JLabel( ModuleLegacy.resources.get("editor.webrecorder.urlL") + " ", JLabel.LEFT ) );
    pb.add( urlTF );
    pa.add( new JLabel( ModuleLegacy.resources.get("editor.webrecorder.referrerL")+ " ", JLabel.LEFT ) );
    pb.add( refererTF );
    pa.add( new JLabel( "    ", JLabel.LEFT ) );
    pb.add( getCB );
    pa.add( new JLabel( ModuleLegacy.resources.get("editor.webrecorder.postL") + " ", JLabel.LEFT ) );
    pb.add( postArgsTF );
    
    JPanel hold = new JPanel( new BorderLayout() );
    hold.add( pa, BorderLayout.WEST );
    hold.add( pb, BorderLayout.CENTER );
    
    setLayout( new BorderLayout() );
    add( hold, BorderLayout.NORTH );
    setBorder( Borders.createOuterBox() );
    
    // Unchecking GET enables the POST field and checking it disables it. This listener fires only
    // on user clicks, not on setSelected, so display sets the enabled state itself.
    ActionListener typeAL = new ActionListener() 
    { 
      public void actionPerformed( ActionEvent e ) 
      {   postArgsTF.setEnabled( !getCB.isSelected() );  }
    }; 
    getCB.addActionListener( typeAL );
  }
    
  
  /**
   * Returns null when valid. With GET unchecked, an empty POST field gives the needpost message;
   * with GET checked, the POST field is not looked at.
   */
  public String isEditorValid()
  {    
    if ( !getCB.isSelected() )
    {
      if ( StrUtil.isEmpty( postArgsTF.getText() ) )
      { return ModuleLegacy.resources.get("editor.webrecorder.needpost"); }
    }
    
    return null;
  }
  
  
  public void display( ProxyTrans pt )
  {
    refererTF.setText( StrUtil.safeString( pt.referer ) );
    refererTF.setCaretPosition( 0 );
    
    // method 0 is GET, 1 is POST
    getCB.setSelected( pt.method == 0 );
    
    urlTF.setText( StrUtil.safeString( pt.url ) );
    urlTF.setCaretPosition( 0 );
  
    // Example: method 1 with arguments a=1 leaves GET unchecked and shows the encoded arguments in
    // an enabled field. Method 0 checks GET and leaves the field disabled and empty.
    boolean post = pt.method == 1;
    postArgsTF.setEnabled( post );
    
    // For anything but a POST with arguments the field is cleared, so the arguments of an earlier
    // entry don't stay on screen.
    if ( post && pt.postArgs != null )
    {    postArgsTF.setText( StrUtil.safeString( pt.postArgs.toEncodedArgumentString() ) );    }
    else
    {    postArgsTF.setText( "" );    }
    
    postArgsTF.setCaretPosition( 0 );
  }

  /**
   * Writes the fields into pt without checking them. Checked GET sets method 0 and drops postArgs;
   * unchecked sets method 1 and parses the POST text into a new ParameterList.
   */
  public void save( ProxyTrans pt )
  {
    pt.url = urlTF.getText();
    pt.referer = refererTF.getText();
    
    if ( getCB.isSelected() )
    {
      pt.method = 0;
      pt.postArgs = null;      
    }
    else
    {
      pt.method = 1;
      pt.postArgs = new ParameterList( postArgsTF.getText() );
    }
  }
  
}
