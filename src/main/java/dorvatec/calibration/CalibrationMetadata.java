/*
 * Keeps calibration records for each sensor, keyed by sensor serial, and moves them between memory
 * and one XML file. read parses the file with a SAX handler that fills the shared
 * serial-to-SensorMetadata map. addBadMap, addFlatField and setSensorType change that map and then
 * rewrite the whole file through write. write emits sensors in sorted serial order, each with a
 * badmaps and a flatfields section of bin_N entries, in the shape the handler parses back. read
 * creates the map and records the file name that the no-argument write reuses; before read,
 * getAllSensors and getMetadataForSensor return null.
 */
package dorvatec.calibration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CalibrationMetadata {
	
	public static final String DEFAULT_METADATA_FILENAME = "calibration.xml";
	/**
	 * Selects the target list in addCalibInfo: BAD_MAP goes to the sensor's bad-map list and
	 * FLAT_FIELD to its flat-field list.
	 */
	static private final int BAD_MAP=1,
							 FLAT_FIELD=2;
	
	static private final String TAG_ROOT = "allsensors";
	static private final String TAG_VERSION = "xml-version";
	
	static private final String TAG_SENSOR_INFO = "sensor",
							    TAG_SERIAL      = "serial",
							    TAG_SENSOR_TYPE = "sensortype";
	
	static private final String TAG_BAD_MAPS    = "badmaps",
								TAG_FLAT_FIELDS = "flatfields",
								TAG_NON_LINEAR  = "nonlinear",
								TAG_BIN_PREFIX  = "bin_";
	
	static private final String TAG_VAL_FILENAME = "filename",
								TAG_VAL_WIDTH    = "width",
								TAG_VAL_HEIGHT   = "height",
								TAG_VAL_MODE     = "mode";
	
	static private final String XML_VERSION="1.0";
	/**
	 * Both are set by read: the path that write() reuses, and the root tag's xml-version
	 * attribute, which is null if absent.
	 */
	String m_xmlFileName = null,
		   m_version=null;
	/**
	 * Maps serial to sensor record; it is null until read runs, is replaced by a fresh map on each
	 * read, and is filled by the handler during parsing.
	 */
	HashMap<String,SensorMetadata> m_infoPerSerial;
	
	
	public void read( String filename ) {
		m_xmlFileName = filename;
		// Earlier contents are dropped, so a second read does not merge files.
		m_infoPerSerial = new HashMap<String,SensorMetadata>();
		try {
	        File file = new File(filename);
			FileInputStream ins = new FileInputStream(file);
	        SAXParserFactory f = SAXParserFactory.newInstance();
	        // do not resolve external entities or DTDs
	        f.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        SAXParser p = f.newSAXParser();
	        XMLReader r = p.getXMLReader();
	        // The handler gets this object so it can fill m_infoPerSerial and m_version directly.
	        r.setContentHandler(new SensorXmlHandler(this));
	        org.xml.sax.InputSource in = new InputSource(new BufferedReader(new InputStreamReader(ins)));
	        // Parse failures, including a missing file, are only printed; entries handled before
	        // the failure stay in the map.
	        r.parse(in);
		} catch( Exception e ){
			e.printStackTrace();
		}
	}
	
	/**
	 * Parser callback that keeps two pieces of state across start tags: the sensor whose element
	 * was opened last and the last section header seen. Only start tags are handled, so closing a
	 * section or a sensor clears neither one, and each bin_ tag is filed under whichever pair is
	 * current.
	 */
	static class SensorXmlHandler extends DefaultHandler {
		SensorMetadata m_curSensorInfo;
		String m_curHeaderTag;
		private final CalibrationMetadata outer;
		
		SensorXmlHandler(CalibrationMetadata metadata){
			outer = metadata;
			m_curHeaderTag = "";
		}
		
		public void startElement( String uri, String localname, String qName, Attributes atts )  {
		            boolean tagHandled = false;
		            if( qName.equals(TAG_ROOT)){ // main tag
		            	outer.m_version = atts.getValue( TAG_VERSION );
		            	tagHandled = true;
		            } else if( qName.equals( TAG_SENSOR_INFO )){
		            	String serial = atts.getValue( TAG_SERIAL );
		            	// A sensor element without a serial attribute is ignored and sets no new
		            	// current sensor.
		            	if( serial == null )
		            		return;
		                m_curSensorInfo = new SensorMetadata();
		                m_curSensorInfo.m_serial = serial;
		                String strType = atts.getValue(TAG_SENSOR_TYPE);
		                if( strType != null ){
		                	try {
		                		// A non-numeric type is reported and leaves the default type 0.
		                		m_curSensorInfo.m_sensorType = Integer.parseInt( strType );
		                	} catch( NumberFormatException ne ){
		                		System.out.println( "CalibrationMetadata: Internal error: sensor type not integer" );
		                	}
		                }
		                // A repeated serial replaces the earlier record in the map.
		                outer.m_infoPerSerial.put( m_curSensorInfo.m_serial, m_curSensorInfo );
		            	tagHandled = true;
		            } if( ! tagHandled ){
		            	tagHandled = parseHeaderTag( qName );
		            }
		            if( ! tagHandled ){
		            	parseDataTag( qName, atts );
		            }
		        }
		
		// sets m_curHeaderTag if a header is found.
		// returns true if a new tag header was found
		private boolean parseHeaderTag(String qName){
			// A header is only accepted inside a sensor; before any sensor is opened the tag is
			// reported and passed on to parseDataTag, which reports it again.
			if( m_curSensorInfo == null ) {
            	System.out.println( "malformed xml, no serial tag!" );
            	return false;
            }
			boolean tagHandled=false;
			if( qName.equals(TAG_BAD_MAPS )){
				m_curHeaderTag = TAG_BAD_MAPS;
				tagHandled = true;
			} else if( qName.equals(TAG_FLAT_FIELDS )){
				m_curHeaderTag = TAG_FLAT_FIELDS;
				tagHandled = true;
			} else if( qName.equals(TAG_NON_LINEAR )){
				m_curHeaderTag = TAG_NON_LINEAR;
				tagHandled = true;
			}
			return tagHandled;
		}
		
		// parses the tag, if it's an data-tag (e.g. not sensor or header tag)
		// and adds the info to the correct list
		// returns true if a new data tag was found
		private boolean parseDataTag(String qName, Attributes atts){
			// Reached for every tag that is not root, sensor or header, so any such tag outside a
			// section is reported here.
			if( m_curSensorInfo == null || m_curHeaderTag.length() == 0 ) {
            	System.out.println( "malformed xml" );
            	return false;
            }
			boolean tagHandled = false;
			if( qName.startsWith( TAG_BIN_PREFIX )){
            	try {
            		// Worked example: for bin_4 the index is 3 and the text after it, "4", gives
            		// binning 4; a suffix such as bin_x throws NumberFormatException, which is
            		// caught below and reported.
            		int index = qName.indexOf( "_" );
            		if( qName.length() > index ){
            			String strBin = qName.substring(index+1).trim();
                		int binning = Integer.parseInt( strBin );
                		SensorMetadata.CalibFileInfo curInfo = parseDataFromAttrs(atts);
			            // A null result means width or height was missing or not numeric, so the
			            // entry is dropped.
			            if( curInfo != null ){
			            	curInfo.m_binning = binning;
			            	// Under nonlinear the entry matches neither branch and is stored
			            	// nowhere, yet it still counts as handled.
			            	if( m_curHeaderTag.equals( TAG_BAD_MAPS )){
			            		m_curSensorInfo.addBadMapInfo( curInfo );
			            	} else if( m_curHeaderTag.equals( TAG_FLAT_FIELDS )) {
			            		m_curSensorInfo.addFlatInfo(curInfo);
			            	}
			            	tagHandled = true;
			            }
            		}
            	} catch( Exception e ){
            		System.out.println( "failed to parse tag " + qName );
            	}
            }
			return tagHandled;
		}
		
		/**
		 * Builds an entry from the filename, width, height and mode attributes; the caller fills
		 * in binning. Width and height are required: a missing or non-numeric one throws before
		 * the object exists, so null is returned. Mode is optional and defaults to 0; a
		 * non-numeric mode throws after the object is built, so the entry is still returned with
		 * mode 0 and the error is printed.
		 */
		private SensorMetadata.CalibFileInfo parseDataFromAttrs(Attributes atts ) {
			SensorMetadata.CalibFileInfo info = null;
			try {
				String filename = atts.getValue( TAG_VAL_FILENAME );
				String strwidth  = atts.getValue( TAG_VAL_WIDTH );
				String strheight = atts.getValue( TAG_VAL_HEIGHT );
				String strMode = atts.getValue( TAG_VAL_MODE );
				int width = Integer.parseInt( strwidth );
				int height= Integer.parseInt( strheight );
				info = new SensorMetadata.CalibFileInfo();
				info.m_filename = filename;
				info.m_height = height;
				info.m_width = width;
				if( strMode != null && strMode.length() > 0 )
					info.m_mode = Integer.parseInt( strMode );
			} catch( Exception e){
				System.out.println( "failed to parse data from attrs, cur header-tag: " + m_curHeaderTag );
			}
			return info;
		}		
    }
	
	
	/**
	 * Records a bad-map file for a sensor, replacing any entry with the same binning and mode,
	 * then rewrites the whole file.
	 */
	public void addBadMap( String sensorSerial, int binning, String filename, int width, int height, int mode ){
		addCalibInfo( BAD_MAP, sensorSerial, binning, filename, width, height, mode );
	}

	/**
	 * Works like addBadMap but targets the flat-field list.
	 */
	public void addFlatField( String sensorSerial, int binning, String filename, int width, int height, int mode ){
		addCalibInfo( FLAT_FIELD, sensorSerial, binning, filename, width, height, mode );
	}
	
	/**
	 * Creates the sensor record on the first use of a serial, builds the entry and rewrites the
	 * file at once, so each call costs a full write of every sensor. Failures are caught and
	 * printed.
	 */
	private void addCalibInfo( int type, String sensorSerial, int binning, String filename, int width, int height, int mode){
		try {
			SensorMetadata metadata = m_infoPerSerial.get( sensorSerial );
			if( metadata == null ){
				metadata = new SensorMetadata();
				m_infoPerSerial.put( sensorSerial, metadata );
			}
			SensorMetadata.CalibFileInfo info = new SensorMetadata.CalibFileInfo();
			info.m_filename = filename;
			info.m_width = width;
			info.m_height = height;
			info.m_mode = mode;
			info.m_binning = binning;
			if( type == BAD_MAP ){
				metadata.addBadMapInfo( info );
			} else if( type == FLAT_FIELD ){
				metadata.addFlatInfo( info );
			}
			write();
		} catch( Exception e){
			System.out.println( "Failed to add info to calibration metadata! calib data type = " + type );
			e.printStackTrace();
		}
	}
	
	/**
	 * Only changes sensors already in the map; an unknown or null serial leaves the file
	 * untouched.
	 */
	public void setSensorType(String sensor, int type ){
		SensorMetadata data = getMetadataForSensor( sensor );
		if( data != null ){
			data.m_sensorType = type;
			write();
		}
	}
	
	/**
	 * Returns a new sorted list of the serials, or null before read has run.
	 */
	public LinkedList<String> getAllSensors(){
		LinkedList<String> list = null;
		if( m_infoPerSerial != null ){
			Set<String> set = m_infoPerSerial.keySet();
			list = new LinkedList<String>( set );
			Collections.sort( list );
		}
		return list;
	}
	
	public SensorMetadata getMetadataForSensor( String serial ){
		if( m_infoPerSerial != null && serial != null ){
			return m_infoPerSerial.get( serial );
		}
		return null;
	}
	
	/**
	 * Appends name="value" with a leading space; a null name or value leaves the line unchanged. &
	 * is escaped first so the entities added for < and quotes are not escaped again: the value
	 * a&"b becomes a&amp;&quot;b.
	 */
	private String addAttributeToLine( String line, String attrTag, String attrValue ){
		String newLine = line;
		if( attrTag != null && attrValue != null ){
			newLine = line + " " + attrTag + "=\"" + attrValue.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" ) + "\"";
		}
		return newLine;
	}

	/**
	 * Width, height and mode are written even when zero, so the reader, which requires width and
	 * height, can parse each entry back; filename is left out when null.
	 */
	private String addCalibFileInfoToLine( String line, SensorMetadata.CalibFileInfo cInfo ){
		String newLine = line;
		if( cInfo != null ){
			if( cInfo.m_filename != null ){
				newLine = addAttributeToLine(newLine, TAG_VAL_FILENAME, cInfo.m_filename );
			}
			newLine = addAttributeToLine( newLine, TAG_VAL_WIDTH, Integer.toString( cInfo.m_width ));
			newLine = addAttributeToLine( newLine, TAG_VAL_HEIGHT, Integer.toString( cInfo.m_height ));
			newLine = addAttributeToLine( newLine, TAG_VAL_MODE, Integer.toString( cInfo.m_mode ));
		}
		return newLine;
	}
	
	/**
	 * Rewrites the file from scratch in sorted serial order, so output order does not depend on
	 * the map's order. Each sensor gets a badmaps and a flatfields section, even when empty, and
	 * no nonlinear section is written. Errors are printed, and the finally block closes the writer
	 * either way.
	 */
	public void write( String filename){
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter( new FileWriter( filename ));
			// The root tag has fixed version text; the version read from the file is not written
			// back.
			String xmlHeader = "<allsensors xml-version=\"1.0\">";
			bw.write( xmlHeader + "\n" );
			if( m_infoPerSerial != null ){
				Set<String> keys = m_infoPerSerial.keySet();
				LinkedList<String> keyList = new LinkedList<String>( keys );
				Collections.sort( keyList );
				for( String serial:keyList ){
					SensorMetadata sensorData = m_infoPerSerial.get( serial );
					String line = "<sensor";
					line = addAttributeToLine( line, TAG_SERIAL, serial );
					if( sensorData != null ){
						line = addAttributeToLine( line, TAG_SENSOR_TYPE, Integer.toString( sensorData.m_sensorType ));
					}
					line += ">";
					bw.write( line + "\n" );
					if( sensorData != null ){
						bw.write( "\t<badmaps>\n" );
						LinkedList<SensorMetadata.CalibFileInfo> badMaps = sensorData.getBadMapInfos();
						for( SensorMetadata.CalibFileInfo cInfo:badMaps ){
							// addInfo never stores null, so this check only matters for entries
							// put into the returned list directly.
							if( cInfo  == null ) continue;
							String badLine = "\t\t<bin_" + Integer.toString( cInfo.m_binning );
							badLine = addCalibFileInfoToLine( badLine, cInfo );
							badLine += "/>\n";
							bw.write( badLine );
						}
						bw.write( "\t</badmaps>\n" );
						bw.write( "\t<flatfields>\n" );
						LinkedList<SensorMetadata.CalibFileInfo> flats = sensorData.getFlatInfos();
						for( SensorMetadata.CalibFileInfo cInfo:flats ){
							String flatLine = "\t\t<bin_" + Integer.toString( cInfo.m_binning );
							flatLine = addCalibFileInfoToLine( flatLine, cInfo );
							flatLine += "/>\n";
							bw.write( flatLine );
						}
						bw.write( "\t</flatfields>\n" );
						
					}
					bw.write( "</sensor>\n" );
				}
			}
			bw.write( "</allsensors>\n" );
			bw.flush();
		} catch( Exception e ){
			e.printStackTrace();
		} finally {
			if( bw != null ){
				try {
					bw.close();
				} catch( Exception E ){
					E.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes back to the file last passed to read.
	 */
	public void write(){
		write( m_xmlFileName );
	}
	
	/**
	 * Round trip: parses calibration.xml.test.xml and writes what it understood to
	 * calibration.xml.test2.xml.
	 */
	public static void main( String[] args ){
		CalibrationMetadata sensorconfig = new CalibrationMetadata(); 
		sensorconfig.read( CalibrationMetadata.DEFAULT_METADATA_FILENAME + ".test.xml" );
		sensorconfig.write( CalibrationMetadata.DEFAULT_METADATA_FILENAME + ".test2.xml" );
	}
	
}
