/*
 * Holds one sensor's serial, its numeric type and two lists of calibration file entries, bad maps
 * and flat fields. Adding through addBadMapInfo or addFlatInfo keeps at most one entry per binning
 * and mode in each list, and the bad-map lookups search for that pair.
 */
package dorvatec.calibration;

import java.util.LinkedList;
import java.util.ListIterator;

public class SensorMetadata {
	/**
	 * One calibration file entry: binning and mode identify it within its list, and width and
	 * height give the image size.
	 */
	public static class CalibFileInfo {
		public int m_width = 0,
		           m_height = 0;
		public String m_filename;
		public int m_mode = 0;
		public int m_binning = 0;
		public String toString(){
			return "binning: " + m_binning + "filename: " + m_filename + ", width: " + m_width + ", height: " + m_height + ", mode: " + m_mode;
		}
	}
	
	String m_serial;
	int m_sensorType = 0;
	
	private LinkedList<CalibFileInfo> m_badMaps, 
						              m_flatFields;
	
	public SensorMetadata(){
		 m_badMaps = new LinkedList<CalibFileInfo>();
		 m_flatFields = new LinkedList<CalibFileInfo>();
	}
	
	public String getBadMapFileName( int binning, int mode ){
		String filename = null;
		CalibFileInfo info = getBadMapInfo( binning, mode );
		if( info != null ){
			filename = info.m_filename;
		}
		return filename;
	}
	
	public int getBadMapWidth( int binning, int mode ){
		CalibFileInfo info = getBadMapInfo( binning, mode );
		if( info != null )
			return info.m_width;
		// -1 marks that no bad map matches the binning and mode.
		return -1;
	}
	
	public int getBadMapHeight( int binning, int mode ){
		CalibFileInfo info = getBadMapInfo( binning, mode );
		if( info != null )
			return info.m_height;
		return -1;
	}
	
	private CalibFileInfo getBadMapInfo( int binning, int mode ){
		for( CalibFileInfo map:m_badMaps ){
			if( map.m_mode == mode && map.m_binning == binning ){
				return map;
			}
		}
		return null;
	}

	public void addBadMapInfo( CalibFileInfo info ){
		addInfo( info, m_badMaps );
	}
	
	public void addFlatInfo( CalibFileInfo info ) {
		addInfo( info, m_flatFields );
	}
	
	/**
	 * Drops every entry with the same binning and mode, then appends, so the newest entry wins and
	 * moves to the end. For example, adding binning 2, mode 0 twice leaves one entry, the second.
	 * Null is ignored.
	 */
	private void addInfo( CalibFileInfo info, LinkedList<CalibFileInfo> listToAdd ){
		if( info == null )
			return;
		// remove infos with same binning and mode
		ListIterator<CalibFileInfo> itr = listToAdd.listIterator();
		while( itr.hasNext() ){
			CalibFileInfo oldInfo = itr.next();
			if( oldInfo.m_binning == info.m_binning && oldInfo.m_mode == info.m_mode ){
				itr.remove();
			}
		}
		listToAdd.add( info );
	}
	
	/**
	 * Returns the live list, not a copy, so changes made by the caller alter this sensor.
	 */
	public LinkedList<CalibFileInfo> getBadMapInfos(){
		return m_badMaps;
	}
	
	public LinkedList<CalibFileInfo> getFlatInfos() {
		return m_flatFields;
	}
	
	public int getSensorType(){
		return m_sensorType;
	}
	
	public String getSerial(){
		return m_serial;
	}
	
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append( "SENSOR " + m_serial + "\n" );
		buf.append( "SENSOR TYPE " + m_sensorType + "\n" );
		for( CalibFileInfo bad:m_badMaps ){
			buf.append( "BAD " + bad + "\n" );
		}
		for( CalibFileInfo flat:m_flatFields ){
			buf.append( "FLAT " + flat + "\n" );
		}
		
		return buf.toString();
	}
}
