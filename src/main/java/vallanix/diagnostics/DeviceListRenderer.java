/*
 * Renders each list entry with one reused opaque label. It takes colours from the look-and-feel's
 * selection or panel keys, and the text depends on the value's type: a device or room name, a
 * plain string, or a group name in square brackets.
 */
package vallanix.diagnostics;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

import romexis_lib_resource.types.CDevice;
import romexis_lib_resource.typesg.Device;
import romexis_lib_resource.typesg.DeviceGroup;
import romexis_lib_resource.typesg.Room;

public class DeviceListRenderer extends JLabel implements ListCellRenderer { 
  
  public DeviceListRenderer() { 
    // A JLabel is transparent by default, and without opacity the selection and panel background
    // colours would not be painted.
    setOpaque(true); 
  } 
  public Component getListCellRendererComponent( 
    JList list, 
    Object value, 
    int index, 
    boolean isSelected, 
    boolean cellHasFocus) { 
    if (isSelected) { 
      setBackground(UIManager.getColor("List.selectionBackground")); 
      setForeground(UIManager.getColor("List.selectionForeground")); 
    } else { 
      setBackground(UIManager.getColor("Panel.background")); 
      setForeground(UIManager.getColor("List.foreground")); 
    } 
    // A value of any other type leaves the text from the previously rendered cell, because the
    // same label is reused.
    if (value instanceof Device) {
    	setText(((Device)value).getDeviceName());
    }
    else if (value instanceof CDevice) {
    	setText(((CDevice)value).getDeviceName());
    }
    else if (value instanceof Room) {
    	setText(((Room)value).getRoomName());
    }
    else if (value instanceof String) {
        setText((String)value); 
    }
    else if (value instanceof DeviceGroup) {
    	DeviceGroup group = (DeviceGroup)value;
    	setText("[ " + group.getGroupName() + " ]");
    }
    // The same label instance is returned for every cell.
    return this; 
  } 
}
