/*
 * Plots a time-ordered list of ErgoEvent records as six stacked tracks (instrument level, seat,
 * backrest, oplight, syringe and suction) against a minute-labelled time axis. Above the plot it
 * shows coloured markers for error, image, help, cleaning and connection events, plus icons for
 * dental note links. Callers supply data through update() and position the view with setPos(),
 * setFreeze(), scrollToTime() and the zoom methods, while wheel, drag and click handlers change
 * the zoom, the scroll offset and a clicked timestamp. All drawing happens in the inner
 * Graph.paintComponent. It replays every event up to the right edge to rebuild the unit state,
 * buckets that state into one value per pixel column and calls drawValues for each column. Paint
 * writes startpos, endpos and areawidth, which the mouse and zoom handlers later read, so they
 * always work against the last painted view.
 */
package vallanix.monitoring;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import garrerex.InstrumentDefinitions;
import garrerex.GARREREX;

import vallanix.res.DiagResource;

import romexis_laf.RomexisLookAndFeel;
import romexis_laf.RomexisTreeUI;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import romexis_lib_resource.types.ErgoEvent;

/**
 * Registers itself in the constructor as its own mouse, wheel and motion listener. The handlers
 * store the pointer position and the clicked time, then request a repaint, which also redraws the
 * nested Graph.
 */
