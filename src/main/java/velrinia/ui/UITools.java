package velrinia.ui;

import javax.swing.JComboBox;

public class UITools
{
  /**
   * Get the selected Code ID text from the Combobox selection. 
   * The codes array has the list of possible code IDs; returns null in case of invalid selection
   *
   * @return The code ID text
   */
  static public String getSelectedComboBoxCode(JComboBox cbox, String[] codes)
  {
    // codes must run parallel to the combo box items. No selection gives index -1 and so null.
    int index = cbox.getSelectedIndex();
    if ( (index>=0)&&(index<codes.length) )
    {
      return codes[index];
    }
    else
    {
      return null;
    }
  }

  /**
   * Sets the selected entry in the Combobox with the code ID text that is contained
   * in the code array codes
   */
  static public void setComboBoxSelection(JComboBox cbox, String[] codes, String selectedCode)
  {
    int n;
    int nIndex = -1;

    if( selectedCode!=null )
    {
      for( n=0; (nIndex < 0)&&(n < codes.length); n++)
      {
        if( selectedCode.equals( codes[n] ) )
        { 
          nIndex = n;
        }
      }
    }
  
    // A null or unknown code leaves nIndex at -1, which clears the selection. With duplicate codes
    // the first one wins.
    cbox.setSelectedIndex(nIndex);
  }
  
}
