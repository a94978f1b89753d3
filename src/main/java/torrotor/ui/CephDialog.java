/*
 * Builds a dialog that ray-traces the loaded volume from one of four horizontal directions and
 * lets the user change contrast, optionally crop away half of the volume, and save a 1024×1024
 * projection as a new 2D image. The constructor overwrites the renderer's static settings and
 * keeps the old values, which are put back by onCancel or at the end of onOK's worker thread.
 * Contrast changes rebuild the shared 4096-entry lookup table and pass it to setLookupTable. View
 * and crop changes set m_NeedToTrace so the volume is traced again. onOK renders off-screen, maps
 * the gray buffer through the table, can burn rulers into the image, hands the result to the
 * module, then calls clear and disposes the dialog.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RayTracingPanel;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;

import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;

public class CephDialog extends RxDialog {
	/**
	 * The four direction buttons share one ButtonGroup, and each listener calls changeView with
	 * its own position code.
	 */
	private JToggleButton m_ButtonVFront, m_ButtonVBack, m_ButtonVLeft, m_ButtonVRight;
	private ActionListener m_FrontVListener, m_BackVListener, m_RightVListener, m_LeftVListener;
	private RayTracingPanel m_RayTracingPanel;
	/**
	 * m_LookupTable maps a 12-bit gray value (0..4095) to its display value; the preview and the
	 * saved image in onOK both use this one table.
	 */
	protected short m_LookupTable[];
	protected short m_LogLookupTable[];
	private JCheckBox m_ShowRulers;

	/**
	 * m_MinVal/m_MaxVal form the contrast window; the constructor replaces these start values with
	 * 418/2322 before first use. m_Step scales the log curve and is set only by the log entry of
	 * the mode combo.
	 */
	private boolean m_LogMode=false;
	private int m_MinVal=200, m_MaxVal=2200;
	private double m_Gamma=0.5, m_Step=1.0;

	private CImage m_CImage;

	private Img3DModule m_Module;
	/**
	 * Snapshot of RayTracingPanel's static settings. The statics belong to the class, so they are
	 * restored on OK or Cancel.
	 */
	private int m_OldDivisor, m_OldRendQual, m_OldVoxelTraceCount;

	public CephDialog(Img3DModule module, ImageController viewer, CImage cimage, VoxelCube cube, Frame parent, String caption, boolean m)
	{
		super(parent, caption, m, true);

		JPanel gui=new JPanel();
		gui.setLayout(new BoxLayout(gui, BoxLayout.X_AXIS));

		JPanel rend = new JPanel();
		rend.setLayout(new BorderLayout());
		rend.setBackground(Color.BLACK);
		gui.add(rend);

		m_Module=module;
		m_CImage=cimage;
		// Anonymous subclass that draws rulers over the finished frame, but only when the ruler
		// box is ticked and the panel is not in fast rendering. The scale is 1/m_TraceStepLen
		// pixels per unit over the fixed 500-pixel render area.
		m_RayTracingPanel = new RayTracingPanel(module, viewer, null){
			public void paint(Graphics g)
			{
				super.paint(g);
				if (!m_RayTracingPanel.m_FastRendering)
					if (m_ShowRulers.isSelected())
					{
						((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				    	((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
						SlicePanel.paintScaleX((Graphics2D)g,0, 0, 500, 500, 1.0/RayTracingPanel.m_TraceStepLen, Color.WHITE);						
						// The vertical scale is placed at x = m_TraceStepLen*500.
						SlicePanel.paintScaleY((Graphics2D)g,(int)(RayTracingPanel.m_TraceStepLen*500) ,0, 0, 500, 1.0/RayTracingPanel.m_TraceStepLen, Color.WHITE);
					}
			}
		};

		m_RayTracingPanel.setLayout(new BorderLayout());	

		ToolTipManager.sharedInstance().registerComponent( m_RayTracingPanel ); //register tooltip
		if (!UITools.isMac())
			m_RayTracingPanel.setToolTipText(ResImg3D.TIP_CEPH_HELP);

		// Save the statics before they are overwritten, so that the restore code in onOK and
		// onCancel has the old values.
		m_OldDivisor=RayTracingPanel.m_Divisor;
		m_OldRendQual=RayTracingPanel.m_RendQual;
		m_OldVoxelTraceCount=RayTracingPanel.m_VoxelTraceCount;
		RayTracingPanel.m_Divisor=3;
		RayTracingPanel.m_RendQual=m_Module.m_CLocalSettings.getIntVal(13, 2);
		// A quality setting of 0 turns the preview pass off and traces at full resolution (divisor
		// 1 instead of 3).
		if (RayTracingPanel.m_RendQual==0)
		{
			m_RayTracingPanel.m_DoPreview=false;
			RayTracingPanel.m_Divisor=1;
		}
		else
			m_RayTracingPanel.m_DoPreview=true;
		m_RayTracingPanel.m_UseJ3DRendering=false;
		m_RayTracingPanel.m_NeedToTrace=true;
		rend.add(m_RayTracingPanel, BorderLayout.CENTER);

		// A two-point ramp from black to white, so init receives a plain grayscale color transfer.
		final Point2D pseudoPoints[]={new Point2D.Double(0.0f,10f),new Point2D.Double(1.0f,10f)};
		final Color pseudoColors[]={
				new Color(0,0,0),
				new Color(255,255,255)
		};		
		m_RayTracingPanel.m_RendMode=1;
		RayTracingPanel.m_VoxelTraceCount=28;
		m_RayTracingPanel.m_Threshold=50;

		if (m_LookupTable==null)
			m_LookupTable=new short[4096];
		if (m_LogLookupTable==null)
			m_LogLookupTable=new short[4096];

		// Physical extent per axis is voxel count times the cube's pixel size in mm; for example,
		// 400 voxels at 0.2 mm give 80.
		m_RayTracingPanel.init(cimage.getRawImage().getData16(), 
				cimage.getRawImage().getWidth(), 
				cimage.getRawImage().getHeight(), 
				cimage.getRawImage().getNumFrames(), 
				cimage.getRawImage().getWidth()*cube.getPixelSizeMM(), 
				cimage.getRawImage().getHeight()*cube.getPixelSizeMM(), 
				cimage.getRawImage().getNumFrames()*cube.getPixelSizeMM(),
				pseudoPoints,
				pseudoColors);


		// Default window; the same values come back when the mode combo selects its first entry.
		m_MinVal=418;
		m_MaxVal=2322;

		// Fill the table before the first paint, because setLookupTable and paint read it.
		VoxelCube.calcLut16(m_LookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);
		m_RayTracingPanel.m_LUT=m_LookupTable;
		// Position 2 means a pan of 180°, which matches the right button selected at the end of
		// the button setup.
		changeView(2);

		m_ButtonVFront = (JToggleButton)VoxelCubeUI.createButton(ResImg3D.loadIcon("i_view_front.png"),
				ResImg3D.loadIcon("i_view_front_s.png"),
				ResImg3D.loadIcon("i_view_front_h.png"),
				null,
				true);
		// Button-to-view mapping: front→1 (90°), back→3 (−90°), left→0 (0°), right→2 (180°).
		m_FrontVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(1);
			}
		};
		m_ButtonVFront.addActionListener(m_FrontVListener);

		m_ButtonVBack = (JToggleButton)VoxelCubeUI.createButton(ResImg3D.loadIcon("i_view_back.png"),
				ResImg3D.loadIcon("i_view_back_s.png"),
				ResImg3D.loadIcon("i_view_back_h.png"),
				null,
				true);

		m_BackVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(3);
			}
		};        
		m_ButtonVBack.addActionListener(m_BackVListener);

		m_ButtonVLeft = (JToggleButton)VoxelCubeUI.createButton(ResImg3D.loadIcon("i_view_left.png"),
				ResImg3D.loadIcon("i_view_left_s.png"),
				ResImg3D.loadIcon("i_view_left_h.png"),
				null,
				true);
		m_ButtonVLeft.setAlignmentY(Component.TOP_ALIGNMENT);

		m_LeftVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(0);
			}
		};
		m_ButtonVLeft.addActionListener(m_LeftVListener);

		m_ButtonVRight = (JToggleButton)VoxelCubeUI.createButton(ResImg3D.loadIcon("i_view_right.png"),
				ResImg3D.loadIcon("i_view_right_s.png"),
				ResImg3D.loadIcon("i_view_right_h.png"),
				null,
				true);
		m_ButtonVRight.setAlignmentY(Component.TOP_ALIGNMENT);

		m_RightVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(2);
			}
		};
		m_ButtonVRight.addActionListener(m_RightVListener);
		m_ButtonVFront.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ButtonVBack.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ButtonVLeft.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_ButtonVRight.setAlignmentX(Component.CENTER_ALIGNMENT);

		JPanel buttons=new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));

		JLabel dirlab=new JLabel(ResImg3D.L_CEPH_DIRECTION);
		dirlab.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttons.add(dirlab);
		buttons.add(Box.createVerticalStrut(4));
		
		buttons.add(m_ButtonVFront);
		buttons.add(m_ButtonVBack);
		buttons.add(m_ButtonVLeft);
		buttons.add(m_ButtonVRight);
		
		
		
		ButtonGroup bg=new ButtonGroup();
		bg.add(m_ButtonVFront);
		bg.add(m_ButtonVBack);
		bg.add(m_ButtonVLeft);
		bg.add(m_ButtonVRight);
		
		// setSelected sets only the button state; the view was already set by the earlier
		// changeView(2).
		m_ButtonVRight.setSelected(true);

		gui.add(Box.createHorizontalStrut(4));
		gui.add(buttons);


		JPanel croppanel=new JPanel();
		croppanel.setLayout(new BoxLayout(croppanel, BoxLayout.Y_AXIS));

		JPanel croppanel1=new JPanel();
		croppanel1.setLayout(new BoxLayout(croppanel1, BoxLayout.X_AXIS));

		JPanel croppanel2=new JPanel();
		croppanel2.setLayout(new BoxLayout(croppanel2, BoxLayout.X_AXIS));

		final JCheckBox b1=new JCheckBox();
		final JCheckBox b2=new JCheckBox();
		final JCheckBox b3=new JCheckBox();
		final JCheckBox b4=new JCheckBox();
		croppanel1.add(b1);
		croppanel1.add(b2);
		croppanel2.add(b3);
		croppanel2.add(b4);

		// The crop boxes act like radio buttons by clearing the others by hand, but unlike radio
		// buttons they can all be off, and that state restores the full volume. setSelected on the
		// other boxes fires no ActionEvent, so their listeners do not reset the crop.
		final JCheckBox frontrb=new JCheckBox(ResImg3D.L_CEPH_FRONT);
		final JCheckBox backrb=new JCheckBox(ResImg3D.L_CEPH_BACK);
		final JCheckBox leftrb=new JCheckBox(ResImg3D.L_CEPH_LEFT);
		final JCheckBox rightrb=new JCheckBox(ResImg3D.L_CEPH_RIGHT);

		croppanel.add(new JLabel(" " + ResImg3D.L_CEPH_SET_CROP));
		croppanel.add(frontrb);
		croppanel.add(backrb);
		croppanel.add(leftrb);
		croppanel.add(rightrb);

		frontrb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){	
						if(frontrb.isSelected())
						{
							backrb.setSelected(false);
							leftrb.setSelected(false);
							rightrb.setSelected(false);
							// setCrop takes x, y and z ranges in pairs. Front keeps the upper half
							// of y; for sizeY 401 that is 200..401.
							m_RayTracingPanel.setCrop(0, cube.getSizeX(), cube.getSizeY()/2, cube.getSizeY(), 0, cube.getSizeZ());
							m_RayTracingPanel.m_NeedToTrace=true;
							m_RayTracingPanel.repaint();
						}
						else
						{
							m_RayTracingPanel.setCrop(0, cube.getSizeX(), 0, cube.getSizeY(), 0, cube.getSizeZ());
							m_RayTracingPanel.m_NeedToTrace=true;
							m_RayTracingPanel.repaint();
						}
					}		    	 
				});	    	        		        		        		
			}
		});
		backrb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if(backrb.isSelected())
				{
					frontrb.setSelected(false);
					leftrb.setSelected(false);
					rightrb.setSelected(false);
					// Back keeps the lower half of y, 0..sizeY/2.
					m_RayTracingPanel.setCrop(0, cube.getSizeX(), 0, cube.getSizeY()/2, 0, cube.getSizeZ());
					m_RayTracingPanel.m_NeedToTrace=true;
					m_RayTracingPanel.repaint();
				}
				else
				{
					m_RayTracingPanel.setCrop(0, cube.getSizeX(), 0, cube.getSizeY(), 0, cube.getSizeZ());
					m_RayTracingPanel.m_NeedToTrace=true;
					m_RayTracingPanel.repaint();
				}
			}
		});

		rightrb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if(rightrb.isSelected())
				{
					frontrb.setSelected(false);
					backrb.setSelected(false);
					leftrb.setSelected(false);
					// Right keeps the lower half of x, 0..sizeX/2.
					m_RayTracingPanel.setCrop(0, cube.getSizeX()/2, 0, cube.getSizeY(), 0, cube.getSizeZ());
					m_RayTracingPanel.m_NeedToTrace=true;
					m_RayTracingPanel.repaint();
				}
				else
				{
					m_RayTracingPanel.setCrop(0, cube.getSizeX(), 0, cube.getSizeY(), 0, cube.getSizeZ());
					m_RayTracingPanel.m_NeedToTrace=true;
					m_RayTracingPanel.repaint();
				}
			}
		});

		leftrb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if(leftrb.isSelected())
				{
					frontrb.setSelected(false);
					backrb.setSelected(false);
					rightrb.setSelected(false);
					// Left keeps the upper half of x, sizeX/2..sizeX.
					m_RayTracingPanel.setCrop(cube.getSizeX()/2, cube.getSizeX(), 0, cube.getSizeY(), 0, cube.getSizeZ());
					m_RayTracingPanel.m_NeedToTrace=true;
					m_RayTracingPanel.repaint();
				}
				else
				{
					m_RayTracingPanel.setCrop(0, cube.getSizeX(), 0, cube.getSizeY(), 0, cube.getSizeZ());
					m_RayTracingPanel.m_NeedToTrace=true;
					m_RayTracingPanel.repaint();
				}
			}
		});		
		croppanel.setAlignmentX(Component.CENTER_ALIGNMENT);				
		buttons.add(Box.createVerticalStrut(16));
		buttons.add(croppanel);		
		buttons.add(Box.createVerticalGlue());

		// Ctrl+drag changes window width (vertical) and window center (horizontal)
		class ContrastBrightnessAdapter extends MouseAdapter{
			/**
			 * Last drag point. Press and release reset it to null, so the first drag event of each
			 * gesture only stores an anchor and changes nothing.
			 */
			Point last=null;
			public void mouseDragged(MouseEvent me){
				if(!me.isControlDown())
					return;

				// Right-button drags are ignored here even when Ctrl is held.
				if(SwingUtilities.isRightMouseButton(me))
					return;	


				if(last==null)
				{
					last=me.getPoint();
					return;
				}
				// dx and dy are positive for left and upward movement. For example, with window
				// 418..2322 (width 1904, center 1370), dragging 10 px up and 4 px left gives width
				// 1854 and center 1350, which is window 423..2277.
				int dx=(last.x-me.getPoint().x);
				int dy=(last.y-me.getPoint().y);
				last=me.getPoint();
				int windowWidth=m_MaxVal-m_MinVal;
				int windowCenter=m_MinVal+windowWidth/2;
				windowWidth-=5*dy;
				windowCenter-=5*dx;
				// Width never drops below 500. The center is then moved so that the window stays
				// inside 0..4095.
				if(windowWidth<500)
					windowWidth=500;
				if(windowCenter+windowWidth/2>4095)
					windowCenter=4095-windowWidth/2;
				if(windowCenter-windowWidth/2<0)
					windowCenter=windowWidth/2;

				m_MinVal=windowCenter-windowWidth/2;
				m_MaxVal=windowCenter+windowWidth/2;

				// In log mode the table is rebuilt as a curve instead of calling calcLut16, so a
				// drag keeps the mode chosen in the combo.
				if(m_LogMode)
				{
					// steps[i] is the increment of log(i) scaled to 0..4095. The increments shrink
					// as i grows.
					double max = Math.log(4095);	
					double steps[] = new double[4096];
					double v,lastv=0;
					for (int i=0; i<=4095; i++)
					{
						v = Math.log(i) / max * 4095;
						steps[i] = v - lastv;
						lastv = v;
					}
					v=0;
					int ga;
					double scale=Math.log(m_MaxVal-m_MinVal);
					// Entries up to m_MinVal+1 stay 0. Above that, increments are taken in reverse
					// (steps[4095−ga]), so the curve starts flat and gets steeper toward 4095.
					// Each increment is scaled by m_Step and by the log of the window width, and
					// every stored value is clamped to 0..4095.
					for (ga=0; ga<=4095; ga++)
					{
						if (v<0) v=0;
						if (v>4095) v=4095;
						m_LookupTable[ga] = (short)v;
						if (ga>m_MinVal && steps.length-1-ga >= 0)
							v=v+steps[steps.length-1-ga]*m_Step*scale;
					}
				}
				else
					VoxelCube.calcLut16(m_LookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);

				setLookupTable(m_LookupTable);
			}
			public void mouseReleased(MouseEvent me){
				last=null;
			}
			public void mousePressed(MouseEvent me){
				last=null;
			}
		}
		ContrastBrightnessAdapter ma=new ContrastBrightnessAdapter();

		m_RayTracingPanel.addMouseMotionListener(ma);
		m_RayTracingPanel.addMouseListener(ma);

		JPanel opts=new JPanel();
		opts.setLayout(new BoxLayout(opts, BoxLayout.X_AXIS));

		final JComboBox rendmodes=new JComboBox(new String[]{
				ResImg3D.L_CEPH_DEFAULT,
				ResImg3D.L_CEPH_FLAT,
				ResImg3D.L_CEPH_LOG,
		});

		// Every mode change first scans the current traced gray buffer for the smallest nonzero
		// value and the largest value; the largest is capped at 4095. For example, a range of
		// 300..3000 gives step = 4095/2700 ≈ 1.517.
		rendmodes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                Object source = ae.getSource();
                if (source instanceof JComboBox) {
                    JComboBox cb = (JComboBox) source;
					int ming = 4095;
					int maxg = 0;
					
                    for (int i=0; i<m_RayTracingPanel.m_GrayBuffer.length; i++) 
                    {
                    	int v = (m_RayTracingPanel.m_GrayBuffer[i]&0xFFFF);
                    	if (v<ming && v > 0) ming = v;
                    	if (v>maxg) maxg = v;
                    }

					if (maxg > 4095)
						maxg = 4095;
					double step=4095.0/(double)(maxg-ming);
                    int ind = cb.getSelectedIndex();
                    // Entry 0 restores the default window with gamma 0.5.
                    if (ind == 0)
                    {
						m_MinVal=418;
						m_MaxVal=2322;
						m_Gamma=0.5;
						m_LogMode=false;
						VoxelCube.calcLut16(m_LookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);
						setLookupTable(m_LookupTable);
					}
                    // Entry 1 stretches the measured range linearly (gamma 1).
                    if (ind == 1)
                    {
						m_MinVal=ming;
						m_MaxVal=maxg;
						m_Gamma=1.0;
						m_LogMode=false;
						VoxelCube.calcLut16(m_LookupTable, 4095, true, m_MinVal, m_MaxVal, m_Gamma);
						setLookupTable(m_LookupTable);
						//AutoScale From StartHystogram to EndHystogram
					}
                    // Entry 2 builds the same log curve as the Ctrl-drag code from the measured
                    // range. It stores step in m_Step so that later drags use the same slope.
                    if (ind == 2)
                    {
						m_Gamma=1.0;
						m_Step=step;
						m_LogMode=true;
						double max = Math.log(4095);	
						double v,lastv=0;
						m_MinVal=ming;
						m_MaxVal=maxg;
						double steps[] = new double[4096];
						for (int i=0; i<=4095; i++)
						{
							v = Math.log(i) / max * 4095;
							steps[i] = v - lastv;
							lastv = v;
						}
						v=0;
						int ga;
						double scale=Math.log(maxg-ming);
						for (ga=0; ga<=4095; ga++)
						{
							if (v<0) v=0;
							if (v>4095) v=4095;
							m_LookupTable[ga] = (short)v;
							if (ga>ming && steps.length-1-ga >= 0)
								v=v+steps[steps.length-1-ga]*step*scale;
						}
						setLookupTable(m_LookupTable);
					}
                }

            }
        });
		
		// The checkbox only triggers a repaint; the rulers themselves are drawn in the overridden
		// paint.
		m_ShowRulers=new JCheckBox(ResImg3D.L_RULERS);
		m_ShowRulers.addActionListener(new ActionListener(){		
			public void actionPerformed(ActionEvent ae)
			{		
				repaint();
			}		
		});

		opts.add(rendmodes);
		opts.add(Box.createHorizontalGlue());
		opts.add(m_ShowRulers);
		// The render area is 500×500 plus the height of the options row, which matches the
		// 500-pixel extents used for the rulers.
		Dimension d = new Dimension(500,500 + opts.getMinimumSize().height);
		rend.setPreferredSize(d);
		rend.setSize(d);
		rend.add(opts, BorderLayout.SOUTH);

		JPanel ogui=new JPanel();
		ogui.setLayout(new BoxLayout(ogui, BoxLayout.Y_AXIS));
		ogui.add(Box.createVerticalStrut(8));
		ogui.add(gui);
		add(ogui);

		setHelpText(ResImg3D.MSG_CEPH_HELP);

		addOkCancelPanel();
		// The OK button is relabeled as save; onOK does the saving.
		m_ButtonOK.setText(RxText.L_SAVE);
		pack();
	}

	/**
	 * Tears the dialog down: stops the panel's live worker threads, detaches the panel's own mouse
	 * and key listeners, frees its buffers and drops every reference. After this m_RayTracingPanel
	 * is null, so only changeView, which checks for null, can still be called safely. Exceptions
	 * while stopping the threads are swallowed, so a missing thread array does not stop the rest
	 * of the cleanup.
	 */
	public void clear()
	{
		try
		{
			int ts=m_RayTracingPanel.workerThreads.length;
			for (int i=0; i<ts; i++)
			{
				Thread t=m_RayTracingPanel.workerThreads[i];
				if (t.isAlive())
				{
					System.out.println("CephDialog:clear:stopping worker threads");
					t.stop();
				}
				m_RayTracingPanel.workerThreads[i]=null;
				m_RayTracingPanel.workers[i]=null;
			}
		} catch (Exception ex) {}

		m_RayTracingPanel.removeMouseListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeMouseMotionListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeMouseWheelListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeKeyListener(m_RayTracingPanel.m_PanelKeyListener);
		m_RayTracingPanel.m_PanelMouseListener = null;
		m_RayTracingPanel.m_PanelKeyListener = null;

		m_RayTracingPanel.clearBuffers();
		m_RayTracingPanel = null;

		m_LookupTable = null;
		m_LogLookupTable = null;
		m_CImage = null;
		m_Module = null;
	}

	/**
	 * Builds lut only at the gray levels listed in templut, from the window nMinVal..nMaxVal with
	 * a gamma curve. Levels below the window map to 0 and levels above it map to nMaxGray. The max
	 * is capped at nMaxGray, the min is forced below the max, and a gamma under 0.0001 is treated
	 * as 1.
	 */
	protected static void calcLutLut16(short[] templut, short[] lut, int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal, double dGammaFactor)
	{
		int n=0;
       if (nMaxVal > nMaxGray)
            nMaxVal = nMaxGray;
        if (nMinVal >= nMaxVal)
            nMinVal = nMaxVal-1;
        if (dGammaFactor < 0.0001)
            dGammaFactor = 1.0;
        // The exponent applied is 1/gamma. With bStretch the output spans 0..nMaxGray; without it
        // the output starts at nMinVal and spans the window width.
        dGammaFactor = 1.0/dGammaFactor;
        double dTempMax = nMaxVal-nMinVal;     // maximum after subtracting...
        double dMin = nMinVal;
        double dMax = dTempMax;

        if (bStretch) {
            dMin = 0;
            dMax = nMaxGray;
        }

        final double dCoeff = dMax / Math.pow(dTempMax, dGammaFactor);
        double val;
		int lastpos=0;

		// Levels skipped between two consecutive templut entries get the earlier entry's output,
		// so templut is expected to be ascending.
		for (int cn=0; cn<=nMaxGray; cn++)
        {
			n = templut[cn];
			// fill the gap since the previous entry with its value
			if(n-lastpos>1)
			{
				for(int i=lastpos+1; i<n; i++)
				{
					lut[i]=lut[lastpos];
				}

			}
			lastpos=n;
            if (n < nMinVal)            // if too dark...
                lut[n] = 0;
            else if (n > nMaxVal)       // if too bright...
                lut[n] = (short) nMaxGray;
            else {
                // Example: min 418, max 2322, gamma 0.5, stretch to 4095. The exponent is 2 and
                // dCoeff = 4095/1904². n = 1370 gives 952²·dCoeff + 0.5 = 1024.25, which is stored
                // as 1024.
                val = n - nMinVal;      // get non-zero-based offset
                val = Math.pow(val, dGammaFactor) * dCoeff + .5D;
                val += dMin;            // add in baseline

                if (val < 0)
                    val = 0;
                else if (val > nMaxGray)
                    val = nMaxGray;

                lut[n] = (short) val;
            }
        }
    }

    /**
     * Maps a position code to a pan angle: 1→90°, 2→180°, 3→−90°, anything else→0°. Tilt is always
     * set to 0. The null check covers calls made after clear.
     */
    public void changeView(int pos)
    {
       double r=0.0, t=0.0;
       switch(pos)
       {
          case 1: {r=90.0;break;}
          case 2: {r=180.0;break;}
          case 3: {r=-90.0;break;}
          default: {r=0.0;break;}
       }
       double pan = r * Math.PI / 180;
       double tilt = t * Math.PI / 180;

       if(m_RayTracingPanel!=null)
       {
    	   m_RayTracingPanel.setPan(pan);
    	   m_RayTracingPanel.setTilt(0);

    	   m_RayTracingPanel.m_NeedToTrace=true;
    	   m_RayTracingPanel.repaint();
       }
    }
    /**
     * Swaps in a new table, clears m_NeedToTrace and sets m_NeedToDrawSurface before repainting.
     * View and crop changes set m_NeedToTrace instead.
     */
    public void setLookupTable(short[] lookupTable)
    {
    	m_RayTracingPanel.m_LUT=lookupTable;
    	m_RayTracingPanel.m_NeedToTrace=false;
    	m_RayTracingPanel.m_NeedToDrawSurface=true;
    	m_RayTracingPanel.repaint();
    }
	@Override
	protected int getHelpCode() 
	{
		return 0;
	}

	@Override
	protected void onOK() 
	{
		// The monitor pops up at once at 10%; it is passed on to process2DImage for the rest of
		// the progress.
		ProgressMonitor pm = new ProgressMonitor(m_Module.getAppFrame(), ResImg3D.MSG_CEPH_GENERATING + "...", " ", 0, 100);
		pm.setMillisToDecideToPopup(0);
		pm.setMillisToPopup(0);
		pm.setProgress(10);



		// The export runs on its own thread, but painting into the off-screen image goes through
		// invokeAndWait so that the panel is only touched on the event thread.
		Thread m_GenerateLargeCeph=new Thread(new Runnable() {
			public void run(){	
				CephDialog.this.setCursor(
					Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				// Target image: 1024×1024 grayscale with 12 bits per pixel.
				BufferedImage simage=ImageTools.createGrayscaleImage(1024,1024,12);
				final Graphics g=simage.createGraphics();
				try 
				{
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run(){	
							// Quality 3 and a forced size of 1024 apply only to this paint. The
							// forced size is reset right after, and the quality is restored with
							// the other statics at the end of the thread.
							RayTracingPanel.m_RendQual=3;
							m_RayTracingPanel.m_ForcedHeight=1024;
							m_RayTracingPanel.m_ForcedWidth=1024;
		    	   			m_RayTracingPanel.m_NeedToTrace=true;
		    	   			m_RayTracingPanel.paint(g);
		    	   			m_RayTracingPanel.m_ForcedHeight=0;
							m_RayTracingPanel.m_ForcedWidth=0;
						}		    	 
					});
				} catch (InvocationTargetException ex) {
				} catch (InterruptedException ex) {
				}


				short[] buf=ImageTools.getArray16(simage);

				System.out.println("image.length:"+m_RayTracingPanel.m_GrayBuffer.length+":buf.length:"+buf.length);
        		// Maps the traced gray values through the current table into buf, clamping both
        		// the input and the result to 0..4095. The copy stops at the shorter of the two
        		// arrays.
        		for(int i=0; i<buf.length && i<m_RayTracingPanel.m_GrayBuffer.length; i++)
        		{
        			int v=(m_RayTracingPanel.m_GrayBuffer[i]&0xFFFF);
        			if (v < 0) v = 0;
        			if (v > 4095) v = 4095;
        			v = m_LookupTable[v];
        			if (v < 0) v = 0;
        			if (v > 4095) v = 4095;
        			buf[i] = (short)v;
        		}


				// Rulers are drawn into a 16-bit copy because the 12-bit values must be multiplied
				// by 16 to fill the ushort range and then divided by 16 when copied back. For
				// example, 4095 becomes 65520 and returns as 4095, while the white ruler pixels
				// (65535) return as 4095.
				if (m_ShowRulers.isSelected())
				{
					BufferedImage rulerImage = new BufferedImage(1024, 1024, BufferedImage.TYPE_USHORT_GRAY);
					short[] bbdata = ImageTools.getArray16(rulerImage);
					DataBuffer db = simage.getRaster().getDataBuffer();

					if (db instanceof DataBufferUShort) 
					{
						short[] data = ((DataBufferUShort)db).getData();
			        	for (int ij=0; ij<data.length; ij++) 
			        	{
			        		int v = (data[ij]&0xFFFF)*16;
			        		if (v>65535 || v<0) v = 0xFFFF;
			        		bbdata[ij] = (short)v;
			        	}		    		
					}
					Graphics2D bg=rulerImage.createGraphics();
					bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					bg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					SlicePanel.paintScaleX(bg,0, 0, 1024, 1024, 1.0/RayTracingPanel.m_TraceStepLen, Color.WHITE);						
					SlicePanel.paintScaleY(bg,(int)(RayTracingPanel.m_TraceStepLen*1024) ,0, 0, 1024, 1.0/RayTracingPanel.m_TraceStepLen, Color.WHITE);
					db = simage.getRaster().getDataBuffer();

					if (db instanceof DataBufferUShort) 
					{
						short[] data = ((DataBufferUShort)db).getData();
			        	for (int ij=0; ij<data.length; ij++) 
			        	{
			        		int v = (bbdata[ij]&0xFFFF)/16;
			        		if (v>4095 || v<0) v = 4095;
			        		data[ij] = (short)v;
			        	}		    		
					}
				}

				// The new image copies the source's info with image ID 0, cloned attributes,
				// attribute 8 set to the source's ID, and the source's parameters.
				ImageInfo imageInfo=new ImageInfo(m_CImage.getImageInfo());
				imageInfo.setImageID(0);
				CImage cimage=new CImage(imageInfo, null);
				LinkedList<ImageAttrib> attribs=m_CImage.cloneAttributes();
				cimage.setAttributes(attribs);
				cimage.replaceAttribute(8, 
					m_CImage.getImageInfo().getImageID());
				// The pixel size is the trace step times 1000 truncated to int, so a step of 0.2
				// gives 200.
				imageInfo.setPixelSize((int)(RayTracingPanel.m_TraceStepLen*1000));
				LinkedList<ImageParam> params=m_CImage.getImageParams();
				cimage.setImageParams(params);
				imageInfo.setImageType(2);
				CDecodedImage cdimage = new CDecodedImage(cimage);
				cdimage.setImage(simage);				
				LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
				images.add(cdimage);
				m_Module.process2DImage(images, true, pm, true, false, false);

		    	CephDialog.this.setCursor(
					Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				// The statics are restored only after process2DImage returns; then clear and
				// dispose end the dialog.
				RayTracingPanel.m_Divisor=m_OldDivisor;
				RayTracingPanel.m_RendQual=m_OldRendQual;
				RayTracingPanel.m_VoxelTraceCount=m_OldVoxelTraceCount;
				clear();
				CephDialog.this.dispose();
			}
		});	

		m_GenerateLargeCeph.start();

	}

	/**
	 * Cancel restores the three static renderer settings before the base class closes the dialog.
	 */
	@Override
	public void onCancel()
	{
		RayTracingPanel.m_Divisor=m_OldDivisor;
		RayTracingPanel.m_RendQual=m_OldRendQual;
		RayTracingPanel.m_VoxelTraceCount=m_OldVoxelTraceCount;

		super.onCancel();
	}
}