public class GraphPanel extends JPanel implements MouseWheelListener, 
  MouseListener, MouseMotionListener
{
  JPanel m_Panel;
  /**
   * List given to update(). Painting treats the first element as the earliest event and walks the
   * list in order, so it is expected to be sorted by m_DateTime. A null or empty list shows the
   * no-data text.
   */
  LinkedList <ErgoEvent>m_Events;
  /**
   * When false, the right edge follows m_TimePos and every paint rewrites the scroll range. When
   * true, the view starts m_ScrollVal seconds after the first event.
   */
  boolean m_Freeze = false;
  /**
   * Packed timestamp of the right edge while unfrozen, built by setPos(). It also marks where the
   * live trace stops when the data is shorter than the plot.
   */
  long m_TimePos = 0;
  /**
   * Raw time value last passed to setPos().
   */
  int m_HourPos = 0;
  /**
   * Pixels per second. zoomInOut keeps it within 0.1 to 20, and 1.0 shows one second per pixel
   * column.
   */
  double m_Zoom = 1.0;
  /**
   * Last pointer position from mouseMoved or mouseDragged. While it is null, paint skips the
   * crosshair and all tooltip checks.
   */
  Point m_MousePoint;
  Point m_WheelPoint;
  /**
   * Set during each paint only while the pointer is inside the plot rectangle. drawValues reads it
   * to decide whether to build the per-column tooltip.
   */
  boolean m_MouseOnChart = false;
  /**
   * System.nanoTime() at the start of the latest paint, which repaintIfNeeded uses to throttle
   * scroll-driven repaints.
   */
  long m_LastRepaint = 0;
  /**
   * Passed to the GARREREX text lookups for markers; setUnitType also uses it to choose the axis
   * ranges.
   */
  int m_UnitType = 0;
  
  /**
   * Running unit state while paint replays events, and afterwards the state of the column being
   * drawn. instr -1 means no instrument; the other values use the units of m_Min and m_Max.
   */
  int instr = -1;
  int instrlv = 0;
  int seat = 0;
  int backrest = 0;
  int oplight = 0;
  int syringe = 0;
  int suction = 0;
  
  /**
   * Values of the previously drawn column, so line tracks can be joined from the last column's
   * height to the current one.
   */
  int pinstr = -1;
  int pinstrlv = 0;
  int pseat = 0;
  int pbackrest = 0;
  int poplight = 0;
  int psyringe = 0;
  int psuction = 0;
  
  
  /**
   * Drawing style per track, indexed like m_Min, m_Max and vals. Styles 0, 1 and 3 draw one-pixel
   * filled bars and style 2 draws connecting lines, so seat and backrest appear as lines and the
   * other tracks as bars.
   */
  int[]m_Types = {1, 2, 2, 0, 3, 3};
  
  /**
   * Top of the scale per track: instrument level in percent, seat in mm, backrest in tenths of a
   * degree, oplight in percent, and syringe and suction as 0 or 100. setUnitType rewrites indices
   * 1 and 2, and values outside min to max are clamped when drawn.
   */
  int[]m_Max = {100, 900, 650, 100, 100, 100};
  int[]m_Min = {  0, 440, -50,   0,   0,   0};
  
  /**
   * Track colours indexed like vals. Index 0 is used only by the line style, because the
   * instrument bar takes its colour from m_InstrColorMap.
   */
  Color m_Colors[] = 
  {
    Color.BLACK, // instr  
    Color.BLUE, // height
    Color.CYAN, //backrest
    Color.GREEN, //oplight
    Color.MAGENTA, // syringe
    Color.ORANGE  // suction
  };
  
  Color m_InstrColors[] = 
  {
    Color.PINK, // instr  
    Color.RED, // instr  
    Color.YELLOW, // instr  
    Color.WHITE// instr  
  };
  
  
  double m_LastXSP = -1;

  
  /**
   * Colour for every instrument code whose type has one, filled once by initializeGraphColors. An
   * entry is copied into m_InstrColorMap the first time that instrument appears during a paint.
   */
  private  Hashtable <Integer, Color> m_InstrDefaultColors = new Hashtable <Integer, Color>();
  // graph panel items
  private JScrollBar m_ScrollBar;
  private DefaultBoundedRangeModel m_ScrollModel;
  /**
   * Seconds from the first event to the left edge in frozen mode. The adjustment listener keeps it
   * in step with the scroll model; drag, zoom and scrollToTime write it directly and then push it
   * into the model.
   */
  private int m_ScrollVal;
  
  /**
   * Instrument code mapped to the name reported by the first event carrying one. It is kept across
   * paints and updates and feeds the legend and the column tooltip.
   */
  private Hashtable <Integer, String> m_InstrNames = 
    new Hashtable <Integer, String>();
  
  /**
   * Colours of instruments met so far; its keys drive the legend. The legend therefore lists every
   * instrument with a default colour that any earlier paint replayed, not only those inside the
   * current window.
   */
  private Hashtable <Integer, Color> m_InstrColorMap = 
    new Hashtable <Integer, Color>();
  
  /**
   * Marker lists rebuilt on every paint from the events inside the visible window, then drawn
   * after the tracks.
   */
  private LinkedList <ErgoEvent> m_ErrorEvents;
  private LinkedList <ErgoEvent> m_ImageSaveEvents;
  private LinkedList <ErgoEvent> m_HelpEvents;
  private LinkedList <ErgoEvent> m_CleaningEvents;
  private LinkedList <ErgoEvent> m_ConnectionEvents;
  
  /**
   * Notified with the link timestamp when a dental note link is clicked.
   */
  private LinkedList<IErgoGraphListener> m_listeners = 
    new LinkedList<IErgoGraphListener>();
  
  /**
   * Dental note links keyed by timestamp, each holding the text shown as a tooltip over its icon.
   * setDentalNoteLinks replaces the table.
   */
  private Hashtable <Long, String> m_Links =
    new Hashtable <Long, String>();
  
  /**
   * Timestamp of the last click in the plot or of a clicked link. It is -1 after
   * resetClickedTimestamp or after a click in the link strip that hit no link, and 0 before any
   * click.
   */
  private long m_MouseClickPoint;
  /**
   * Timestamp of the selected link, or -1. Every click rewrites it, so clicking anywhere else
   * clears the selection.
   */
  private long m_ClickSelection;
  
  private Graph m_GraphPanel;
  
  public GraphPanel()
  {
    // Must run first: it creates the scroll bar and scroll model that getGraphSize and painting
    // rely on.
    createUI();
    
    // The right edge starts at the current date and time from RxTimeTools.
    setPos(RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
    
    addMouseWheelListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);
    
    // Default instrument colours must exist before the first paint replays instrument events.
    initializeGraphColors();
  }
  
  /**
   * Stacks the Graph above a 15 px horizontal scroll bar inside a one-pixel bordered panel. The
   * large maximum sizes let BoxLayout stretch the graph to fill the available space.
   */
  private void createUI()
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    
    // create custom graph component
    m_GraphPanel = new Graph();
    
    // create middle panel
    JPanel middle = new JPanel();
    middle.setLayout(new BoxLayout(middle, BoxLayout.X_AXIS));
    setMaximumSize(new Dimension(9999, 9999));
    middle.add(m_GraphPanel);

    // create scrollbar
    m_ScrollModel = new DefaultBoundedRangeModel(45, 10, 0, 100);
    m_ScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
    // Every scroll change, whether from the user or from setValue and setRangeProperties calls in
    // this class, copies the value into m_ScrollVal and requests a throttled repaint.
    m_ScrollBar.addAdjustmentListener(new AdjustmentListener() 
    {
      public void adjustmentValueChanged(AdjustmentEvent e) 
      {
        m_ScrollVal = e.getValue();
        repaintIfNeeded();
      }
    });
    
    // The range set on this model is a placeholder. The first update or unfrozen paint replaces it
    // with second-based values, so the unit and block increments below move 10 and 60 seconds.
    m_ScrollBar.setModel(m_ScrollModel);
    m_ScrollBar.setUnitIncrement(10);
    m_ScrollBar.setBlockIncrement(60);
    m_ScrollBar.setPreferredSize(new Dimension(getWidth(), 15));
    m_ScrollBar.setMaximumSize(new Dimension(9999, 15));
    
    // create bottom panel
    JPanel bottom = new JPanel();
    bottom.setLayout(new BoxLayout(bottom, BoxLayout.X_AXIS));
    bottom.add(m_ScrollBar);

    JPanel borderpanel = new JPanel();
    borderpanel.setLayout(new BoxLayout(borderpanel, BoxLayout.Y_AXIS));
    borderpanel.setBorder(BorderFactory.createLineBorder(new Color(133,124,93),1));
    
    middle.setMaximumSize(new Dimension(9999, 9999));
    borderpanel.add(middle);
    bottom.setMaximumSize(new Dimension(9999, 13));
    borderpanel.add(bottom);
    add(borderpanel);
    
  }
  
  /**
   * Unit type 3 uses a seat scale of 0 to 400 mm and a backrest scale of -60 to 800, labelled -6'
   * to 80'. Every other type restores 440 to 900 mm and -50 to 650. Only the scales change, and
   * the result shows at the next paint.
   */
  public void setUnitType(int type)
  {
    m_UnitType = type;
    if (type == 3)
    {
      m_Max[1] = 400;
      m_Min[1] = 0;
      
      m_Max[2] = 800;
      m_Min[2] = -60;
    }
    else
    {
      m_Max[1] = 900;
      m_Min[1] = 440;
      
      m_Max[2] = 650;
      m_Min[2] = -50;
    }
  }
  
  /**
   * Null listeners are ignored. A listener added twice stays twice and is notified once per
   * registration.
   */
  public void addErgoGraphListener(IErgoGraphListener listener)
  {
    try
    {
      if (listener != null)
      {
        m_listeners.add(listener);
      }
    }
    catch(Exception e)
    {
      RxLogWriter.writeLogMsg("GraphPanel: addErgoGraphListener(): ",  e);
    }
  }
  
  /**
   * Assigns a colour to each instrument code from its InstrumentDefinitions type id, with types 8
   * and 9 sharing one colour. Codes of any other type get no entry, which keeps them out of the
   * legend and draws their bars black.
   */
  private void initializeGraphColors()
  {
    Color micromotor = new Color(255, 0, 0);
    Color airmotor = new Color (255, 128, 128);
    Color turbine = new Color (255, 0, 128);
    Color lcuring = new Color (128, 0, 255);
    Color scaler = new Color  (128, 255, 0);
    Color intracam = new Color (128, 255, 128);
    Color csyringe = new Color (128, 255, 128);
    Color polisher = new Color (0, 255, 128);
    
    Set<Integer> allInstrCodes = InstrumentDefinitions.getAllInstrumentCodes();
    
    for (Integer code : allInstrCodes)
    {
      int type = InstrumentDefinitions.getTypeId(code);
      if (type == 1)
        m_InstrDefaultColors.put(code, micromotor);
      else if (type == 4)
        m_InstrDefaultColors.put(code, airmotor);
      else if (type == 5)
        m_InstrDefaultColors.put(code, turbine);
      else if (type == 6)
        m_InstrDefaultColors.put(code, polisher);
      else if (type == 7)
        m_InstrDefaultColors.put(code, scaler);
      else if (type == 8)
        m_InstrDefaultColors.put(code, lcuring);
      else if (type == 9)
        m_InstrDefaultColors.put(code, lcuring);
      else if (type == 11)
        m_InstrDefaultColors.put(code, csyringe);
      else if (type == 10)
        m_InstrDefaultColors.put(code, intracam);
    }
  }
  
  /**
   * The graph gets the whole panel height minus the scroll bar, using the scroll bar's current
   * laid-out height.
   */
  protected Dimension getGraphSize()
  {
    Dimension d = getSize();
    int scrollHeight = m_ScrollBar.getHeight();
    return new Dimension(d.width, d.height - scrollHeight);
  }
  
  /**
   * Inner component that does all painting. It reads and writes the outer panel's view fields, so
   * every paint recomputes the visible time window that the mouse handlers later use.
   */
  private class Graph extends JPanel
  {
    public Graph()
    {
    }
    
    long m_DebugTime = 0;
    
    @Override
    public void paintComponent(Graphics g)
    {
      // Clear graph area
      super.paintComponent(g);
      // Recorded before drawing, so repaintIfNeeded measures from the start of this paint.
      m_LastRepaint = System.nanoTime();
      ((Graphics2D)g).setRenderingHint(
          RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
      Dimension d = GraphPanel.this.getGraphSize();
      
      try
      {
                  
        // Five equal bands. height is rebuilt from whole half-steps, so any remainder is left
        // unused at the bottom: both 318 and 321 px give ystep (318-68)/5 = 50 and (321-68)/5 =
        // 50, ystep2 25 and height 25*10+68 = 318.
        int ystep = (d.height - TOPOFFSET - botoffset) / 5;
        int ystep2 = ystep / 2;
        
        int height = ystep2 * 10 + botoffset + TOPOFFSET;
        int y = TOPOFFSET;
        // Left edge of the plot area. The same constant 60 appears in every time-to-pixel
        // conversion in this class.
        int x = 60;
        int w = d.width;
        int sw = 0;
        
        
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, d.width, d.height);
        
        g.setColor(new Color(0xf6, 0xf7, 0xfb));
        // Plot width in pixels, which is also the number of data columns: 60 px of left label
        // margin and 12 px on the right are removed. For example, width 672 gives 600 columns.
        areawidth = d.width - x - 10 - 2;

        g.fillRect(x, y, areawidth + 2, height - botoffset - TOPOFFSET);
        
        g.setColor(Color.BLACK);
        // horizontal
        g.drawLine(   x-4, y, x, y);
        
        // draw rectangle
        g.drawRect(x, y, areawidth + 2, height - botoffset - TOPOFFSET);
        
        // Reset on every paint and set below only when the pointer is inside the plot rectangle.
        m_MouseOnChart = false;
        
        if (m_MousePoint != null)
        {
          
          boolean mouseInsideWidth = false;
          if (m_MousePoint.x > x && 
              m_MousePoint.x < x + areawidth + 2)
            mouseInsideWidth = true;     
          
          boolean mouseInsideHeight = false;
          if (m_MousePoint.y > y && 
              m_MousePoint.y < y + height - 
              botoffset - TOPOFFSET)
            mouseInsideHeight = true;
          
          if (mouseInsideWidth && mouseInsideHeight)
          {
            g.drawLine(m_MousePoint.x, y, m_MousePoint.x, y + height - 
                botoffset - TOPOFFSET);
            m_MouseOnChart = true;
          }
          else
          if (m_MousePoint.y < TOPOFFSET)
          {
            // The pointer is in the strip above the plot. A ±10 px window around it is turned into
            // a time range from startpos, and the first link found inside becomes the tooltip.
            // startpos here still holds the previous paint's value, because it is reassigned
            // further down.
            double secslow = ((double)(m_MousePoint.x - 60) - 10.0) / m_Zoom;
            double secshigh = ((double)(m_MousePoint.x - 60) + 10.0) / m_Zoom;
            long testpointlow = RxTimeTools.addSecsToLong(startpos, secslow);
            long testpointhigh = RxTimeTools.addSecsToLong(startpos, secshigh);
            
            // check if need to set or clear tool tip
            boolean tipset = false;
            
            // If several links fall in the window, Hashtable iteration order decides which one
            // supplies the tooltip.
            for (Long p : m_Links.keySet())
            {
              if (p >= testpointlow &&
                  p < testpointhigh)
              {
                GraphPanel.this.setToolTipIfNecessery(m_Links.get(p));
                tipset = true;
                break;
              }
            }
            
            if (!tipset)
              setToolTipIfNecessery(null);
          }
          else
          {
            // Pointer beside or below the plot, so any tooltip is cleared.
            setToolTipIfNecessery(null);
          }
        }
        
        Font small = 
            this.getFont().deriveFont(Font.BOLD, 10);
        
        Font smaller = 
            this.getFont().deriveFont(Font.PLAIN, 8);
        
        // horizontal
        for (int i = 0; i < 5; i++)
        {
          // The last band is split into two half-height rectangles, m_Recs[4] for syringe and
          // m_Recs[5] for suction. That gives six track rectangles for five bands, and drawValues
          // draws track i inside m_Recs[i].
          if (i == 4)
          {
            m_Recs[i].setBounds(x + 2, y, w - 10 - x - 2, ystep / 2 + 1);
            m_Recs[i + 1].setBounds(x + 2, y + ystep / 2, w - 10 - x - 2, ystep / 2 + 1);
          }
          else
            m_Recs[i].setBounds(x + 2, y, w - 10 - x - 2, ystep);
          
          // horizontal lines
          g.setColor(Color.LIGHT_GRAY);
          // Each band gets light quarter lines, a gray midline at y+ystep2 and a black bottom
          // boundary, with y advanced by half a band twice per iteration.
          g.drawLine(   x,   y + ystep / 4, w - 1 - 10, y + ystep / 4);
          g.drawLine(   x, y + ystep / 2 + 
              ystep / 4, w - 1 - 10, y + ystep / 2 + ystep / 4);
                    
          g.setColor(Color.GRAY);
          y += ystep2;
          g.drawLine(   x,   y, w - 1 - 10, y);
         
          g.setColor(Color.BLACK);
          String s = "";
          g.setFont(smaller);
          switch (i)
          {
            
            case 0:
              s = DiagResource.L_GRAPH_INSTR;
              sw = g.getFontMetrics().stringWidth("100%");
              // Scale labels are right-aligned to x = 58, with the maximum near the band top and
              // the minimum near its bottom.
              g.drawString("100%", 58 - sw, y - (ystep / 2) + 9);
              sw = g.getFontMetrics().stringWidth("0%");
              g.drawString("0%", 58 - sw, y + (ystep / 2) - 2);
              
              break;
            case 1:
              s = DiagResource.L_GRAPH_SEAT;
              String strMax = Integer.toString(m_Max[1])+"mm";
              String strMin = Integer.toString(m_Min[1])+"mm";
              sw = g.getFontMetrics().stringWidth(strMax);
              g.drawString(strMax, 58 - sw, y - (ystep / 2) + 9);
              sw = g.getFontMetrics().stringWidth(strMin);
              g.drawString(strMin, 58 - sw, y + (ystep / 2) - 2);
           
              break;
              
              
            
            case 2:
              s = DiagResource.L_GRAPH_BACKREST;
              // Backrest values are tenths of a degree, so the limits are divided by 10 with
              // integer division: 650 and -50 become 65' and -5'.
              String strMaxBR = Integer.toString(m_Max[2]/10)+"\'";
              String strMinBR = Integer.toString(m_Min[2]/10)+"\'";
              sw = g.getFontMetrics().stringWidth(strMaxBR);
              g.drawString(strMaxBR, 58 - sw, y - (ystep / 2) + 9);
              sw = g.getFontMetrics().stringWidth(strMinBR);
              g.drawString(strMinBR, 58 - sw, y + (ystep / 2) - 2);
           
              break;
            
            
            case 3:
              s = DiagResource.L_GRAPH_OPLIGHT;
              sw = g.getFontMetrics().stringWidth("100%");
              g.drawString("100%", 58 - sw, y - (ystep / 2) + 9);
              sw = g.getFontMetrics().stringWidth("0%");
              g.drawString("0%", 58 - sw, y + (ystep / 2) - 2);
              break;
              
            // The split band labels ON and OFF for both halves and draws both track names here,
            // which is why the shared name drawing after the switch is skipped for i == 4.
            case 4:
              s = DiagResource.L_GRAPH_SYRINGE;
              sw = g.getFontMetrics().stringWidth("ON");
              g.drawString("ON", 58 - sw, y - (ystep / 2) + 9);
              sw = g.getFontMetrics().stringWidth("OFF");
              g.drawString("OFF", 58 - sw, y -2);
              g.setFont(small);
              g.drawString(s,4, y - ystep / 4 + 3);
              g.setFont(smaller);
              s = DiagResource.L_GRAPH_SUCTION;
              sw = g.getFontMetrics().stringWidth("ON");
              g.drawString("ON", 58 - sw, y + 9);
              sw = g.getFontMetrics().stringWidth("OFF");
              g.drawString("OFF", 58 - sw, y + (ystep / 2) - 2);
              g.setFont(small);
              g.drawString(s,4, y + ystep / 4 + 3);
              
              break;
          }
          
          if (i < 4)
          {
            g.setFont(small);
            g.drawString(s,4, y + 4);
          }
          
          y += ystep2;
          g.drawLine(   x - 4,   y, w - 1 - 10, y);
        }
        
        // With no events only the grid and labels are drawn, and startpos and endpos keep their
        // previous values.
        if ( m_Events == null || m_Events.isEmpty())
        {
          g.drawString("<" + DiagResource.L_GRAPH_NO_DATA + ">", 60, 32);
          return;
        }
        
        ErgoEvent ee = m_Events.getFirst();
        
        // By default the window starts at the first event.
        startpos = ee.m_DateTime;
        
        // Seconds between the right-edge time and the first event. pixdif is that span in pixels,
        // and curtimepix keeps it so the trace can stop at m_TimePos.
        secdif = RxTimeTools.getSecDiff(m_TimePos, ee.m_DateTime);
        
        pixdif = secdif * m_Zoom;
        double curtimepix = pixdif;
        // If that span fills the plot or more, the window instead ends at m_TimePos. For example,
        // at zoom 1 with 600 columns it starts 600 s before m_TimePos.
        if (!(pixdif < areawidth))
        {
          double sstep = (double)areawidth / m_Zoom;
          startpos = RxTimeTools.addSecsToLong(m_TimePos, -sstep);
        }
        
        // Unfrozen, the scroll model is rewritten so the thumb sits at the right end. For example,
        // 3600 s of data at zoom 1 with 600 columns gives max 3600, extent 600 and value 3000. The
        // adjustment this fires falls inside the 50 ms throttle, so it normally schedules no
        // further paint.
        if (!m_Freeze)
        {
          // fix scroll bar range
          int newmin = 0;
          int newmax = (int)secdif;
          if (newmax < 0 )
            newmax = -newmax;
          int newext = (int)((double)areawidth / m_Zoom);
          int newval = newmax - newext;
          m_ScrollModel.setRangeProperties(
            newval, newext, newmin, newmax, false);
        }
        else
        {
          // Frozen, the window starts m_ScrollVal seconds after the first event, whatever
          // m_TimePos holds.
          startpos = RxTimeTools.addSecsToLong(ee.m_DateTime, m_ScrollVal);
        }
        
        int[] times = RxTimeTools.timeArrFromLong(startpos);
        
        int hours = times[0];
        int mins = times[1];
        int secs = times[2];
        int msecs = times[3];
        
        double secondstostep = 0;
        int minutestep = (int)(secondstostep * m_Zoom);
        
        // The upper 32 bits of a timestamp hold the date, which is printed at the left under the
        // axis.
        int sdate = (int)(startpos >> 32);
        String sdates = RxTimeTools.formatDate( sdate);
        g.drawString(sdates, 4, height - (botoffset - 18));
        
        // The first tick goes on the next whole minute. With startpos at 10:15:42 and zoom 2, it
        // lands (60-42)*2 = 36 px right of the plot edge and is labelled 10:16.
        x += (int)((60 - secs) * m_Zoom);
        
        int origx = x;
        int origmins = mins + 1;
        int orighours = hours;
        
        sw = 0;
        
        // Each tick position is recomputed from origx and the accumulated seconds rather than
        // added up step by step. Minutes over 59 carry into hours, and hours wrap at 24.
        do
        {
          if (mins > 59)
          {
            int eh = mins / 60;
            mins -= (eh * 60);
            hours += eh;
          }
          
          if (hours > 23)
          {
            int ed = hours / 24;
            hours -= (ed * 24);
          }
          String s = String.format("%1$02d:%2$02d", hours, mins);
          
            g.drawLine(x, height - (botoffset - 4), x, height - (botoffset - 8));
            g.drawString(s, x - 3, height - (botoffset - 18));
            
            sw = g.getFontMetrics().stringWidth(s);
            
            // When a minute is narrower than a label, ticks are spaced by label width instead. At
            // zoom 0.4 with a 28 px label, 60*0.4 = 24 < 30, so each step is 30/0.4 = 75 s and the
            // labelled minute advances by 1, 2, 3, then 5.
            if ((int)(60.0 * m_Zoom) < (sw + 2))
              secondstostep += (double)(sw + 2) / m_Zoom;
            else
              secondstostep += 60.0;
            minutestep = (int)(secondstostep * m_Zoom);
          
          mins = origmins + (int)(secondstostep / 60.0);
          hours = orighours;
          x = origx + minutestep;
         
        }
        while(x + sw < w - 10);
        
        if (x < w - 10)
          g.drawLine(x, height - (botoffset - 4), x, height - (botoffset - 8));
        
        // Everything drawn from here on, tracks and markers alike, uses 75% opacity. Only the
        // selected link briefly switches back to the previous composite.
        Composite oldcomposite = ((Graphics2D)g).getComposite();
        float alpha = 0.75f;
        int type = AlphaComposite.SRC_OVER;
        AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
        ((Graphics2D)g).setComposite(composite);
        ((Graphics2D)g).setRenderingHint(
                      RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        
        
        // Replay starts from a blank state, so the values at the left edge are whatever all
        // earlier events left behind.
        instr = -1;instrlv = 0; seat = 0; backrest = 0; oplight = 0; syringe = 0; suction = 0;
        
        // Visible duration in seconds: for example, 600 columns at zoom 0.5 show 1200 s.
        double secondsshown = (double)areawidth / m_Zoom;
        
        long tpos = startpos;
        
        endpos = RxTimeTools.addSecsToLong(startpos, secondsshown);
        
        // Per-column tables with one row per pixel and seven slots (instr, level, seat, backrest,
        // oplight, syringe, suction). The value table holds sums or last values, and the count
        // table records how many events landed in a column so averages can be taken.
        int m_ValueTable[][] = new int[areawidth][7];
        int m_CountTable[][] = new int[areawidth][7];
        
        
        int lastset = -1;
        int eventshown = 0;
        int lasttpos = 0;
        int pixeldif = 0;
        boolean addvalues = false;
        
        // error diagnostic events
        m_ErrorEvents = new LinkedList<ErgoEvent>();
        
        // image save action events
        m_ImageSaveEvents = new LinkedList<ErgoEvent>();
        
        // help button pressed events
        m_HelpEvents = new LinkedList<ErgoEvent>();
        
        // cleaning start/stop events
        m_CleaningEvents = new LinkedList<ErgoEvent>();
        
        // ergo unit connection state changes
        m_ConnectionEvents = new LinkedList<ErgoEvent>();
        
        // Every event is visited without stopping early. Events in the window are classified as
        // markers and placed on a column, and every event up to endpos, including earlier ones,
        // updates the running state.
        for (ErgoEvent e : m_Events)
        {
          
          if (e.m_DateTime >= startpos &&
              e.m_DateTime <= endpos)
          {
            
            if (e.m_EventType == 8)
              m_ErrorEvents.add(e);
            else
            if (e.m_EventType == 18)
              m_ImageSaveEvents.add(e);
            else
            if (e.m_EventType == 7)
            {
              if (e.m_EventValue > 0)
                m_HelpEvents.add(e);
            }
            else
            if (e.m_EventType == 27)
            {
              int eValue = e.m_EventValue;
              
              // Only these flush status values become cleaning markers. Other type 27 events are
              // still counted and placed like any in-window event.
              if (eValue == 8 ||
                  eValue == 11  ||
                  eValue == 15  ||
                  eValue == 110  ||
                  eValue == 111  ||
                  eValue == 8  ||
                  eValue == 100
                  )
                m_CleaningEvents.add(e);
              
            }
            else
            if (e.m_EventType == 13 ||
                e.m_EventType == 17 
                )
                m_ConnectionEvents.add(e);
            
            // Counts in-window events of every type for the [E:n] text.
            eventshown++;
            
            // The event's column is the rounded pixel offset from startpos, clamped to the last
            // column. For example, 12.3 s at zoom 2 is 24.6, giving column 25.
            secdif = RxTimeTools.getSecDiff(e.m_DateTime, startpos);
            if (secdif < 0 )
              secdif = -secdif;
            // add + 0.5 to get as pixel what double was
            pixeldif = (int)((secdif * m_Zoom) + 0.5);
            if (pixeldif > areawidth-1)
              pixeldif = areawidth-1;
            // Columns between the previous event and this one get the state from before this
            // event, because the state update below has not run yet. Their counts stay 0, so they
            // are never divided.
            if (pixeldif - lasttpos > 0)
            {
              for (int i = lasttpos; i < pixeldif; i++)
              {
                m_ValueTable[i][0] = instr;
                m_ValueTable[i][1] = instrlv;
                m_ValueTable[i][2] = seat;
                m_ValueTable[i][3] = backrest;
                m_ValueTable[i][4] = oplight;
                m_ValueTable[i][5] = syringe;
                m_ValueTable[i][6] = suction;
                
              }
              lasttpos = pixeldif;
            }  
            
            addvalues = true;
            
          }
          
          // Updates the running state by event type, for all events up to the right edge.
          if (e.m_DateTime <= endpos)
          switch (e.m_EventType)
          {
            case 4:
              backrest = e.m_EventValue;
              break;
              
            case 3:
              seat = e.m_EventValue;
              break;
            
            case 5:
            case 30:
              // On selection, an instrument's name and default colour are cached on first sight,
              // and instrument types 8 and 9 force the level to 100.
              instr = e.m_EventValue;
              if (instr >= 0)
              {
                if (m_InstrNames.get(instr) == null)
                {
                  String instrname = e.m_InstrumentName;
                  if (instrname != null)
                    m_InstrNames.put(instr, instrname);
                }
                
                if (m_InstrColorMap.get(instr) == null)
                {
                  Color c = m_InstrDefaultColors.get(instr);
                  if (c != null)
                    m_InstrColorMap.put(instr, c);
                }
                
              }
              
              int instrType = InstrumentDefinitions.getTypeId(instr);
              if (instrType == 8 ||
                  instrType == 9)
                instrlv = 100;
              
              break;
            
            case 10:
              instrlv = e.m_EventValue;
              break;
            
            case 20:
              instrlv = 100;
              break;
            
            case 21:
              instrlv = 0;
              break;
            
            case 11:
              oplight = e.m_EventValue;
              break;
            
            case 12:
              // Any positive value counts as on and maps to 100, the top of the 0 to 100 scale;
              // suction below works the same way.
              if (e.m_EventValue > 0)
                syringe = 100;
              else
                syringe = 0;
              break;
            
            case 25:
              if (e.m_EventValue > 0)
                suction = 100;
              else
                suction = 0;
              break;
              
          }
          
          // An in-window event also writes its own column. Level, seat, backrest and oplight are
          // summed with a count for averaging, while instr, syringe and suction keep the last
          // event's value. For example, two seat events in one column at 500 and 600 give 1100/2 =
          // 550.
          if (addvalues)
          {
            addvalues = false;
            
           
            m_ValueTable[pixeldif][0] = instr;
            m_ValueTable[pixeldif][1] += instrlv;
            m_CountTable[pixeldif][1]++;
            m_ValueTable[pixeldif][2] += seat;
            m_CountTable[pixeldif][2]++;
            m_ValueTable[pixeldif][3] += backrest;
            m_CountTable[pixeldif][3]++;
            m_ValueTable[pixeldif][4] += oplight;
            m_CountTable[pixeldif][4]++;
            m_ValueTable[pixeldif][5] = syringe;
            m_ValueTable[pixeldif][6] = suction;
            // The next gap fill starts after this column. A later event in the same column sees a
            // difference of -1, skips the fill and accumulates here.
            lasttpos = pixeldif + 1;

          }
          
          
          
        }
        
        
        // The trace stops at the m_TimePos column when it lies inside the plot, leaving the rest
        // blank; otherwise every column is drawn.
        int drawmax = areawidth;
        
        if (curtimepix < areawidth && curtimepix > 0)
          drawmax = (int)curtimepix;
      
        // Columns after the last in-window event, up to drawmax, hold the final state with a count
        // of 1.
        if (pixeldif < areawidth)
        {
          for (int i = pixeldif + 1; i < drawmax; i++)
          {
            m_ValueTable[i][0] = instr;
            m_CountTable[i][0] = 1;
            
            m_ValueTable[i][1] = instrlv;
            m_CountTable[i][1] = 1;
            
            m_ValueTable[i][2] = seat;
            m_CountTable[i][2] = 1;
            
            m_ValueTable[i][3] = backrest;
            m_CountTable[i][3] = 1;
            
            m_ValueTable[i][4] = oplight;
            m_CountTable[i][4] = 1;
            
            m_ValueTable[i][5] = syringe;
            m_CountTable[i][5] = 1;
            
            m_ValueTable[i][6] = suction;
            m_CountTable[i][6] = 1;
          }
        }
        
        Stroke old = ((Graphics2D)g).getStroke();
        ((Graphics2D)g).setStroke(new BasicStroke(1.5f));
        
        // The first column becomes its own previous value, so no joining line is drawn from values
        // left over by an earlier paint.
        boolean flag = true;
        int k = 0;
        for (int i = 0; i < drawmax; i++)
        {
          for (int j = 0; j < 7; j++)
          {
            // Sums become averages only where more than one event landed. Gap-filled and
            // single-event columns are left as they are.
            k = m_CountTable[i][j];
            if (k > 1)
            {
              m_ValueTable[i][j] = m_ValueTable[i][j] / k; 
            }
          }
          
          instr = m_ValueTable[i][0];
          instrlv = m_ValueTable[i][1];
          seat = m_ValueTable[i][2];
          backrest = m_ValueTable[i][3];
          oplight = m_ValueTable[i][4];
          syringe = m_ValueTable[i][5];
          suction = m_ValueTable[i][6];
          
          if (flag)
          {
            flag = false;
            pinstr = instr; 
            pinstrlv = instrlv;  
            pseat = seat; 
            pbackrest = backrest; 
            poplight = oplight; 
            psyringe = syringe; 
            psuction = suction; 
          }
          
          // sp and ep are both the column index, so each call draws one pixel column and then
          // becomes the previous column for the next call.
          drawValues(g, i, i, true); // draw graph  
        }
        
        ((Graphics2D)g).setStroke(old);
      
        
        // Legend entries are a swatch plus a name. When an entry would run into the last 180 px
        // before the right edge, drawing moves to a second row at height - 3, keeping that space
        // for the summary text.
        Set ks = m_InstrColorMap.keySet();
        
        /* Draw instrument names & colors */
        if (ks != null)
        {
          y = height - 15;
          x = 60;
          for(Integer ind : m_InstrColorMap.keySet())
          {
            String instrname = m_InstrNames.get(ind);
            
            if (instrname == null)
              instrname = "<unknown instrument>"; 
            
            Color legend = m_InstrColorMap.get(ind);
            
            if (legend == null)
              legend = Color.BLACK;
                        
            sw = g.getFontMetrics().stringWidth(instrname);
            
            if (x + sw + 10 + 12 > areawidth + 60 - 180)
            {
              x = 60;
              y = height - 3;
            }
            
            g.setColor(legend);
            g.fillRect(x, y - 5, 10, 10);
            
            g.setColor(Color.BLACK);
            g.drawRect(x, y - 5, 10, 10);
            
            x += 12;
            g.drawString(instrname, x, y+4);
            x += sw + 10;
          }
          
        }
        
        
        g.setColor(Color.BLACK);
        y = height - 15;
        
        // Right-aligned summary of the visible span, zoom and in-window event count. Only the
        // integer part is shown: 1200 s prints as 20 mins and 5400 s as 1 hour.
        String s = DiagResource.L_GRAPH_SHOWING + " ";
        
        if (secondsshown < 60)
          s += (int)secondsshown + " secs";
        else
        if (secondsshown < 60*60)
        {
          int ms = (int)(secondsshown / 60);
          s += ms + (ms == 1? " min" : " mins");
        }
        else
        {
          int ms = (int)(secondsshown / (60*60));
          s += ms + (ms == 1? " hour" : " hours");
        }
        
        // Two decimals, so a zoom of 0.9025 prints as 0.90.
        String zoomam = String.format("%1$02.02f", m_Zoom);
        
        s += "(Z:" + zoomam + ")"+"[E:"+eventshown + "]";
        x = w - 10 - g.getFontMetrics().stringWidth(s);
        g.drawString(s, x, y+4);
       
        // draw dental note links
        Set set = m_Links.keySet();
        
        // Links are drawn only when their time lies in [startpos, endpos). Their x is 60 plus the
        // rounded pixel offset, and the leaf icon sits in the strip above the plot.
        for (Object oo : set)
        {
          
          Long p = (Long)oo;
          
          if (p >= startpos &&
              p < endpos)
          {
              
              g.setColor(Color.BLUE);
              
              double secdif = RxTimeTools.getSecDiff(startpos, p);
              if (secdif < 0)
                secdif = -secdif;
              double pixdif = (secdif * m_Zoom);
              
              int lx = (int)((double)60 + pixdif + 0.5);
              Image note = romexis_laf.RomexisTreeUI.m_Leaf;
              int nw = note.getWidth(null);
              int nh = note.getHeight(null);
              
              // The selected link is drawn at full opacity with a doubled line and a frame around
              // its icon. The translucent composite is then restored for everything drawn after
              // it.
              if (p == m_ClickSelection)
              {
                // selected link is drawn opaque and highlighted
                ((Graphics2D)g).setComposite(oldcomposite);
                 
                g.drawLine(lx+1, TOPOFFSET - 2, lx+1, height - botoffset);
                g.drawRect(lx-nw/2-1, TOPOFFSET-19, nw+1, nh-2);
                g.drawLine(lx, TOPOFFSET - 2, lx, height - botoffset);
                g.drawImage(romexis_laf.RomexisTreeUI.m_Leaf, lx-nw/2, TOPOFFSET-19, null);
                ((Graphics2D)g).setComposite(composite);
                
              }
              else
              {
                g.drawLine(lx, TOPOFFSET - 2, lx, height - botoffset);
                g.drawImage(romexis_laf.RomexisTreeUI.m_Leaf, lx-nw/2, TOPOFFSET-19, null);
              } 
          }
        } // end for
        
        // draw clicked time marker
        if ((m_MouseClickPoint >= startpos) &&
            (m_MouseClickPoint < endpos) &&
            (m_MouseClickPoint != m_ClickSelection) )
        {
            // The click marker is a green line with a boxed hh:mm:ss label above the plot. It is
            // skipped when the click selected a link, which already has its own highlight.
            g.setColor(Color.GREEN);
            double secdif = RxTimeTools.getSecDiff(startpos, m_MouseClickPoint);
            if (secdif < 0)
              secdif = -secdif;
            double pixdif = (secdif * m_Zoom);
            
            int lx = (int)((double)60 + pixdif + 0.5);
            
            // draw time selection area
            g.drawLine(lx, TOPOFFSET - 4, lx, height - botoffset);
                        
            
            int[] dt = RxTimeTools.timeArrFromLong(m_MouseClickPoint);
            
            s = String.format("%1$02d:%2$02d:%3$02d", dt[0], dt[1], dt[2]);
          
            sw = g.getFontMetrics().stringWidth(s) + 4;
            g.setColor(Color.WHITE);
            g.fillRect(lx-sw/2, TOPOFFSET - 16, sw, 12);
            
            g.setColor(Color.BLACK);
            g.drawRect(lx-sw/2, TOPOFFSET - 16, sw, 12);
            g.drawString(s, lx-sw/2 + 2, TOPOFFSET - 16 + 10);
            
              
              g.setColor(Color.GRAY);
              g.fillRect(lx + sw / 2, TOPOFFSET - 14, 2, 12);
              
              g.fillRect( lx-sw/2 + 2, TOPOFFSET - 4, sw, 2);
        }
        
        // painting ERROR markers on the graph
        for (ErgoEvent e : m_ErrorEvents)
        {
          // Each marker list holds only in-window events, so drawBookMark does no range check.
          // Later markers draw over earlier ones, and the last marker under the pointer sets the
          // tooltip.
          drawBookMark(g, e, height, s, sw);
        }
        // painting IMAGE_SAVE markers on the graph
        for (ErgoEvent e : m_ImageSaveEvents)
        {
          drawBookMark(g, e, height, s, sw);
        }
        // painting HELP_TYPE markers on the graph
        for (ErgoEvent e : m_HelpEvents)
        {
          drawBookMark(g, e, height, s, sw);
        }
        // painting cleaning markers on the graph
        for (ErgoEvent e : m_CleaningEvents)
        {
          drawBookMark(g, e, height, s, sw);
        }
        // painting CONNECTION events on the graph
        for (ErgoEvent e : m_ConnectionEvents)
        {
          drawBookMark(g, e, height, s, sw);
        }
        // Gray outage areas are painted last, at 75% opacity, over the tracks and markers inside
        // them.
        if (m_ConnectionEvents.size() > 0)
        {
          // painting connection lost area on the graph
          drawConnectionLostArea(g, m_ConnectionEvents, height);
        }
          
        
        }
        catch(Exception e)
        {
          // A painting exception is printed with its stack trace and the rest of this paint is
          // abandoned; later paints run normally.
          System.out.println("toot:" + e);
          StackTraceElement[] els = e.getStackTrace();
          for (StackTraceElement ele : els)
          {
            System.out.println("     " + ele.toString());
          }
          
          e.printStackTrace();
        }
      
    }
    
    /**
     * Draws one pixel column for all six tracks from the state fields and the previous-column
     * fields. It builds the hover tooltip when the pointer is on this column, then shifts the
     * current state into the previous-value fields. sp and ep are the previous and current column
     * offsets inside each track rectangle.
     */
    private void drawValues(Graphics g, int sp, int ep, boolean lastpos)
    {
      // get value array
      vals[0] = instrlv;
      vals[1] = seat;
      vals[2] = backrest;
      vals[3] = oplight;
      vals[4] = syringe;
      vals[5] = suction;
      
      pvals[0] = pinstrlv;
      pvals[1] = pseat;
      pvals[2] = pbackrest;
      pvals[3] = poplight;
      pvals[4] = psyringe;
      pvals[5] = psuction;
      
      // tooltip test
      if (m_MouseOnChart)
      {
        long st = System.nanoTime();
        boolean wasThere = false;
        // Column i sits at m_Recs[0].x + i, that is pixel 62 + i, so the tooltip describes exactly
        // the column under the pointer and no other column overwrites it.
        if (m_MousePoint.x == m_Recs[0].x + sp)
        {
          String tt = "<html><table>";
          
          tt += "<tr><th><div style=\"text-align:left\">";
          // An instrument with no cached name adds no text to its row, while no instrument adds
          // the none-selected text.
          if (instr >= 0)
          {
            String instrName = m_InstrNames.get(instr);
            if (instrName != null)
            {
              tt += instrName + "<td>" + instrlv + " %<br>";
            }
          }
          else
          {
            tt += DiagResource.TT_GRAPH_NO_INSTR_SELECTED + "<br>";
          }
          
          tt += "<tr><th><div style=\"text-align:left\">";
          tt += DiagResource.TT_GRAPH_SEAT_HEIGHT + "<td>" + 
            seat + " mm<br>";
          
          tt += "<tr><th><div style=\"text-align:left\">";
          // Backrest tenths are shown with one decimal, so 455 becomes 45.5°.
          tt += DiagResource.TT_GRAPH_BACKREST_ANGLE + "<td>" + 
            String.format("%1$1.1f", (double)backrest / 10.0) + '\u00B0' + "<br>";    
          
          tt += "<tr><th><div style=\"text-align:left\">";
          tt += DiagResource.TT_GRAPH_OPLIGHT_LEVEL + "<td>" + oplight + " %<br>";
          
          tt += "<tr><th><div style=\"text-align:left\">";
          tt += DiagResource.TT_GRAPH_SYRINGE + "<td>" + 
            (syringe == 0 ? "OFF" : "ON") + "<br>";
          
          tt += "<tr><th><div style=\"text-align:left\">";
          tt += DiagResource.TT_GRAPH_SUCTION + "<td>" + 
            (suction == 0 ? "OFF" : "ON") + "<br>";
          
          setToolTipIfNecessery(tt);
        }
      }
      
      for (int i = 0; i < 6; i++)
      {
        int x = m_Recs[i].x;
        int y = m_Recs[i].y + 1;
        int w = m_Recs[i].width;
        int h = m_Recs[i].height - 2;

        int min = m_Min[i];
        int max = m_Max[i];
        // Maps the value to 0..1 within the track's range, clamps it and inverts it so 0 is the
        // top. For example, seat 670 in 440..900 is 0.5, so on a 40 px track pos is 20 px from the
        // top and the bar height bh is 20.
        double val = (double)(vals[i] - min) / (double)(max-min);
        if (val > 1.0)
          val = 1.0;
        
        if (val < 0)
          val = 0;
        val = 1.0 - val;
        
        double pos = val * (double)h;
        int bh = (int)((double)h - pos + 0.5);
        
        // filled bars for types 0, 1 and 3, lines otherwise or when the bar is empty
        if (!(m_Types[i] == 1 || 
              m_Types[i] == 0 || 
              m_Types[i] == 3) ||
            bh <= 0)
        {
          // Line style joins the previous column's height (ppos) to this one. For bar tracks with
          // a negative previous value, ppos stays -1. Type 2 tracks always draw the line; bar
          // tracks with an empty bar draw it only when both values are positive.
          double ppos = -1;
          if (pvals[i] >= 0 || m_Types[i] == 2)
          {
            double pval = (double)(pvals[i] - min) / (double)(max-min);
            if (pval > 1.0)
              pval = 1.0;
            
            if (pval < 0)
              pval = 0;
            pval = 1.0 - pval;
            
            ppos = pval * (double)h;
          }
          
          if ((vals[i] > 0  && pvals[i] > 0) || m_Types[i] == 2)
          {
            Color linec = m_Colors[i]; 
            
            lighterShade(linec);
            
            g.setColor(linec);
            g.drawLine(x + sp, (int)(y + ppos), x + ep, (int)(y + pos));    
          }
        }
        else
        {
          // The instrument bar is drawn only when an instrument is selected with a level above 0,
          // coloured from m_InstrColorMap or black.
          if (i == 0 && instrlv > 0 && instr >= 0)
          {
            Color c = m_InstrColorMap.get(instr);
            if (c == null)
                c = Color.BLACK;  
            g.setColor(c);
            g.fillRect(x + sp, (int)(y + pos + 0.5), 1, bh);
          }
          else
          if (i > 0)
          {
              g.setColor(m_Colors[i]); // set drawing color
              g.fillRect(x + sp, (int)(y + pos + 0.5), 1, bh);
          }
        }
      }
      
      // Becomes the previous column for the next call.
      pinstr = instr; 
      pinstrlv = instrlv;  
      pseat = seat; 
      pbackrest = backrest; 
      poplight = oplight; 
      psyringe = syringe; 
      psuction = suction; 
      
      
    }
    
    /**
     * Returns a new colour with 128 added to each channel and capped at 255, so blue (0,0,255)
     * becomes (128,128,255). The input colour is left unchanged.
     */
    private Color lighterShade(Color in)
    {
      int r = in.getRed();
      int g = in.getGreen();
      int b = in.getBlue();
      r = r + 128;
      g = g + 128;
      b = b + 128;
      if (r > 255) r = 255;
      if (g > 255) g = 255;
      if (b > 255) b = 255;
      return new Color(r,g,b);
    }
    
    /**
     * Draws one event marker: a coloured vertical line at the event's x, then an hh:mm:ss box
     * above the plot with a gray shadow. It sets the tooltip when the pointer is above the plot
     * near the marker. Colour and text depend on the type: red error, magenta image, green help
     * and connected, blue cleaning, black connection lost. Error, help and cleaning texts come
     * from GARREREX by m_UnitType.
     */
    private void drawBookMark(Graphics g, ErgoEvent e, 
      int height, String s, int sw)
    {
      int eventType = e.m_EventType;
      int eventValue = e.m_EventValue;
      
      Color eventColor = Color.BLACK;
      String tooltipText = "";
      
      if (eventType == 8)
      {
        eventColor = Color.RED;
        tooltipText = GARREREX.getDiagnosticText(m_UnitType, eventValue); 
      }
      else
      if (eventType == 18)
      {
        eventColor = Color.MAGENTA;
        tooltipText = "Image Taken"; 
      }
      else
      if (eventType == 7)
      {
        eventColor = Color.GREEN;
        tooltipText = GARREREX.getHelpText(m_UnitType, eventValue); 
      }
      else
      if (eventType == 27)
      {
        eventColor = Color.BLUE;
        tooltipText = GARREREX.getFlushStatusText(m_UnitType, eventValue); 
      }
      else
      if (eventType == 17)
      {
        eventColor = Color.GREEN;
        tooltipText = "Connection Established"; 
      }
      else 
      if (eventType == 13)
      {
        eventColor = Color.BLACK;
        tooltipText = "Connection Lost"; 
      }
      
      
      g.setColor(eventColor);
      double secdif = RxTimeTools.getSecDiff(startpos, e.m_DateTime);
      if (secdif < 0)
        secdif = -secdif;
      double pixdif = (secdif * m_Zoom);
      
      int lx = (int)((double)60 + pixdif + 0.5);
      
      // draw time selection area
      g.drawLine(lx, TOPOFFSET - 4, lx, height - botoffset);
      
      int[] dt = RxTimeTools.timeArrFromLong(e.m_DateTime);
      
      s = String.format("%1$02d:%2$02d:%3$02d", dt[0], dt[1], dt[2]);
    
      sw = g.getFontMetrics().stringWidth(s) + 4;
      g.setColor(Color.WHITE);
      g.fillRect(lx-sw/2, TOPOFFSET - 16, sw, 12);
      
      g.setColor(eventColor);
      g.drawRect(lx-sw/2, TOPOFFSET - 16, sw, 12);
      g.drawString(s, lx-sw/2 + 2, TOPOFFSET - 16 + 10);
      
      g.setColor(Color.GRAY);
      g.fillRect(lx + sw / 2 + 2, TOPOFFSET - 14, 2, 12);
      
      g.fillRect( lx-sw/2 + 2 + 1, TOPOFFSET - 4 + 1, sw, 2);
      
      // tooltip test
      if (m_MousePoint != null && m_MousePoint.y < TOPOFFSET)
      {
        // The hover window is ±sw/2 pixels (integer division), converted to seconds with the
        // current zoom and anchored at startpos.
        double secslow = ((double)(m_MousePoint.x - 60) - sw / 2) / m_Zoom;
        double secshigh = ((double)(m_MousePoint.x - 60) + sw / 2) / m_Zoom;
        long testpointlow = RxTimeTools.addSecsToLong(startpos, secslow);
        long testpointhigh = RxTimeTools.addSecsToLong(startpos, secshigh);
        if (e.m_DateTime >= testpointlow && e.m_DateTime < testpointhigh)
        {
          setToolTipIfNecessery(tooltipText);
        }
      }
      
    }
    
    /**
     * Pairs each lost event (type 13) with the next established event (type 17) and shades the
     * span between them. Repeated lost events keep the first start, established events with no
     * open outage are ignored, and an outage still open is shaded to endpos. For example, 13 at
     * t1, 13 at t2 and 17 at t3 shade t1 to t3. Only in-window events are passed in, so an outage
     * that began before startpos is not shaded.
     */
    private void drawConnectionLostArea(Graphics g, LinkedList <ErgoEvent> connEvents, int height)
    {
      long lostTimeStamp = 0;
      long establishedTimeStamp = 0;
      boolean connectionLost = false;
      for (ErgoEvent event : connEvents)
      {
        int eventType = event.m_EventType;
        if (eventType == 13 && !connectionLost) // connection lost event
        {
          connectionLost = true;
          lostTimeStamp = event.m_DateTime;
        }
        
        if (connectionLost && eventType == 17) // connection established event
        {
          connectionLost = false;
          establishedTimeStamp = event.m_DateTime;
          drawGrayArea(g, height, lostTimeStamp, establishedTimeStamp);
        }
      }
      
      if (connectionLost)
          drawGrayArea(g, height, lostTimeStamp, endpos);
    }
    
    /**
     * Maps a timestamp to x = 60 plus its rounded pixel offset from startpos, clamping times after
     * endpos to endpos.
     */
    private int eventTimeToPixelPos(long eventTime)
    {
      // times past the end of the graph are clamped to the end of the graph
      if (eventTime > endpos)
        eventTime = endpos;
      
      double secdif = RxTimeTools.getSecDiff(startpos, eventTime);
      if (secdif < 0)
        secdif = -secdif;
      double pixdif = (secdif * m_Zoom);
      
      return (int)((double)60 + pixdif + 0.5);
    }
    
    private void drawGrayArea(Graphics g, int height, long startTime, long endTime)
    {
      int startPosX = eventTimeToPixelPos(startTime);
      int endPosX = eventTimeToPixelPos(endTime);
      
      // Width is made positive, so reversed start and end times still fill the same area.
      int width = endPosX - startPosX;
      if (width < 0)
        width = -width;
      
      g.setColor(Color.LIGHT_GRAY);
      // remove 1 from upper part in order to not remove the black top of upper axis
      int y = TOPOFFSET + 1;
      
      g.fillRect(startPosX + 1, y, width, height - botoffset - TOPOFFSET - 1);
      
    }
      
  }
  
  /**
   * Height of the strip above the plot that holds links, markers and the click label. botoffset is
   * the space below the plot for the time axis, the date and the two legend rows.
   */
  private final int TOPOFFSET = 20;
  private final int botoffset = 48;
  
  /**
   * Track rectangles recomputed on every paint. Index i matches vals[i], m_Min[i], m_Max[i] and
   * m_Types[i].
   */
  private Rectangle[] m_Recs = 
    {
      new Rectangle(),
      new Rectangle(),
      new Rectangle(),
      new Rectangle(),
      new Rectangle(),
      new Rectangle()
    };
  
  /**
   * A click first resets the link selection. In the strip above the plot it looks for a link
   * within ±10 px; a hit is selected, becomes the clicked time and is sent to every listener, and
   * a miss sets the clicked time to -1. In the plot's x range below the strip it stores the time
   * under the pointer. The mapping uses startpos and areawidth from the last paint.
   */
  public void mouseClicked(MouseEvent me)
  {
    m_ClickSelection = -1;
    int x = me.getX(); 
    if (x > 60 &&
        x < 60 + areawidth + 2 &&
        me.getY() < TOPOFFSET) // link area above the graph
    {
      double secslow = ((double)(x - 60) - 10.0) / m_Zoom;
      double secshigh = ((double)(x - 60) + 10.0) / m_Zoom;
      long testpointlow = RxTimeTools.addSecsToLong(startpos, secslow);
      long testpointhigh = RxTimeTools.addSecsToLong(startpos, secshigh);
      
      m_MouseClickPoint = -1;
   
      for (Long p : m_Links.keySet())
      {
        if (p >= testpointlow &&
            p < testpointhigh)
        { 
          m_ClickSelection = p;
          m_MouseClickPoint = p;
          for (IErgoGraphListener listener : m_listeners)
          {
            listener.dentalNoteClicked(p);
          }
          break;
        }
      }
      
      repaint();
      return;
    }
     
    if (x > 60 &&
        x < 60 + areawidth + 2) // graph area
    {
       // For example, x = 160 at zoom 2 is 50 s after startpos.
       double secs = ((double)(x - 60)) / m_Zoom;
       m_MouseClickPoint = RxTimeTools.addSecsToLong(startpos, secs);
       repaint();
    }
  }
  
  public void mouseEntered(MouseEvent me)
  {
  }
  
  public void mouseExited(MouseEvent me)
  {
  }
  
  public void mousePressed(MouseEvent me)
  {
    
  }
  
  public void mouseReleased(MouseEvent me)
  {
    
  }
  
  
  /**
   * Negative rotation, with the wheel moved up or away from the user, passes true and lowers the
   * zoom (fewer pixels per second). The pointer position is copied into m_WheelPoint first.
   */
  public void mouseWheelMoved(MouseWheelEvent mwe)
  {
    m_WheelPoint = new Point(m_MousePoint);
    zoomInOut(mwe.getWheelRotation() < 0);
  }
  
  /**
   * Sets the scroll value to the seconds between time and the first event, so in frozen mode that
   * time becomes the left edge. The model clamps the value to its range, and the adjustment
   * listener copies the stored value back into m_ScrollVal. Unfrozen paints ignore the scroll
   * value.
   */
  public void scrollToTime(long time)
  {
    try
    {
      // update scroller
      if (m_Events == null ||
          m_Events.isEmpty())
        return;
      
      long first = m_Events.getFirst().m_DateTime;
      
      double diff = (double)RxTimeTools.getSecDiff(time, first);
      if (diff < 0)
        diff = -diff;
      m_ScrollVal = (int)diff;
      
      m_ScrollModel.setValue(m_ScrollVal);
    }
    catch(Exception e)
    {
      RxLogWriter.writeLogMsg("GraphPanel: scrollToTime() ", e);
      e.printStackTrace();
    }
  }
  
  public void scrollToTime(long time, boolean freeze)
  {
    // Freezing first makes the following paint honour the new scroll value.
    setFreeze(freeze);
    scrollToTime(time);
  }
  
  /**
   * Returns to one pixel per second. The scroll extent is not adjusted here; the next unfrozen
   * paint recomputes it.
   */
  public void resetZoom()
  {
    m_Zoom = 1.0;
    repaint();
  }
  
  /**
   * Each step multiplies the zoom by 0.95 when out is true and divides by 0.95 otherwise, within
   * 0.1 to 20. In frozen mode the scroll offset shifts by the change in half-width seconds, so the
   * centre time stays put. For example, 600 columns going from zoom 1 to 0.95 gives 300 - 315.8 =
   * -15.8, and += on the int truncates 1000 - 15.8 to 984.
   */
  public void zoomInOut(boolean out)
  {
    Double m_OldZoom = m_Zoom;
    if (out)
    {
      m_Zoom = m_Zoom * 0.95;
    }
    else
    {
      m_Zoom = m_Zoom / 0.95;
    }
    
    if (m_Zoom < 0.1)
      m_Zoom = 0.1;
    if (m_Zoom > 20)
      m_Zoom = 20.0;
    
    int w = this.getWidth();
    
    if (m_Freeze)
    {
      double midpos = startpos + (double)(areawidth / 2) / m_OldZoom;
    
      double midposn = 
          startpos + (double)(areawidth / 2) / m_Zoom;
      
      double tz = (double)(areawidth / 2) / m_OldZoom - (double)(areawidth / 2) / m_Zoom;

      // The extent is updated before clamping, so maximum minus extent reflects the new window
      // width.
      m_ScrollModel.setExtent((int)((double)areawidth / m_Zoom));
      
      m_ScrollVal+= tz;
      if (m_ScrollVal < 0)
        m_ScrollVal = 0;
      
      if (m_ScrollModel.getMaximum() - m_ScrollModel.getExtent() < m_ScrollVal)
        m_ScrollVal = m_ScrollModel.getMaximum() - m_ScrollModel.getExtent();
    
      m_ScrollModel.setValue(m_ScrollVal);
    }
    
    repaint();
  }
  
  /**
   * Repaints on every move so the crosshair and tooltips follow the pointer.
   */
  public void mouseMoved(MouseEvent me)
  {
    m_MousePoint = me.getPoint();
    
    repaint();
    
  }
  
  /**
   * Dragging right moves to earlier times: dx pixels become dx/zoom seconds taken off the scroll
   * value, so 40 px at zoom 2 is 20 s. The value is clamped to 0..max-extent, and setValue fires
   * the listener, whose repaint is subject to the 50 ms throttle.
   */
  public void mouseDragged(MouseEvent me)
  {
    Point drag = me.getPoint();
    
    int dx = drag.x - m_MousePoint.x;
    
    int sx = (int)((double)dx / m_Zoom);
    
    m_ScrollVal -= sx;
    
    if (m_ScrollVal < 0)
      m_ScrollVal = 0;
    
    if (m_ScrollVal + m_ScrollModel.getExtent() > m_ScrollModel.getMaximum())
      m_ScrollVal = m_ScrollModel.getMaximum() - m_ScrollModel.getExtent();
    
    m_ScrollModel.setValue(m_ScrollVal);

    // Later drag events measure from this position, so each event applies only its own movement.
    m_MousePoint = drag;
    
  }
  
  /**
   * Returns -1 when cleared and 0 before any click.
   */
  public long getClickedTimestamp()
  {
    return m_MouseClickPoint;
  }
  
  public void resetClickedTimestamp()
  {
    m_MouseClickPoint = -1;
  }
  
  /**
   * Keeps the given list itself rather than a copy, so later changes to it show at the next paint.
   * While unfrozen the scroll range is recomputed at once; a frozen view keeps its range and
   * offset.
   */
  public void update(LinkedList <ErgoEvent> events)
  {
    try
    {
    
     m_Events = events;
     
     if (!m_Freeze)
     {
       calcScrollBarRange();
     }
     
     repaint();
    }
    catch(Exception e)
    {
      RxLogWriter.writeLogMsg("GraphPanel: update(): Exception");
      RxLogWriter.writeAllStackTraces();
    }
    
  }
  
  /**
   * Sets the right-edge time used by unfrozen paints. No repaint is triggered here.
   */
  public void setPos(int date, int time)
  {
    m_TimePos = RxTimeTools.dateTimeToLong(date, time);
    m_HourPos = time;
  }
  
  public void setFreeze(boolean freeze)
  {
    m_Freeze = freeze;
  }
  
  /**
   * 50 ms expressed in nanoseconds.
   */
  final long REPAINT_TIMEOUT = 50000000;
  /**
   * Scroll changes repaint only when more than 50 ms have passed since the last paint began. An
   * adjustment inside that window draws nothing until the next repaint from another source.
   */
  private void repaintIfNeeded()
  {
    long curTime = System.nanoTime();
    long elapsedTime = curTime - m_LastRepaint;
    if (elapsedTime > REPAINT_TIMEOUT)
      repaint();
  }
  
  /**
   * The range covers the seconds from the first to the last event, with one screen as extent and
   * value 0; empty data collapses it to zero. It uses areawidth from the last paint, which is
   * still 0 before the first paint.
   */
  private void calcScrollBarRange()
  {
    if (m_Events == null ||
        m_Events.isEmpty())
    {
      m_ScrollModel.setRangeProperties(0, 0, 0, 0, false);
      return;
    }
    
    ErgoEvent first = m_Events.getFirst();
    ErgoEvent last = m_Events.getLast();
    
    double secdif = RxTimeTools.getSecDiff(first.m_DateTime, last.m_DateTime);
    if (secdif < 0)
      secdif = -secdif;
    
    m_ScrollModel.setRangeProperties(
      0, (int)((double)areawidth / m_Zoom) , 0, (int)secdif, false);
  }
  
  /**
   * Window bounds as packed timestamps. Each paint with data writes them, and the mouse handlers,
   * zoom and drawing helpers read them.
   */
  private long startpos;
  private long endpos;
  /**
   * Scratch values that paint and its helpers share between steps.
   */
  private double secdif;
  private double pixdif;
  private double lastdrawpos;
  private long lasttimepos;
  /**
   * Plot width in pixels from the last paint, also the column count; 0 until the first paint.
   */
  private int areawidth;
  
  /**
   * Null becomes an empty table, so painting and click handling can iterate without checks;
   * otherwise the caller's table is used directly. No repaint is triggered.
   */
  public void setDentalNoteLinks(Hashtable <Long, String> links)
  {
    if (links == null)
      m_Links = new Hashtable <Long, String>();
    else 
      m_Links = links;
  }
  
  /**
   * Scratch arrays for drawValues, indexed by track: level, seat, backrest, oplight, syringe,
   * suction.
   */
  int[] vals = new int[6];
  int[] pvals = new int[6];
  double[] prepos = new double[6];
  
  
  /**
   * Sets the tooltip on every call, with null clearing it, and records the value in m_LastTip.
   */
  private void setToolTipIfNecessery(String newTip)
  {
      setToolTipText(newTip);
      m_LastTip = newTip;
  }
  
  String m_LastTip = null;
}
