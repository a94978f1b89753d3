/*
 * Lets the user register a surface mesh (STL, or an STL taken out of a zip package) onto the CT
 * voxel volume of the current image, then stores the result as an implant-like model plus image
 * attributes. The constructor builds two views: a mesh renderer on the left and, on the right, a
 * ray-traced view of a box-smoothed copy of the volume. It also adds view, crop, threshold and
 * step-hint controls. The user picks three landmark pairs, alternating mesh and volume, which
 * nextStep, setStep and the back arrow track. onOK runs on a background thread: it derives a rigid
 * transform from the two landmark triads, can scale it, and can refine it by a grid search against
 * a volume edge map. insertSTL then registers the mesh and writes the transform into a 20-code
 * attribute slot, and onUseExisting replays a stored slot for a new mesh. RayTracingPanel's static
 * render settings are saved by the constructor and restored by onCancel and by a completed onOK,
 * each of which ends with clear().
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import torrotor.implant.ImplantModel;
import torrotor.implant.ImplantUI;
import torrotor.implant.PlanActionController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.tools.RxPoint3d;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.STLModelRenderer;
import torrotor.renderer.STLObjectJ3D;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.FileTools;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImplantLib;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImplantLib;

/**
 * Modal-capable dialog whose state lives in instance fields shared between the Swing thread, the
 * mesh loader thread and the matching thread m_STLMatch; clear() nulls most of them, so it must be
 * the last call before disposal.
 */
public class STLImportDialog extends RxDialog {
	/**
	 * Four mutually exclusive view toggles; their listeners map front to changeView(3), back to 1,
	 * left to 0 and right to 2.
	 */
	private JToggleButton m_ButtonVFront;
	private JToggleButton m_ButtonVBack;
	private JToggleButton m_ButtonVLeft;
	private JToggleButton m_ButtonVRight;
	private ActionListener m_FrontVListener;
	private ActionListener m_BackVListener;
	private ActionListener m_RightVListener;
	private ActionListener m_LeftVListener;

	/**
	 * Right-hand volume view; its m_BallBackupsCoords list holds the volume landmarks that onOK
	 * reads, and revertBall removes the most recent one.
	 */
	private RayTracingPanel m_RayTracingPanel;
	/**
	 * Both tables get 4096 entries in the constructor; m_LookupTable is filled by
	 * VoxelCube.calcLut16 and handed to the panel as m_LUT.
	 */
	protected short[] m_LookupTable;
	protected short[] m_LogLookupTable;
	private JCheckBox m_ShowRulers;
	private boolean m_LogMode = false;
	/**
	 * Initial window bounds; the constructor overwrites them with 418 and 2322 before building the
	 * lookup table.
	 */
	private int m_MinVal = 200;
	private int m_MaxVal = 2200;
	private double m_Gamma = 0.5;
	private double m_Step = 1.0;
	/**
	 * Number of consecutive occupied attribute slots found at construction (0 to 4); it is also
	 * the slot index the new import is written to, and its being above zero triggers the reuse
	 * offer after loading.
	 */
	private int m_STLCount=0;

	private CImage m_CImage;
	private Img3DModule m_Module;

	/**
	 * Values of RayTracingPanel static settings taken before the constructor overrides them;
	 * m_Divisor, m_RendQual and m_VoxelTraceCount are put back in onCancel and at the end of onOK.
	 */
	private int m_OldDivisor;
	private int m_OldRendQual;
	private int m_OldVoxelTraceCount;
	private boolean m_OldParallelProjection;
	private boolean m_OldDoPreview;
	private JTextField m_STLNameTF;
	/**
	 * Full path of the loaded mesh file; the name field shows only the file name, while this path
	 * is read again as bytes for storage and deleted by deleteTempFiles when it came from a
	 * package.
	 */
	private String m_STLImportName;
	private JTextField m_HintField;
	/**
	 * Index into m_StepHints: even values mean the next pick is on the mesh, odd values mean it is
	 * on the volume, and 6 or more means all six points are chosen.
	 */
	private int m_HintStep=0;
	private STLModelRenderer m_ModelRenderer ;
	private JCheckBox m_AllowScaling ;
	private JCheckBox m_FineTune ;
	/**
	 * Name of the extraction subfolder under java.io.tmpdir, built from System.nanoTime when a
	 * package is opened; null when the file was opened directly.
	 */
	String m_TempZipDir=null;
	/**
	 * Color used for a new import and when a stored slot's color attribute reads -1.
	 */
	public static int DEFAULT_COLOR=0x8080F0;
	/**
	 * Written as implant text and manufacturer in insertSTL so the registered model is tagged as
	 * an imported surface.
	 */
	public static final String STL_MARKER = new String("STL Import");
	public static final String SURFACE_MANUFACTURER = new String("Surface scan");
    /**
     * Seven hints: six pick steps alternating mesh and volume, then a final prompt; index 6 is the
     * state in which Done becomes enabled.
     */
    private String[] m_StepHints ={"Step 1. Choose Point 1 from the STL","Step 2. Choose Point 1 from the Volume","Step 3. Choose Point 2 from the STL","Step 4. Choose Point 2 from the Volume","Step 5. Choose Point 3 from the STL","Step 6. Choose Point 3 from the Volume","Click Done to Finish or the Back Arrow to redo any steps"};

	/**
	 * Only changes the visible hint, and only for 0 to 6; m_HintStep is left as is, so callers
	 * that move backwards adjust it themselves first.
	 */
	public void setStep(int step){
		if ((step >=0) && (step < m_StepHints.length))
			m_HintField.setText(m_StepHints[step]);
	}

	public int getStep(){
		return m_HintStep;
	}
	/**
	 * Advances the pick counter after a landmark is placed and updates the hint; the counter is
	 * held at 7 once past the last hint, so repeated calls after the sixth pick leave it at 7.
	 */
	public void nextStep(){
		m_HintStep++;
		if (m_HintStep < m_StepHints.length)
			m_HintField.setText(m_StepHints[m_HintStep]);
		else m_HintStep=m_StepHints.length;
		
		// Volume picking stays off until the first mesh point exists (the constructor sets
		// m_CreateBalls false); since this method only moves forward, it stays on after that.
		if (m_HintStep >= 1) m_RayTracingPanel.m_CreateBalls=true;
		else m_RayTracingPanel.m_CreateBalls=false;
		
		// Done is enabled once six picks have been made, because onOK needs exactly three points
		// on each side.
		if (m_HintStep >= 6) m_ButtonOK.setEnabled(true);
	}

	private ImplantUI m_ImplantUI;
	private PlanActionController m_PlanController;
	private AbstractRenderingPanel m_RenderingPanel;
	/**
	 * Builds the whole dialog; the attribute-slot check comes first and disposes the dialog before
	 * any UI or thread work when all five slots are taken.
	 */
	public STLImportDialog(Img3DModule img3DModule, AbstractRenderingPanel renderingPanel, ImageController controller, CImage cimage, VoxelCube voxelCube, Frame owner,
			String title, boolean modal) {

		super(owner, title, modal, true);

		m_Module = img3DModule;
		m_CImage = cimage;
		// Checks attribute 1401 + 20*j with status 1 for each slot and stops at the first gap. For
		// example, with slots 0 and 1 present and slot 2 missing, stl_count is 2 and the new
		// import goes to the block starting at 1440.
		int stl_count=0;
		int attrtypes[]={1401,1421,1441,1461,1481};
		for (int j=0;j<attrtypes.length;j++){
			ImageAttrib att=m_Module.m_VoxelCube.getCImage().getAttrib(attrtypes[j]);
			if ((att == null) || (att.getStatus()!=1))
				break;
			stl_count++;
		}
		// On this early return all UI fields stay null, so nothing else in the dialog may be used.
		if (stl_count>=5){
			JOptionPane.showMessageDialog(m_Module, "Maximum number of STL imports for this image already exist.\nPlease remove some previous STL Imports to import additional STL files.", "Cannot import more STLs", JOptionPane.INFORMATION_MESSAGE);
			dispose();
			return;
		}
		m_STLCount = stl_count;
		System.out.println("STLCOUNT:"+m_STLCount);
		JPanel gui=new JPanel();
		gui.setLayout(new BoxLayout(gui,BoxLayout.X_AXIS));

		JPanel rend=new JPanel();
		rend.setLayout(new BorderLayout());
		rend.setAlignmentY(TOP_ALIGNMENT);
		rend.setBackground(Color.BLACK);

		// The mesh view is built before the volume view and added first, so it sits on the left of
		// the horizontal layout.
		final STLModelRenderer model = new STLModelRenderer(null,this);
		m_ModelRenderer = model;
		model.init();
		
		gui.add(model);

		gui.add(Box.createHorizontalStrut(16));

		gui.add(rend);
		
		m_ImplantUI =  m_Module.m_ImplantUI;
		m_PlanController =  m_ImplantUI.getController();
		m_RenderingPanel=renderingPanel;
		
		m_RayTracingPanel=new RayTracingPanel(img3DModule, controller, null);
		
		m_RayTracingPanel.setLayout(new BorderLayout());

		// Static settings are global to RayTracingPanel, so they are saved here and overridden for
		// this dialog's preview quality.
		m_OldDivisor = RayTracingPanel.m_Divisor;
		m_OldRendQual = RayTracingPanel.m_RendQual;
		m_OldVoxelTraceCount = RayTracingPanel.m_VoxelTraceCount;
		m_OldParallelProjection = m_RayTracingPanel.m_ParallelProjection;
		m_OldDoPreview = m_RayTracingPanel.m_DoPreview;
		RayTracingPanel.m_Divisor=2;
		RayTracingPanel.m_RendQual=2;

		// Forces the software ray tracer and requests a fresh trace on the first paint.
		m_RayTracingPanel.m_UseJ3DRendering = false;
		m_RayTracingPanel.m_NeedToTrace = true;
		
		rend.add(m_RayTracingPanel, BorderLayout.CENTER);

		// Two-point black-to-white ramp handed to init as the panel's pseudo-color map.
		Point2D[] pseudoPoints = { new Point2D.Double(0, 10),
				new Point2D.Double(1, 10) };
		Color[] pseudoColors = { new Color(0, 0, 0),
				new Color(255, 255, 255) };

		// Threshold 1500 matches the threshold slider's initial value below, so the slider and the
		// render agree from the start.
		m_RayTracingPanel.m_RendMode = 5;
		RayTracingPanel.m_VoxelTraceCount=28;
		m_RayTracingPanel.m_Threshold=1500;
		m_RayTracingPanel.m_DoPreview=true;
		m_RayTracingPanel.m_Smoothing=1;
		m_RayTracingPanel.m_BallMode=1;
		m_RayTracingPanel.m_CreateBalls=false;
		m_RayTracingPanel.m_STLImportDialog = this;

		if (m_LookupTable == null)
			m_LookupTable = new short[4096];
		if (m_LogLookupTable == null)
			m_LogLookupTable = new short[4096];

		//Lowpass filter
		
		final short[][] data=m_CImage.getRawImage().getData16();
		final int xs=m_CImage.getRawImage().getWidth();
		final int ys=m_CImage.getRawImage().getHeight();
		final int zs=m_CImage.getRawImage().getNumFrames();
		
		// Low-pass copy of the volume: each interior voxel becomes the mean of its 3×3×3
		// neighbourhood. The array starts zeroed and the loops skip the outer layer in x, y and z,
		// so border voxels stay 0.
		final short[][] aves=new short[zs][xs*ys];

		System.out.println("STLImportDialog:onOK:alloc1 done");
		
		// The z range is split into one slab per available processor and each slab is smoothed on
		// its own thread; the threads only write their own z slices of aves.
		int CPUcount=	java.lang.Runtime.getRuntime().availableProcessors();
		
		Thread[] threads=new Thread[CPUcount];
		
		for (int t=0;t<CPUcount;t++){
			// Slab bounds example: zs = 100 and 4 CPUs give z ranges 1–25, 25–50, 50–75 and 75–99,
			// with the last thread also covering the remainder of the integer division.
			final int divstart = t == 0 ? 1 : (zs / CPUcount * t);
			final int divstop = t == CPUcount - 1 ? zs - 1 : (zs / CPUcount * (t + 1));

			threads[t] = new Thread(new Runnable() {
					public void run(){
						for (int z = divstart; z < divstop; z++) {
							for (int y = 1; y < ys - 1; y++) {
								int yxs = y * xs;
								int yxspx = yxs+xs;
								int yxsmx = yxs-xs;
								for (int x = 1; x < xs-1; x++) {
								  int yxsx=yxs+x;
									// The 27 shorts are summed as ints, so the sum cannot overflow
									// before the division; 27 neighbours all at 1000 give 1000.
									aves[z][yxsx]=(short)
										(
								   (
								    data[z][yxsx]+
										data[z][yxsx+1]+
										data[z][yxspx+x]+
										data[z][yxsx-1]+
										data[z][yxsmx+x]+
										data[z][yxsmx+x+1]+
										data[z][yxspx+x-1]+
										data[z][yxspx+x+1]+
										data[z][yxsmx+x-1]+

										data[z-1][yxsx]+
										data[z-1][yxsx+1]+
										data[z-1][yxspx+x]+
										data[z-1][yxsx-1]+
										data[z-1][yxsmx+x]+
										data[z-1][yxsmx+x+1]+
										data[z-1][yxspx+x-1]+
										data[z-1][yxspx+x+1]+
										data[z-1][yxsmx+x-1]+

										data[z+1][yxsx]+
										data[z+1][yxsx+1]+
										data[z+1][yxspx+x]+
										data[z+1][yxsx-1]+
										data[z+1][yxsmx+x]+
										data[z+1][yxsmx+x+1]+
										data[z+1][yxspx+x-1]+
										data[z+1][yxspx+x+1]+
										data[z+1][yxsmx+x-1] 												
										)/27);
								}
							}
						}
					}
			});
				
			threads[t].start();
		}
		
		// Every slab must be finished before aves is handed to the panel in init below.
		for (int t=0;t<CPUcount;t++) {
			try {
				threads[t].join();
			} catch (InterruptedException ex) {
			}
			;
		}

		System.out.println("STLImportDialog:onOK:ave filter done");
		
		// The panel renders the smoothed array, not the raw data; physical extents are voxel
		// counts times pixel size in mm, so 400 voxels at 0.2 mm give 80 mm.
		m_RayTracingPanel.init(aves, cimage.getRawImage().getWidth(), cimage.getRawImage().getHeight(), cimage.getRawImage()
				.getNumFrames(), cimage.getRawImage().getWidth()
				* voxelCube.getPixelSizeMM(), cimage.getRawImage().getHeight()
				* voxelCube.getPixelSizeMM(), cimage.getRawImage()
				.getNumFrames()
				* voxelCube.getPixelSizeMM(),
				pseudoPoints, pseudoColors);

		m_MinVal=418;
		m_MaxVal=2322;

		// Window 418–2322 stretched over 0–4095 with gamma 0.5; the table is then installed as the
		// panel's LUT.
		VoxelCube.calcLut16(m_LookupTable, 4095,
				true, m_MinVal, m_MaxVal, m_Gamma);
	
		m_RayTracingPanel.m_LUT=m_LookupTable;
		
		// Pan 180° to match the right-view toggle selected below.
		changeView(2);

		m_ButtonVFront = (JToggleButton) VoxelCubeUI.createButton(
				ResImg3D.loadIcon("i_view_front.png"), ResImg3D
						.loadIcon("i_view_front_s.png"), ResImg3D
						.loadIcon("i_view_front_h.png"), null, true);
		m_FrontVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(3);
			}
		};
		m_ButtonVFront.addActionListener(m_FrontVListener);

		m_ButtonVBack = (JToggleButton) VoxelCubeUI.createButton(ResImg3D
				.loadIcon("i_view_back.png"), ResImg3D
				.loadIcon("i_view_back_s.png"), ResImg3D
				.loadIcon("i_view_back_h.png"), null, true);
		m_BackVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(1);
			}
		};
		m_ButtonVBack.addActionListener(m_BackVListener);

		m_ButtonVLeft = (JToggleButton) VoxelCubeUI.createButton(ResImg3D
				.loadIcon("i_view_left.png"), ResImg3D
				.loadIcon("i_view_left_s.png"), ResImg3D
				.loadIcon("i_view_left_h.png"), null, true);
		m_ButtonVLeft.setAlignmentY(TOP_ALIGNMENT);
		m_LeftVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(0);
			}
		};
		m_ButtonVLeft.addActionListener(m_LeftVListener);

		m_ButtonVRight = (JToggleButton) VoxelCubeUI.createButton(ResImg3D
				.loadIcon("i_view_right.png"), ResImg3D
				.loadIcon("i_view_right_s.png"), ResImg3D
				.loadIcon("i_view_right_h.png"), null, true);
		m_ButtonVRight.setAlignmentY(TOP_ALIGNMENT);
		m_RightVListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changeView(2);
			}
		};
		m_ButtonVRight.addActionListener(m_RightVListener);

		m_ButtonVFront.setAlignmentX(CENTER_ALIGNMENT);
		m_ButtonVBack.setAlignmentX(CENTER_ALIGNMENT);
		m_ButtonVLeft.setAlignmentX(CENTER_ALIGNMENT);
		m_ButtonVRight.setAlignmentX(CENTER_ALIGNMENT);

		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.setAlignmentY(TOP_ALIGNMENT);

		JLabel dirlab = new JLabel(ResImg3D.L_CEPH_DIRECTION);
		dirlab.setAlignmentX(CENTER_ALIGNMENT);
		
		buttons.add(dirlab);
		buttons.add(Box.createVerticalStrut(4));
		buttons.add(m_ButtonVFront);
		buttons.add(m_ButtonVBack);
		buttons.add(m_ButtonVLeft);
		buttons.add(m_ButtonVRight);

		// The button group keeps exactly one view toggle selected.
		ButtonGroup bg = new ButtonGroup();
		bg.add(m_ButtonVFront);
		bg.add(m_ButtonVBack);
		bg.add(m_ButtonVLeft);
		bg.add(m_ButtonVRight);

		m_ButtonVRight.setSelected(true);

		gui.add(Box.createHorizontalStrut(4));
		gui.add(buttons);
		
		//Crop panel

		JPanel croppanel=new JPanel();
		croppanel.setLayout(new BoxLayout(croppanel, BoxLayout.Y_AXIS));
		
		JPanel croppanel1=new JPanel();
		croppanel1.setLayout(new BoxLayout(croppanel1, BoxLayout.X_AXIS));

		JLabel croplabel=new JLabel(" "+ResImg3D.L_CEPH_SET_CROP);
		croplabel.setAlignmentX(CENTER_ALIGNMENT);
		croppanel.add(croplabel);
		
		croppanel1.setAlignmentX(CENTER_ALIGNMENT);
		
		// Both crop sliders run from 0 to the volume depth: slider 1 trims from the top (upper z =
		// sizeZ − value) and slider 2 raises the lower z bound.
		final JSlider m_Crop1Slider = new JSlider(JSlider.VERTICAL,0,voxelCube.getSizeZ(),0);

		final JSlider m_Crop2Slider = new JSlider(JSlider.VERTICAL,0,voxelCube.getSizeZ(),0);

		final JLabel m_Crop1Label = new JLabel("9999");
		m_Crop1Label.setFont(AbstractUI.m_SmallFont);
		// Each listener recomputes the full crop box from both sliders, so their order does not
		// matter. With sizeZ 300, crop1 = 50 and crop2 = 20 the box is z 20 to 250, with x and y
		// uncropped.
		ChangeListener m_Crop1SliderChangeListener=new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int cropd1 = m_Crop1Slider.getValue();
				int cropd2 = m_Crop2Slider.getValue();
				m_Crop1Label.setText(Integer.toString(cropd1));
				m_RayTracingPanel.setCrop(0,voxelCube.getSizeX(),0,voxelCube.getSizeY(),cropd2,voxelCube.getSizeZ()-cropd1);
				m_RayTracingPanel.m_NeedToTrace = true;
				m_RayTracingPanel.repaint();
			}
		};

		m_Crop1Slider.addChangeListener(m_Crop1SliderChangeListener);

		JPanel wpanel1= AbstractUI.createSliderPanel("d_threshold_up.png", m_Crop1Slider, m_Crop1Label, false, 80, 80);
		wpanel1.setOpaque(false);
		m_Crop1Label.setPreferredSize(new Dimension(m_Crop1Label.getMinimumSize()));
		m_Crop1Label.setMaximumSize(new Dimension(m_Crop1Label.getMinimumSize()));
		croppanel1.add(wpanel1);

		JLabel m_Crop2Label = new JLabel("9999");
		m_Crop2Label.setFont(AbstractUI.m_SmallFont);
		ChangeListener m_Crop2SliderChangeListener=new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int cropd1 = m_Crop1Slider.getValue();
				int cropd2 = m_Crop2Slider.getValue();
				m_Crop2Label.setText(Integer.toString(cropd2));
				m_RayTracingPanel.setCrop(0,voxelCube.getSizeX(),0,voxelCube.getSizeY(),cropd2,voxelCube.getSizeZ()-cropd1);
				m_RayTracingPanel.m_NeedToTrace = true;
				m_RayTracingPanel.repaint();
			}
		};

		m_Crop2Slider.addChangeListener(m_Crop2SliderChangeListener);

		JPanel wpanel2= AbstractUI.createSliderPanel("d_threshold_down.png", m_Crop2Slider, m_Crop2Label, false, 80, 80);

		wpanel2.setOpaque(false);
		m_Crop2Label.setPreferredSize(new Dimension(m_Crop2Label.getMinimumSize()));
		m_Crop2Label.setMaximumSize(new Dimension(m_Crop2Label.getMinimumSize()));
		
		// The labels were created as "9999" so their fixed sizes fit four digits; the real
		// starting value is shown only after sizing.
		m_Crop1Label.setText("0");
		m_Crop2Label.setText("0");

		croppanel1.add(wpanel2);

		croppanel.add(croppanel1);
		
		croppanel.setAlignmentX(CENTER_ALIGNMENT);
		buttons.add(Box.createVerticalStrut(16));
		buttons.add(croppanel);
		
		//Threshold panel

		JPanel threspanel=new JPanel();
		threspanel.setLayout(new BoxLayout(threspanel, BoxLayout.Y_AXIS));
		threspanel.setAlignmentX(CENTER_ALIGNMENT);

		// Threshold range 1–4095 covers the 12-bit lookup range; moving it retraces the volume
		// with the new surface threshold.
		JSlider m_Threshold1Slider = new JSlider(JSlider.VERTICAL,1,4095,1500);
		
		JLabel m_Threshold1Label = new JLabel("1500");
		ChangeListener m_Threshold1SliderChangeListener=new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int thress = m_Threshold1Slider.getValue();
				m_Threshold1Label.setText(Integer.toString(thress));
				m_RayTracingPanel.m_Threshold=thress;
				m_RayTracingPanel.m_NeedToTrace = true;
				m_RayTracingPanel.repaint();
			}
		};

		m_Threshold1Slider.addChangeListener(m_Threshold1SliderChangeListener);

		JPanel wpanel= AbstractUI.createSliderPanel("d_threshold_up.png", m_Threshold1Slider, m_Threshold1Label, false, 80, 80);
		wpanel.setOpaque(false);
		m_Threshold1Label.setPreferredSize(new Dimension(m_Threshold1Label.getMinimumSize()));
		m_Threshold1Label.setMaximumSize(new Dimension(m_Threshold1Label.getMinimumSize()));
		m_Threshold1Label.setFont(AbstractUI.m_SmallFont);
		
		JLabel th2=new JLabel(" Threshold");
		th2.setAlignmentX(CENTER_ALIGNMENT);
		wpanel.setAlignmentX(CENTER_ALIGNMENT);
		
		threspanel.add(th2);
		threspanel.add(wpanel);

		buttons.add(Box.createVerticalStrut(16));
		buttons.add(threspanel);
		buttons.add(Box.createVerticalGlue());

		JPanel opts=new JPanel();
		opts.setLayout(new BoxLayout(opts, BoxLayout.X_AXIS));

		// The render column is fixed at 450×450 with the orientation and crop controls beside it.
		Dimension d = new Dimension(450, 450);
		rend.setMaximumSize(d);
		rend.setPreferredSize(d);
		rend.setSize(d);

		rend.add(opts, BorderLayout.SOUTH);

		JPanel ogui=new JPanel();
		
		ogui.setLayout(new BoxLayout(ogui,BoxLayout.Y_AXIS));
		
		ogui.add(Box.createVerticalStrut(8));
		
		JPanel browse=new JPanel();
		browse.setLayout(new BoxLayout(browse,BoxLayout.X_AXIS));
		
		// Enter in this field starts loading the named file; Browse reuses this by invoking the
		// field's first action listener.
		JTextField name=new JTextField("STL Filename",30);
		
		name.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){

				// The monitor pops up immediately and is handed to the mesh loader to report
				// progress.
				final ProgressMonitor m_ProgressMonitor = new ProgressMonitor(STLImportDialog.this,
						"Loading STL", "Please Wait...", 0, 100);
				
				m_ProgressMonitor.setMillisToPopup(0);
				m_ProgressMonitor.setMillisToDecideToPopup(0);
				m_ProgressMonitor.setProgress(1);
				
				m_STLImportName=new String(name.getText());
				// Finds the last slash or backslash scanning from the end, so "C:\scans\jaw.stl"
				// displays as "jaw.stl"; the full path stays in m_STLImportName.
				int pos=0;
				for (int i=m_STLImportName.length()-1;i>1;i--) {
					if ((m_STLImportName.charAt(i)=='\\') || (m_STLImportName.charAt(i)=='/')) {
						pos=i;
						break;
					}
				}

				name.setText(m_STLImportName.substring(pos+1,m_STLImportName.length()));				
				
				// Loading runs off the Swing thread; model.updateImplant receives a library entry
				// carrying the file path and default color and reads the mesh.
				Thread loader=new Thread(new Runnable() {
					public void run(){
						ImplantLib il=new ImplantLib();
						il.setColor(DEFAULT_COLOR);
						il.setSourceFile(m_STLImportName);
						il.setImplantLength(500.0);
						CImplantLib cl=new CImplantLib(il);
						model.updateImplant(cl, m_ProgressMonitor);


						//check imported models against existing models

						System.out.println("model.updateImplant called:stlcount:"+m_STLCount);

						// When earlier imports exist, the user may reuse a stored registration
						// instead of picking landmarks again.
						if (m_STLCount > 0) {
							String[] ops=new String[2];
							ops[0]="Use Existing Match";
							ops[1]="Do New Match";
							int i=JOptionPane.showOptionDialog(STLImportDialog.this,"Choose Use Existing Match to Import this STL using a previous Match.",
									"Existing Match Found",JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null,ops,ops[0]);
							System.out.println("SELECTION:"+i);
							// Only "Use Existing Match" (0) leaves the normal flow; "Do New Match"
							// or closing the prompt keeps the dialog open for manual picking.
							if (i==0){

								// Polls every 200 ms up to 1000 times, about 200 s, for the mesh
								// object; if it never appears the thread logs and ends, leaving
								// the dialog open.
								if (m_ModelRenderer.m_STLObject == null){
									int ii=0;
									for (;ii<1000;ii++) {
										try {
											Thread.sleep(200);
										} catch (InterruptedException ex1) {
										}
										if (m_ModelRenderer.m_STLObject!=null)
											break;
									}

									if (ii ==1000){
										System.out.println("STLImportDialog:onUseExisting:error loading stl...");
										return;
									}
								}
								try {		    
									byte[] stlbytes=FileTools.readAsBytes(m_STLImportName);
									// Reuses the most recently filled slot (m_STLCount − 1) and
									// writes the result into the next free slot m_STLCount.
									int matchIndex=m_STLCount-1;
									onUseExisting(m_Module.m_ImagingProxy,m_Module.getCUser().getPersonID(),m_ModelRenderer.m_STLObject,stlbytes,m_STLCount,matchIndex,m_STLImportName,m_RenderingPanel.getCubeRenderer(), m_PlanController, m_Module.m_VoxelCube);
								} catch (IOException ex) {
								};  

								// After reuse the dialog is closed through onCancel, which also
								// restores the render settings and releases resources.
								onCancel();
							}
						}
					}
				});


				loader.start();
			}
		});

		int h=name.getPreferredSize().height;
		
		name.setMinimumSize(new Dimension(350,h));
		name.setPreferredSize(new Dimension(350,h));
		name.setMaximumSize(new Dimension(350,h));
		name.setSize(new Dimension(350,h));
		
		JButton bro=new JButton("Browse...");
		bro.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				
			    // The chooser accepts plain .stl files and .3oxz packages; only the first selected
			    // file is used.
			    RxFileFilter ff=new RxFileFilter(new String[]{"stl","3oxz"});
			    File[] files =
			    	UITools.openFileChooser(m_Module
			    			.getAppFrame(), ff, null, "Import STL", "Open",
			    			false,
			    			true, false, false, true);
			    if ((files != null) && (files.length > 0)) {
			    	String names=files[0].getAbsolutePath();
			    	Object sel=null;
			    	LinkedList<String> stl_fnames=new LinkedList<String>(); 
			    	LinkedList<String> stl_names=new LinkedList<String>(); 
			    	
			    	//check if we must handle
					//three shape zip container file
			    	ZipFile zipFile=null;
					FileHeader fileHeader=null;
					List fileHeaderList=null;
					int list_sel=0;
				
					// A previous extraction is deleted and waited for before a new folder name is
					// made, so two imports never share one temp folder.
					if (m_TempZipDir != null)
						deleteTempFiles(true);
					m_TempZipDir=null;
					// Packages are opened as zip files; the folder name is appended directly to
					// the java.io.tmpdir property value.
					if (names.toLowerCase().endsWith("3oxz")) {
						m_TempZipDir=Long.toString(System.nanoTime());
						try {
							zipFile = new ZipFile(names);
							names = null;
							
							if (zipFile.isEncrypted()) {
								zipFile.setPassword("<package-password>");
							}
							fileHeaderList = zipFile.getFileHeaders();
							
							// Collects every .stl entry together with its future extraction path;
							// entries whose canonical path would fall outside the extraction
							// folder (for example "../x.stl") are skipped.
							for (int i = 0; i < fileHeaderList.size(); i++) {
								fileHeader = (FileHeader) fileHeaderList.get(i);
								if (fileHeader.getFileName().toLowerCase().endsWith(".stl")) {
									String temp_name= System.getProperty("java.io.tmpdir")+m_TempZipDir+FileTools.getFileSeparator()+fileHeader.getFileName(); 
									if (!isWithinFolder(new File(System.getProperty("java.io.tmpdir")+m_TempZipDir), temp_name)) {
										System.out.println("STLImportDialog:skipping package entry outside extraction folder:"+fileHeader.getFileName());
										continue;
									}
									stl_fnames.add(temp_name);
									stl_names.add(fileHeader.getFileName());
								}
							}
						}
						catch (ZipException e) {
							e.printStackTrace(System.out);
							JOptionPane.showMessageDialog(STLImportDialog.this,e.getMessage(),"Error Reading Package",JOptionPane.ERROR_MESSAGE);
							return ;
						}						
						
						// With several models the user picks one by name; cancelling aborts. The
						// chosen index is found by position in the name array, which has the same
						// order as stl_fnames.
						if (stl_names.size() > 1) {
							Object name_array[]=stl_names.toArray();
							sel=JOptionPane.showInputDialog(STLImportDialog.this,"Package contains multiple Scan Models.\nChoose one of the Scan Models to Import.","Import 3Shape Models from Package",JOptionPane.QUESTION_MESSAGE,null,name_array,name_array[0]);
							if (sel == null)
								return;
							//find index
							int c=0;
							for (Object name:name_array) {
								if (name.equals(sel))
									break;
								c++;
							}
							list_sel=c;
							names=stl_fnames.get(c);
						}
						else if (stl_names.size() > 0) {
							names=stl_fnames.getFirst();
						}
						else {
							JOptionPane.showMessageDialog(STLImportDialog.this,null,"No STL Files found in Package",JOptionPane.ERROR_MESSAGE);
							return ;
						}

						// Only the chosen entry is extracted: the loop stops at the header whose
						// name equals the selected one.
						if ((zipFile != null) && (names != null)) {
							//extract it to destination
							for (int i = 0; i < fileHeaderList.size(); i++) {
								fileHeader = (FileHeader) fileHeaderList.get(i);
								if (fileHeader.getFileName().equals(stl_names.get(list_sel)))
										break;
								}

							try {
								zipFile.extractFile(fileHeader,System.getProperty("java.io.tmpdir")+m_TempZipDir);
							} catch (ZipException ex) {
								ex.printStackTrace(System.out);
								JOptionPane.showMessageDialog(STLImportDialog.this,ex.getMessage(),"Error Extracting Model From Package",JOptionPane.ERROR_MESSAGE);
								return ;
							}
						}						
					}
			    	
					// The field gets the full path (the extracted temp file for packages) and the
					// load is started exactly as if Enter had been pressed.
					name.setText(names);
					name.getActionListeners()[0].actionPerformed(ae);
			    }
			}
		});
		
		h=bro.getPreferredSize().height;
		
		bro.setMinimumSize(new Dimension(100,h));
		bro.setPreferredSize(new Dimension(100,h));
		bro.setMaximumSize(new Dimension(100,h));
		bro.setSize(new Dimension(100,h));
		
		browse.add(name);
		browse.add(bro);
		
		m_STLNameTF=name;

		// Read-only step prompt, starting with the first hint.
		JTextField hint=new JTextField(m_StepHints[0]);
		m_HintField=hint;
		hint.setEditable(false);
		h=hint.getPreferredSize().height;
		hint.setMinimumSize(new Dimension(420,h));
		hint.setPreferredSize(new Dimension(420,h));
		hint.setMaximumSize(new Dimension(420,h));
		hint.setSize(new Dimension(420,h));
		browse.add(Box.createHorizontalStrut(16));
		browse.add(hint);

		JButton backarrow=new JButton("\u2190");
		backarrow.setFont(backarrow.getFont().deriveFont(Font.BOLD, 18.0f));
		backarrow.setMinimumSize(new Dimension(30,h));
		backarrow.setPreferredSize(new Dimension(30,h));
		backarrow.setMaximumSize(new Dimension(30,h));
		backarrow.setSize(new Dimension(30,h));
		backarrow.setToolTipText("Go Back One Step");
		// Undoes the last pick. An odd step means the last pick was on the mesh, so the mesh ball
		// is removed; an even step removes the volume ball and retraces. For example, at step 3
		// the mesh point 2 is removed and step 2 is shown again.
		backarrow.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				if (m_HintStep >0){
					if (m_HintStep % 2 == 1)
						m_ModelRenderer.revertBall();
					else {
						m_RayTracingPanel.revertBall();
						m_RayTracingPanel.m_NeedToTrace=true;
						m_RayTracingPanel.repaint();
					}
					
					m_HintStep--;
					setStep(m_HintStep);
				}
			}
		});

		browse.add(backarrow);
		// Pads the top row by the width of the controls column so the row lines up with the views
		// below.
		browse.add(Box.createHorizontalStrut(buttons.getPreferredSize().width));
		
		ogui.add(browse);
		
		ogui.add(Box.createVerticalStrut(4));
		
		ogui.add(gui);

		add(ogui);

		setHelpText("Open a STL file for import.  Choose three corresponding points (by right clicking) from the STL and the rendered volume data.");
		
        // OK is relabelled Done and stays disabled until nextStep reaches step 6.
        JPanel p = addOkCancelPanel();
        m_ButtonOK.setText(RxText.L_DONE);
        m_ButtonOK.setEnabled(false);

	   p.getComponentCount();
	   
	   // The check boxes are inserted at indexes 0 to 3 so they come before the existing OK and
	   // Cancel buttons.
	   m_AllowScaling =new JCheckBox("Allow Scaling");
	   m_AllowScaling.setOpaque(false);
	   p.add(m_AllowScaling,0);

	   p.add(Box.createHorizontalStrut(8),1);
	   
	   m_FineTune =new JCheckBox("Fine Tune Match");
	   m_FineTune.setOpaque(false);
	   // Fine tuning is on by default; onOK creates its progress monitor and runs the gradient
	   // search only when this box is selected.
	   m_FineTune.setSelected(true);

	   p.add(m_FineTune,2);
	   
	   p.add(Box.createHorizontalStrut(16),3);
	   
	   //need to wait for rendering panel initialisation to finish
	   SwingUtilities.invokeLater(new Runnable() {
	       // Deferred to the event queue so perspective mode is set only after the panel has been
	       // set up.
	       public void run() {
	   		   m_RayTracingPanel.showPerspective(true);
	   		   m_RayTracingPanel.m_NeedToTrace = true;
	   		   m_RayTracingPanel.repaint();
	       }
	   });
	   
        pack();
	}
	
	/**
	 * Resolves both paths canonically and compares with a trailing separator, so for base /tmp/123
	 * a path /tmp/1234/x is rejected; any resolution error counts as outside.
	 */
	private static boolean isWithinFolder(File folder, String path) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Deletes the extracted mesh file and then its folder on a helper thread, which first waits
	 * for the matching thread, because onOK reads the mesh file bytes before it stores them.
	 */
	private void deleteTempFiles(boolean wait){
		if (m_TempZipDir != null) {
			Thread cleanup=new Thread(new Runnable(){
				public void run(){
					if (m_STLMatch != null){
						try {
							m_STLMatch.join();
						} catch (InterruptedException ex1) { };
					}
					try {

						File f=new File(m_STLImportName); 
						f.delete();
						f= new File(System.getProperty("java.io.tmpdir")+m_TempZipDir);
						if (f.exists())
							System.out.println("STLImportDialog:clear:deleting temp zip:"+f.getAbsolutePath());
						f.delete();
					}
					catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				}
			});
			cleanup.start();
			// wait = true blocks the caller until deletion finishes; clear passes false.
			if (wait)  {
				try {
					cleanup.join();
				} catch (InterruptedException ex) { };					
			}						
		}
		else
			System.out.println("STLImportDialog:clear:no temp zip to delete");
	}
	/**
	 * Releases everything the dialog holds: starts temp-file deletion, stops live render workers,
	 * detaches the panel's listeners and buffers, and nulls the views, tables, image and module.
	 * Nothing that uses those fields may run afterwards.
	 */
	public void clear(){
		deleteTempFiles(false);

		try {
			int ts=m_RayTracingPanel.workerThreads.length;   	
			for (int i=0;i<ts;i++) {
				Thread t = m_RayTracingPanel.workerThreads[i];   	
				if (t.isAlive()){
					System.out.println("STLImportDialog:clear:stopping worker threads");
					// Live workers are stopped forcibly so no tracing runs after the panel's
					// buffers are cleared.
					t.stop();
				}
				m_RayTracingPanel.workerThreads[i]=null; 
				m_RayTracingPanel.workers[i]=null;
			}   	   	  
		}
		catch (Exception e) { };

		m_RayTracingPanel.removeMouseListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeMouseMotionListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeMouseWheelListener(m_RayTracingPanel.m_PanelMouseListener);
		m_RayTracingPanel.removeKeyListener(m_RayTracingPanel.m_PanelKeyListener);
		
		m_RayTracingPanel.m_PanelMouseListener=null;
		m_RayTracingPanel.m_PanelKeyListener=null;
		m_RayTracingPanel.clearBuffers();
		m_RayTracingPanel=null;		
		m_LookupTable=null;
		m_LogLookupTable=null;
		m_CImage=null;
		m_Module=null;
		
		m_ModelRenderer.destroy();
		m_ModelRenderer=null;
	}

	/**
	 * Builds lut only at the values listed in templut, read in order, and copies the previous
	 * entry into any gap between consecutive listed values; templut must therefore be ascending
	 * within 0..nMaxGray.
	 */
	protected static void calcLutLut16(short[] templut, short[] lut, int nMaxGray, boolean bStretch, int nMinVal, int nMaxVal,
			double dGammaFactor) {
		int n = 0;

		// Clamps the window so nMinVal < nMaxVal ≤ nMaxGray; a gamma near zero becomes 1, and the
		// exponent used is 1/gamma.
		if (nMaxVal > nMaxGray) nMaxVal = nMaxGray;
		if (nMinVal >= nMaxVal) nMinVal = nMaxVal - 1;

		if (dGammaFactor < 0.0001) dGammaFactor = 1.0;
		dGammaFactor = 1.0 / dGammaFactor;

		double dTempMax =  (nMaxVal - nMinVal);
		double dMin = nMinVal;
		double dMax = dTempMax;
		
		if (bStretch) {
			// stretch to...
			dMin = 0; // ...minimum = 0
			// and to ...
			dMax = nMaxGray; // ... maximum = 255 or larger for 16 bit images
		} // else don't stretch min and max


		// The coefficient makes n = nMaxVal land exactly on dMax. For example, min 418, max 2322,
		// gamma 0.5 and stretch give exponent 2, and n = 1370 maps to (952/1904)²·4095 + 0.5,
		// which is 1024.
		double dCoeff = dMax / Math.pow(dTempMax, dGammaFactor);
		
		int lastpos=0;
		for (int cn = 0; cn <= nMaxGray; cn++) {
			n=templut[cn];

			if (n-lastpos > 1){
				for (int i=lastpos+1;i<n;i++)
					lut[i]=lut[lastpos];
			}
			lastpos=n;

			// Values below the window map to 0, values above map to nMaxGray, and the rest follow
			// the gamma curve with rounding and clamping.
			if (n < nMinVal) {
				lut[n] = 0;
			} else if (n > nMaxVal) {
				lut[n] = (short) nMaxGray;
			} else {
				double val = (double) (n - nMinVal);
				val = Math.pow(val, dGammaFactor) * dCoeff + 0.5; // 0.5 for rounding
				val += dMin;
				if (val < 0.0) val = 0.0;
				else if (val > nMaxGray) val = nMaxGray;
				lut[n] = (short) (int) val;
			}
		}
	}


	/**
	 * Maps a view code to a pan angle (0 → 0°, 1 → 90°, 2 → 180°, 3 → −90°, anything else → 0°)
	 * and resets tilt to 0; code 2 gives a pan of π radians.
	 */
	public void changeView(int pos) {
		double r = 0;
		double t = 0;

		switch (pos) {
		case 1:
			r = 90;
			break;
		case 2:
			r = 180;
			break;
		case 3:
			r = -90;
			break;
		default:
			r = 0;
			break;
		}

		double pan = (Math.PI * r) / 180.0;
		double tilt = (Math.PI * t) / 180.0;

		// The panel is null after clear(), so a late view change does nothing.
		if (m_RayTracingPanel != null) {
			m_RayTracingPanel.setPan(pan);
			m_RayTracingPanel.setTilt(0);

			m_RayTracingPanel.m_NeedToTrace = true;
			m_RayTracingPanel.repaint();
		}
	}


	/**
	 * Swaps only the color mapping, so the panel redraws its surface instead of retracing.
	 */
	public void setLookupTable(short[] lookupTable) {
		m_RayTracingPanel.m_LUT = lookupTable;
		m_RayTracingPanel.m_NeedToTrace = false;
		m_RayTracingPanel.m_NeedToDrawSurface = true;
		m_RayTracingPanel.repaint();
	}

	/**
	 * Three revertBall calls remove up to three volume landmarks before the shared render settings
	 * are restored and resources released; super.onCancel closes the dialog.
	 */
	@Override
	public void onCancel() {

        m_RayTracingPanel.revertBall();
        m_RayTracingPanel.revertBall();
        m_RayTracingPanel.revertBall();

        RayTracingPanel.m_Divisor=m_OldDivisor;
		RayTracingPanel.m_RendQual=m_OldRendQual;
		RayTracingPanel.m_VoxelTraceCount=m_OldVoxelTraceCount;
		clear();
		super.onCancel();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Matching thread started by onOK; deleteTempFiles joins it so the mesh file is not deleted
	 * while it is still being read.
	 */
	Thread m_STLMatch;
	/**
	 * Progress state shared with the search threads: prog is advanced by progstep once per
	 * finished z slice of each grid.
	 */
	ProgressMonitor pm;
	double prog;
	double progstep;
	
	/**
	 * All matching runs on m_STLMatch so the dialog stays responsive; on success it stores the
	 * mesh and closes the dialog, while on Retry or missing points it leaves the dialog open.
	 */
	@Override
	protected void onOK() {

		pm = m_FineTune.isSelected()?new ProgressMonitor(this,
				"Fine Tuning Match", "Please Wait...", 0, 100):null;
		
		if (m_FineTune.isSelected()) {
			System.out.println("STLImportDialog:onOK:fine tuning match...                                  ");

			pm.setMillisToDecideToPopup(0);
			pm.setMillisToPopup(0);
			pm.setProgress(1);
		}
		
		m_STLMatch=new Thread(new Runnable() {
			public void run() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		LinkedList<int[]> coord_list=m_RayTracingPanel.m_BallBackupsCoords;
		LinkedList<double[]> coord_list2=m_ModelRenderer.m_BallBackupsCoords;

		// Needs exactly three landmarks on each side; otherwise it only logs and the dialog stays
		// open.
		if ((coord_list.size() == 3) && (coord_list2.size() == 3)) {

			// Volume picks are voxel indices stored as [z, y, x] and are scaled to mm; mesh picks
			// are already in mm and stored as [y, z, x], so both triads end up in one axis
			// convention.
			double pixelsize=m_Module.m_VoxelCube.getPixelSizeMM();
			int zdim=m_Module.m_VoxelCube.getSizeZ()-1;
			
			//left side volume
			Point3d p1l=new Point3d();
			p1l.z=coord_list.get(0)[0]*pixelsize;
			p1l.y=coord_list.get(0)[1]*pixelsize;
			p1l.x=coord_list.get(0)[2]*pixelsize;

			Point3d p2l=new Point3d();
			p2l.z=coord_list.get(1)[0]*pixelsize;
			p2l.y=coord_list.get(1)[1]*pixelsize;
			p2l.x=coord_list.get(1)[2]*pixelsize;

			Point3d p3l=new Point3d();
			p3l.z=coord_list.get(2)[0]*pixelsize;
			p3l.y=coord_list.get(2)[1]*pixelsize;
			p3l.x=coord_list.get(2)[2]*pixelsize;
			
			//right side STL
			Point3d p1r=new Point3d();
			p1r.z=coord_list2.get(0)[1];
			p1r.y=coord_list2.get(0)[0];
			p1r.x=coord_list2.get(0)[2];

			Point3d p2r=new Point3d();
			p2r.z=coord_list2.get(1)[1];
			p2r.y=coord_list2.get(1)[0];
			p2r.x=coord_list2.get(1)[2];

			Point3d p3r=new Point3d();
			p3r.z=coord_list2.get(2)[1];
			p3r.y=coord_list2.get(2)[0];
			p3r.x=coord_list2.get(2)[2];
			
			// Builds an orthonormal frame from each triad: x along p1→p2, y as the part of p1→p3
			// orthogonal to x (Gram–Schmidt), z = x × y. Collinear picks leave no y direction to
			// normalize.
			Vector3d xr=new Vector3d();
			xr.sub(p2r,p1r);
			xr.normalize();
			
			Vector3d yr=new Vector3d();
			yr.sub(p3r,p1r);

			double dotr=yr.dot(xr);
			Vector3d yrs=new Vector3d();
			yrs.sub(p3r,p1r);
			// yr is first set to the projection dotr·xr and then replaced by (p3 − p1) minus that
			// projection.
			yr.scale(dotr, xr);
			yr.sub(yrs, yr);
			yr.normalize();
			
			Vector3d zr=new Vector3d();
			zr.cross(xr, yr);
			
			Matrix3d Rr=new Matrix3d();
			Rr.setColumn(0, xr);
			Rr.setColumn(1, yr);
			Rr.setColumn(2, zr);
								
			Vector3d xl=new Vector3d();
			xl.sub(p2l,p1l);
			xl.normalize();
			
			Vector3d yl=new Vector3d();
			yl.sub(p3l,p1l);

			double dotl=yl.dot(xl);
			Vector3d yls=new Vector3d();
			yls.sub(p3l,p1l);
			yl.scale(dotl, xl);
			yl.sub(yls, yl);
			yl.normalize();
			
			Vector3d zl=new Vector3d();
			zl.cross(xl, yl);
			
			Matrix3d Rl=new Matrix3d();
			Rl.setColumn(0, xl);
			Rl.setColumn(1, yl);
			Rl.setColumn(2, zl);

			Matrix3d RrT=new Matrix3d(Rr);
			RrT.transpose();

			// Rl·Rrᵀ takes mesh directions into frame coordinates and back out in volume space;
			// the translation is chosen so p1r lands exactly on p1l.
			Matrix3d rotRtoL=new Matrix3d();
			rotRtoL.mul(Rl, RrT);
			
			Vector3d transRtoL=new Vector3d();
			Point3d p1r_trans =new Point3d(p1r);
			rotRtoL.transform(p1r_trans);

			transRtoL.sub(p1l, p1r_trans);
			
			// The translation computed from point 2 is only logged; the transform uses the point-1
			// translation.
			Vector3d transRtoL2=new Vector3d();
			Point3d p2r_trans =new Point3d(p2r);
			rotRtoL.transform(p2r_trans);

			transRtoL2.sub(p2l, p2r_trans);

			System.out.println("Matrix Rl:");
			System.out.println(Rl);			
			System.out.println("Matrix Rr:");
			System.out.println(Rr);			
			System.out.println("Matrix rot:");
			System.out.println(rotRtoL);			
			System.out.println("Translation:");
			System.out.println(transRtoL);						

			System.out.println("Translation:");
			System.out.println(transRtoL2);						

			
			//tests
			Point3d test =new Point3d(p1r);
			rotRtoL.transform(test);

			test.add(transRtoL);

			System.out.println("p1r:"+p1r+":p1l:"+p1l+":Tp1r:"+test);
			double dist = p1l.distance(test);

			Point3d test2 =new Point3d(p2r);
			rotRtoL.transform(test2);

			test2.add(transRtoL);

			System.out.println("p2r:"+p2r+":p2l:"+p2l+":Tp2r:"+test2);
			dist += p2l.distance(test2);

			Point3d test3 =new Point3d(p3r);
			rotRtoL.transform(test3);

			test3.add(transRtoL);

			System.out.println("p3r:"+p3r+":p3l:"+p3l+":Tp3r:"+test3);
			dist += p3l.distance(test3);

			System.out.println("DISTANCE:"+dist);
			
			if (dist > 10){
				String[] ops=new String[2];
				ops[0]="Use Current Points Anyway";
				ops[1]="Retry";
				int i=JOptionPane.showOptionDialog(STLImportDialog.this,"The current set of points do not seem to correspond with the same anatomy.\nAutomatic Fine Tuning of matching will probably not give good results.\nPlease choose a new set of landmark points and retry.",
						"Invalid Landmark Points",JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null,ops,ops[0]);
				System.out.println("SELECTION:"+i);
				// Retry ends the thread and leaves the dialog and the picked points as they are;
				// "Use Current Points Anyway" or closing the prompt continues.
				if (i==1) {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					if (pm != null)
						pm.close();
					return;
				}
					
			}
			
 
			// Smallest distance from any vertex to mesh landmark 1, computed before the vertices
			// are transformed and only logged.
			Vector3d v=new Vector3d();
			double mind=99999.0;
			for (Point3d p:m_ModelRenderer.m_STLObject.getVertices()) {
				v.sub(p,p1r);
				double l=v.length();
				if (l < mind)
					mind=l;
			}
			System.out.println("MIND:"+mind);

			double ratio=1.0;

			// With scaling allowed, the factor is the mean of two volume/mesh length ratios. For
			// example, 20/19 ≈ 1.0526 and 30/30 = 1 give 1.0263. It is applied after rotation and
			// translation, so it scales about the volume origin.
			if (m_AllowScaling.isSelected()) {
				//check ratio
				Vector3d lenl1=new Vector3d();
				lenl1.sub(p1l,p2l);

				Vector3d lenl2=new Vector3d();
				lenl2.sub(p1l,p3l);

				Vector3d lenr1=new Vector3d();
				lenr1.sub(p1r,p2r);

				Vector3d lenr2=new Vector3d();
				lenr2.sub(p1r,p3r);

				double ratio1=lenl1.length()/lenr1.length();
				double ratio2=lenl2.length()/lenr2.length();
				System.out.println("len1:"+lenl1.length()+":len2:"+lenl2.length()+":len3:"+lenr1.length()+":len4:"+lenr2.length()+":ratio1:"+ratio1+":ratio2:"+ratio2);
				ratio=(ratio1+ratio2)/2.0;
			}
			
			// Bounding box of the transformed, scaled vertices, before any fine tuning or z flip;
			// insertSTL uses it to size the model.
			double minz=99999.0;
			double maxz=-99999.0;
			double miny=99999.0;
			double maxy=-99999.0;
			double minx=99999.0;
			double maxx=-99999.0;
			
			System.out.println("STLImportDialog:allocating point cloud");
			// Points per landmark cloud is ceil(vertices/3) capped at 5000: 9000 vertices give
			// 3000 points and 30000 give 5000.
			int cloudc=Math.min(5000,(m_ModelRenderer.m_STLObject.getVertices().length+2)/3);
			Point4d[][] pcloud=new Point4d[3][cloudc];
			for (int j=0;j<3;j++){
				for (int i=0;i<cloudc;i++) {
					pcloud[j][i]=new Point4d();
					//w=distance!
					pcloud[j][i].w=999999;
				}
			}
			
			// Mesh landmarks put back into raw vertex axis order, so they can be compared with
			// untransformed vertices; vertex y and z are swapped when transformed, just as the
			// picks were.
			Point3d[] refs=new Point3d[3];
			refs[0]=new Point3d(p1r.x,p1r.z,p1r.y);
			refs[1]=new Point3d(p2r.x,p2r.z,p2r.y);
			refs[2]=new Point3d(p3r.x,p3r.z,p3r.y);
			
			int pindex=0;

			System.out.println("STLImportDialog:find closest points");

	          // Per-vertex record of its index and its squared distance (truncated to int) to each
	          // of the three mesh landmarks, used for sorting by proximity.
	          class obo {
	                  int index;
	                  int[] distances=new int[3];
	          };

			obo[] obos=new obo[m_ModelRenderer.m_STLObject.getVertices().length];
				    
			// Each distance record must be taken before the same vertex is overwritten below. The
			// vertex is then moved in place into volume mm: y and z swapped, rotated, translated,
			// optionally scaled. This mutates the shared mesh object that is later drawn and
			// stored.
			for (Point3d p:m_ModelRenderer.m_STLObject.getVertices()) {
				if (m_FineTune.isSelected()) {
					obos[pindex] =new obo();
					obos[pindex].index=pindex;
					for (int j=0;j<3;j++){
						Vector3d tv=new Vector3d(); 
						tv.sub(p,refs[j]);
						double l=tv.lengthSquared();
						
						obos[pindex].distances[j]=(int)l;
					}					
				}
				pindex++;
				
				Point3d np=new Point3d(p);
				double t=np.y;
				np.y=np.z;
				np.z=t;
				rotRtoL.transform(np);
				np.add(transRtoL);

				//save transposed vertices
				p.x=np.x;
				p.y=np.y;
				p.z=np.z;

				if (ratio != 1.0){
					p.x=p.x*ratio;
					p.y=p.y*ratio;
					p.z=p.z*ratio;
				}

				if (p.x < minx)	minx = p.x;
				if (p.x > maxx)	maxx = p.x;
				if (p.y < miny)	miny = p.y;
				if (p.y > maxy)	maxy = p.y;
				if (p.z < minz)	minz = p.z;
				if (p.z > maxz)	maxz = p.z;
			}

			System.out.println("STLImportDialog:transform closest points");

			if (m_FineTune.isSelected()) {

			for (int j=0;j<3;j++){
				//sort
				System.out.println("STLImportDialog:sorting points:"+j);

                int pojo=j;
                // Sorting by the landmark's squared distance puts the nearest vertices first; pojo
                // fixes the landmark for the comparator.
                Arrays.sort(obos, new  Comparator<Object>() {

                    public int compare(Object o1, Object o2) {
                        obo obo1=(obo)o1;
                        obo obo2=(obo)o2;

                        return obo1.distances[pojo]-obo2.distances[pojo];
                    }
                });
				for (int i=0;i<cloudc;i++) {
					// Every third nearest vertex is taken, so up to 5000 cloud points span up to
					// the 15000 nearest vertices of each landmark. The model must have at least
					// 3 * cloudc - 2 vertices.
					int index=obos[i*3].index;
					// Vertices are already in volume mm, so dividing by pixel size and rounding
					// gives voxel indices: 40.13 mm at 0.2 mm becomes 200.65 + 0.5, which
					// truncates to 201.
					pcloud[j][i].x=(int)(m_ModelRenderer.m_STLObject.getVertices()[index].x*(1.0/pixelsize)+0.5);
					pcloud[j][i].y=(int)(m_ModelRenderer.m_STLObject.getVertices()[index].y*(1.0/pixelsize)+0.5);
					pcloud[j][i].z=(int)(m_ModelRenderer.m_STLObject.getVertices()[index].z*(1.0/pixelsize)+0.5);
				}
			}

			System.out.println("STLImportDialog:remove duplicates");
			//remove duplicates from point-clouds
			boolean[] remove=new boolean[cloudc]; 
			// Voxel rounding can make cloud points coincide. For each cloud, later copies of a
			// kept point are marked and later entries are shifted down over them. All clouds are
			// then cut by the largest duplicate count so they share one length.
			int maxDuplicates=0;
			for (int j=0;j<3;j++){
				int duplicates=0;
				for (int i=0;i<cloudc;i++)
					remove[i]=false;
				
				int i=0;
				int k;
				for (i=0;i<cloudc;i++) {
					if (remove[i])
						continue;
					Point4d cp = pcloud[j][i];
					for (k=i+1;k < cloudc;k++) {
							if ((k == i) || 
									(pcloud[j][k].x != cp.x) || 
									(pcloud[j][k].y != cp.y) || 
									(pcloud[j][k].z != cp.z))
								continue;
							duplicates++;
							remove[k]=true;
					}
				}

				i=0;
				for (int l=0;i<cloudc;i++,l++) {
					if (remove[l]){
						//shift all lower up
						for (k=l;k<cloudc-1;k++) {
							pcloud[j][k].x = pcloud[j][k+1].x;
							pcloud[j][k].y = pcloud[j][k+1].y;
							pcloud[j][k].z = pcloud[j][k+1].z;
							remove[k]=remove[k+1];
						}
						l--;
					}
				}
				if (duplicates > maxDuplicates)
					maxDuplicates=duplicates;
				System.out.println("removed dubbes:"+duplicates);
			}
			
			cloudc-=maxDuplicates;
			}

			System.out.println("STLImportDialog:revert volume points");
			//re-init eventual backup balls
			m_RayTracingPanel.revertBall();
			m_RayTracingPanel.revertBall();
			m_RayTracingPanel.revertBall();
			
			double maxanglex=0;
			double maxangley=0;
			double maxanglez=0;
			double maxxoff=0;
			double maxyoff=0;
			double maxzoff=0;
			double dhxs=0;
			double dhys=0;
			double dhzs=0;
			boolean retry=false;
			if (m_FineTune.isSelected()) {
			System.out.println("STLImportDialog:onOK:fine tuning match...");

			pm.setNote("Allocating and calculating gradient volume...\nPoint Match Distance:"+(float)dist);
			
			final int xs=m_CImage.getRawImage().getWidth();
			final int ys=m_CImage.getRawImage().getHeight();
			final int zs=m_CImage.getRawImage().getNumFrames();
			
			// The centroid of all cloud points, in voxels, is the pivot for every trial rotation;
			// the min/max values are only logged.
			double sumx=0;
			double sumy=0;
			double sumz=0;
			double sumc=0;
			double pc_maxx=0;
			double pc_minx=99999.0;
			double pc_maxy=0;
			double pc_miny=99999.0;
			double pc_maxz=0;
			double pc_minz=99999.0;

			for (int j=0;j<3;j++){
				for (int i=0;i<cloudc;i++) {
					sumz+=pcloud[j][i].z;
					sumy+=pcloud[j][i].y;
					sumx+=pcloud[j][i].x;
					++sumc;

					if (pcloud[j][i].z > pc_maxz)
						pc_maxz=pcloud[j][i].z;

					if (pcloud[j][i].z < pc_minz)
						pc_minz=pcloud[j][i].z;

					if (pcloud[j][i].y > pc_maxy)
						pc_maxy=pcloud[j][i].y;

					if (pcloud[j][i].y < pc_miny)
						pc_miny=pcloud[j][i].y;

					if (pcloud[j][i].x > pc_maxx)
						pc_maxx=pcloud[j][i].x;

					if (pcloud[j][i].x < pc_minx)
						pc_minx=pcloud[j][i].x;
				}
			}
			sumx/=sumc;
			sumy/=sumc;
			sumz/=sumc;
			
			double hxs=sumx;
			double hys=sumy;
			double hzs=sumz;

			System.out.println("HXS:"+hxs+":HYS:"+hys+":HZS:"+hzs);
			System.out.println("PC_MINX:"+pc_minx+":PC_MAXX:"+pc_maxx+":PC_MINY:"+pc_miny+":PC_MAXY:"+pc_maxy+":PC_MINZ:"+pc_minz+":PC_MAXZ:"+pc_maxz);
			
			// The panel's m_Data array is reused as scratch space: its interior is overwritten
			// with the smoothed edge map computed below.
			short[][] aves=m_RayTracingPanel.m_Data;
			m_CImage.getRawImage().getData16();

			System.out.println("STLImportDialog:onOK:alloc1 done");
			// Binary edge volume: 1000 where the local gradient is strong, 0 elsewhere.
			final short[][] diff=new short[zs][xs*ys];
			System.out.println("STLImportDialog:onOK:alloc2 done");

			System.out.println("STLImportDialog:onOK:ave done");

			// Uses absolute central differences on each axis, with the voxel's own value at volume
			// borders. A voxel is an edge when (gx+gy+gz)²/10000 exceeds 50, meaning a sum of at
			// least 715; for example 300 + 300 + 120 = 720 gives 51.
			for (int z = 0; z < zs; z++) {
				for (int y = 0; y < ys; y++) {
				  int yxs=y*xs;
					for (int x = 0; x < xs; x++) {
					  int yxsx=yxs+x;
						int cv=aves[z][yxs+x];
						int v1=0;
						int v2=0;
						
						if (x > 0)
							v1=aves[z][yxsx-1];
						else
							v1=cv;
						
						if (x < xs-1)
							v2=aves[z][yxsx+1];
						else
							v2=cv;
						
						int gx=v1-v2;
						if (gx < 0) gx=-gx;
						v1=0;
						v2=0;
						if (y > 0) 
							v1=aves[z][yxsx-xs];
						else
							v1=cv;
						
						if (y < ys-1)
							v2=aves[z][yxsx+xs];
						else
							v2=cv;
						
						int gy=v1-v2;
						if (gy < 0) gy=-gy;
						v1=0;
						v2=0;
						if (z > 0)
							v1=aves[z-1][yxsx];
						else
							v1=cv;
						if (z < zs-1)
							v2=aves[z+1][yxsx];
						else
							v2=cv;

						int gz=v1-v2;
						if (gz < 0) gz=-gz;
						
						int dd=(gx+gy+gz)*(gx+gy+gz)/10000;
						if (dd > 50)
							diff[z][yxsx]=(short)1000;
						else
							diff[z][yxsx]=(short)0;
					}
				}
			}
			System.out.println("STLImportDialog:onOK:gradient done1");

			// Box-blurs the edge map over 3×3×3 into the scratch array, then copies it back into
			// diff, turning it into a soft field of 0 to 1000; 9 edge voxels among 27 give 333.
			for (int z = 1; z < zs -1; z++) {
				for (int y = 1; y < ys - 1; y++) {
					int yxs = y * xs;
					int yxspx = yxs+xs;
					int yxsmx = yxs-xs;
					for (int x = 1; x < xs-1; x++) {
					  int yxsx=yxs+x;
					  aves[z][yxsx]=(short)
						(
				   (
				    diff[z][yxsx]+
						diff[z][yxsx+1]+
						diff[z][yxspx+x]+
						diff[z][yxsx-1]+
						diff[z][yxsmx+x]+
						diff[z][yxsmx+x+1]+
						diff[z][yxspx+x-1]+
						diff[z][yxspx+x+1]+
						diff[z][yxsmx+x-1]+

						diff[z-1][yxsx]+
						diff[z-1][yxsx+1]+
						diff[z-1][yxspx+x]+
						diff[z-1][yxsx-1]+
						diff[z-1][yxsmx+x]+
						diff[z-1][yxsmx+x+1]+
						diff[z-1][yxspx+x-1]+
						diff[z-1][yxspx+x+1]+
						diff[z-1][yxsmx+x-1]+

						diff[z+1][yxsx]+
						diff[z+1][yxsx+1]+
						diff[z+1][yxspx+x]+
						diff[z+1][yxsx-1]+
						diff[z+1][yxsmx+x]+
						diff[z+1][yxsmx+x+1]+
						diff[z+1][yxspx+x-1]+
						diff[z+1][yxspx+x+1]+
						diff[z+1][yxsmx+x-1] 												
						)/27);
					}
				}
			}
			System.out.println("STLImportDialog:onOK:gradient done2");

			for (int z = 1; z < zs -1; z++) {
				for (int y = 1; y < ys - 1; y++) {
				  int yxs=y*xs;

					for (int x = 1; x < xs-1; x++) {
					  int yxsx=yxs+x;
					  diff[z][yxsx]=aves[z][yxsx];
					}
				}
			}

			// diff now holds the score field; the local reference to the scratch array is dropped.
			aves=null;
			System.out.println("STLImportDialog:onOK:gradient done3");

			pm.setProgress(10);
			pm.setNote("Finding closest match (1)...");

			//ROUGH MATCHING
			final int	divs=20;
			// Rough search: offsets −10 to +9 voxels in steps of 1 on each axis, and rotations
			// −4°, −2°, 0° and 2° about each axis. That is 20³·4³ = 512000 poses, each scored over
			// every cloud point.
			double	divsd=(double)divs;
			double range=20.0;
			double step=range/divsd;
			
			final int	adivs=4;
			double	adivsd=(double)adivs;
			double arange=8;
			double astep=arange/adivsd;
				
			int CPUcount=	java.lang.Runtime.getRuntime().availableProcessors();
			
			// One result slot per thread, written only by that thread and read after all joins.
			final double[] energies=new double[CPUcount];
			final double[][] posses=new double[CPUcount][6];
			double pp180=Math.PI/180.0;

			// 20 z slices at 2.5 each move progress from 10 to 60.
			prog=10;progstep=2.5;
			Thread[] threads=new Thread[CPUcount];
			for (int t=0;t<CPUcount;t++){
				final int fcloudc=cloudc;
				
				final int ft=t;
				
				// Z offsets are split across threads by slice index, and zoffstart equals −10 +
				// divstart·step. With 4 CPUs thread 1 gets slices 5–10 starting at −5; with more
				// CPUs than slices, only the last thread gets slices, all 20 of them.
				final double zoffstart = t == 0 ? -10.0
						: (-10.0 + (divs / CPUcount * t) * step);
				final int divstart = t == 0 ? 0 : (divs / CPUcount * t);
				final int divstop = t == CPUcount - 1 ? divs
						: (divs / CPUcount * (t + 1));

				final double rangestart=-10.0;
				final double arangestart=-4.0;

						System.out.println(t+":ZOFFSTART:"+zoffstart+":DIVSTART:"+divstart+":DIVSTOP:"+divstop);
						
						threads[t] = new Thread() {
							// A pose's score is the sum of diff at each shifted, rotated cloud
							// point, taken at the nearest voxel and skipped if outside the volume,
							// so higher means more points lying on edges. Each thread keeps its
							// best pose, and a score of 0 everywhere leaves it at zero offsets and
							// angles.
							public void run(){
								double maxv=0;
								
								double zoff=zoffstart;
								for (int i=divstart; i < divstop; i++) {
									
								  double yoff=rangestart;
								  for (int j=0;j < divs;j++) {
										double xoff=rangestart;
										for (int k=0;k < divs;k++) {

											double anglez=arangestart;
											for (int ii=0;ii<adivs;ii++) {
												double radz=anglez*pp180; 
												double cz=Math.cos(radz);
												double sz=Math.sin(radz);
												
												double angley=arangestart;
												
												for (int jj=0;jj<adivs;jj++) {
													double rady=angley*pp180; 
													double cy=Math.cos(rady);
													double sy=Math.sin(rady);

													double anglex=arangestart;

													for (int kk=0;kk<adivs;kk++) {
														double radx=anglex*pp180; 
														double cx=Math.cos(radx);
														double sx=Math.sin(radx);
														
														double grads=0;
														for (int ll=0;ll<3;ll++){
															for (int m=0;m<fcloudc;m++) {
																double nox=pcloud[ll][m].x+xoff-hxs;
																double noy=pcloud[ll][m].y+yoff-hys;
																double noz=pcloud[ll][m].z+zoff-hzs;
																
																// Rotation order about the centroid is x, then y,
																// then z; onUseExisting and the final vertex update
																// repeat the same order.
																double nofftoy = noy * cx - noz * sx;
																double nofftoz = noy * sx + noz * cx;

																noy=nofftoy;
																noz=nofftoz;

																nofftoz = noz * cy - nox * sy;
																double nofftox = noz * sy + nox * cy;

																noz=nofftoz;
																nox=nofftox;

																nofftox = nox * cz - noy * sz;
																nofftoy = nox * sz + noy * cz;

																noy=nofftoy;
																nox=nofftox;

																nox+=hxs;
																noy+=hys;
																noz+=hzs;
																int offtozi=(int)(noz+0.5);
																if ((offtozi >= 0) && (offtozi < zs)){
																	int offtoyi=(int)(noy+0.5);
																	if ((offtoyi >= 0) && (offtoyi < ys)) {
																		int offtoxi=(int)(nox+0.5);
																		if ((offtoxi >= 0) && (offtoxi < xs)) {
																			grads += diff[offtozi][xs*offtoyi+offtoxi];
																		}
																	}
																}
															}
														}
														if (grads > maxv){
															maxv=grads;
															posses[ft][0]=xoff;
															posses[ft][1]=yoff;
															posses[ft][2]=zoff;
															posses[ft][3]=anglex;
															posses[ft][4]=angley;
															posses[ft][5]=anglez;
														}
														anglex+=astep;
													}
													angley+=astep;
												}
												anglez+=astep;
											}
											xoff+=step;
										}
										yoff+=step;
										if ((j%2) == 0)
											System.out.print("*"+ft+"^"+(float)maxv);
									}
									System.out.println("!"+zoff);
									zoff+=step;
									prog+=progstep;
									pm.setProgress((int)prog);
								}
								energies[ft]=maxv;
							}
						};
						threads[t].start();
					}
						
					for (int t=0;t<CPUcount;t++) {
						try {
							threads[t].join();
						} catch (InterruptedException ex) {
						}
						;
					}

					// The best pose over all threads wins; on equal scores the lower thread index
					// is kept.
					double maxene=energies[0];
					maxxoff=posses[0][0];
					maxyoff=posses[0][1];
					maxzoff=posses[0][2];
					maxanglex=posses[0][3];
					maxangley=posses[0][4];
					maxanglez=posses[0][5];
					
					for (int t=0;t<CPUcount;t++) {
						System.out.println(t+":"+energies[t]+":MAXX:"+posses[t][0]+":MAXY:"+posses[t][1]+":MAXZ:"+posses[t][2]);
						System.out.println(t+":AMAXX:"+posses[t][3]+":AMAXY:"+posses[t][4]+":AMAXZ:"+posses[t][5]);
						if (energies[t] > maxene){
							maxene=energies[t];
							maxxoff=posses[t][0];
							maxyoff=posses[t][1];
							maxzoff=posses[t][2];
							maxanglex=posses[t][3];
							maxangley=posses[t][4];
							maxanglez=posses[t][5];
						}
					}


					//FINE TUNE
					final int	divs2=8;
					// Fine search around the rough best: offsets from −2 to +1.5 voxels in 0.5
					// steps (8 per axis) and angles from −1.5° to +1.0° in 0.5° steps (6 per
					// axis); 8 slices at 5 each take progress from 60 to 100.
					double	divsd2=(double)divs2;
					double range2=4.0;
					double step2=range2/divsd2;
					
					final int	adivs2=6;
					double	adivsd2=(double)adivs2;
					double arange2=3;
					double astep2=arange2/adivsd2;
	
					progstep=5.0;
					
					pm.setNote("Finding closest match (2)...");
					
					for (int t=0;t<CPUcount;t++){
						final int fcloudc=cloudc;
						
						final int ft=t;
						
						final double zoffstart = t == 0 ? -2.0+maxzoff
								: (-2.0 + (divs2 / CPUcount * t) * step2+maxzoff);
						final int divstart = t == 0 ? 0 : (divs2 / CPUcount * t);
						final int divstop = t == CPUcount - 1 ? divs2
								: (divs2 / CPUcount * (t + 1));

						System.out.println(t+":ZOFFSTART:"+zoffstart+":DIVSTART:"+divstart+":DIVSTOP:"+divstop);
								
						final double rangestartx=-2.0+maxxoff;
						final double rangestarty=-2.0+maxyoff;
						final double arangestartz=-1.5+maxanglez;
						final double arangestarty=-1.5+maxangley;
						final double arangestartx=-1.5+maxanglex;

								threads[t] = new Thread() {
									public void run(){
										double maxv=0;
										
										double zoff=zoffstart;
										for (int i=divstart; i < divstop; i++) {
										  double yoff=rangestarty;

												for (int j=0;j < divs2;j++) {

													double xoff=rangestartx;
													
													for (int k=0;k < divs2;k++) {

														double anglez=arangestartz;
														for (int ii=0;ii<adivs2;ii++) {
															double radz=anglez*pp180; 
															double cz=Math.cos(radz);
															double sz=Math.sin(radz);
															
															double angley=arangestarty;
															
															for (int jj=0;jj<adivs2;jj++) {
																double rady=angley*pp180; 
																double cy=Math.cos(rady);
																double sy=Math.sin(rady);

																double anglex=arangestartx;

																for (int kk=0;kk<adivs2;kk++) {
																	double radx=anglex*pp180; 
																	double cx=Math.cos(radx);
																	double sx=Math.sin(radx);
																	
																	double grads=0;
																	for (int ll=0;ll<3;ll++){
																		for (int m=0;m<fcloudc;m++) {
																			double nox=pcloud[ll][m].x+xoff-hxs;
																			double noy=pcloud[ll][m].y+yoff-hys;
																			double noz=pcloud[ll][m].z+zoff-hzs;
																			
																			double nofftoy = noy * cx - noz * sx;
																			double nofftoz = noy * sx + noz * cx;

																			noy=nofftoy;
																			noz=nofftoz;

																			nofftoz = noz * cy - nox * sy;
																			double nofftox = noz * sy + nox * cy;

																			noz=nofftoz;
																			nox=nofftox;

																			nofftox = nox * cz - noy * sz;
																			nofftoy = nox * sz + noy * cz;

																			noy=nofftoy;
																			nox=nofftox;

																			nox+=hxs;
																			noy+=hys;
																			noz+=hzs;

																			// Unlike the rough pass, the score samples diff at
																			// the unrounded position through
																			// StitchDialog.interpBIL.
																			grads+=StitchDialog.interpBIL(nox, noy, noz, xs, diff);
																		}
																	}
																	
																	if (grads > maxv){
																		maxv=grads;
																		posses[ft][0]=xoff;
																		posses[ft][1]=yoff;
																		posses[ft][2]=zoff;
																		posses[ft][3]=anglex;
																		posses[ft][4]=angley;
																		posses[ft][5]=anglez;
																	}
																	anglex+=astep2;
																}
																angley+=astep2;
															}
															anglez+=astep2;
														}
														xoff+=step2;
													}
													yoff+=step2;
													if ((j%2) == 0)
														System.out.print("^"+(float)maxv);
												}
												System.out.println("!");
												prog+=progstep;
												pm.setProgress((int)prog);
												zoff+=step2;

										}
										energies[ft]=maxv;
									}
								};
								threads[t].start();
							}
								
							for (int t=0;t<CPUcount;t++) {
								try {
									threads[t].join();
								} catch (InterruptedException ex) {
								}
								;
							}

							maxene=energies[0];
							maxxoff=posses[0][0];
							maxyoff=posses[0][1];
							maxzoff=posses[0][2];
							maxanglex=posses[0][3];
							maxangley=posses[0][4];
							maxanglez=posses[0][5];
							
							for (int t=0;t<CPUcount;t++) {
								System.out.println(t+":"+energies[t]+":MAXX:"+posses[t][0]+":MAXY:"+posses[t][1]+":MAXZ:"+posses[t][2]);
								System.out.println(t+":AMAXX:"+posses[t][3]+":AMAXY:"+posses[t][4]+":AMAXZ:"+posses[t][5]);
								if (energies[t] > maxene){
									maxene=energies[t];
									maxxoff=posses[t][0];
									maxyoff=posses[t][1];
									maxzoff=posses[t][2];
									maxanglex=posses[t][3];
									maxangley=posses[t][4];
									maxanglez=posses[t][5];
								}
							}

							int maxloops=0;
							boolean useauto=true;
							
					// Any offset or angle beyond ±19 makes the automatic result suspect, so the
					// user chooses between it, the landmark-only match, or Retry.
					if ((maxxoff > 19) ||  (maxxoff < -19) ||
							(maxyoff > 19) ||  (maxyoff < -19) ||
							(maxzoff > 19) ||  (maxzoff < -19) ||
							(maxanglex > 19) ||  (maxanglex< -19) ||
							(maxangley > 19) ||  (maxangley < -19) ||
							(maxanglez > 19) ||  (maxanglez < -19)) {
						String[] ops=new String[3];
						ops[0]="Use Manual Match";
						ops[1]="Use Automatic Match";
						ops[2]="Retry";
						int i=JOptionPane.showOptionDialog(STLImportDialog.this,"Choose wether to use the original Manual Match based on selected landmarks or the\ncurrent suspect Automatic Match.  Choose Retry to select a different set of landmarks.",
								"No Good Automatic Match Found",JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,null,ops,ops[0]);
						System.out.println("SELECTION:"+i);
						// Manual (0) and Retry (2) discard the automatic pose; closing the prompt
						// returns −1 and keeps it.
						if ((i==0) || (i==2))
							useauto=false;
						if (i==2)
							retry=true;
					}
					
					// Applies the winning pose to the mesh in mm, converting offsets and centroid
					// from voxels by multiplying by pixel size, then flips z as zdim·pixelsize −
					// z; with zdim 399 at 0.2 mm that is 79.8 − z.
					if (useauto) {
					System.out.println("MAXXOFF:"+maxxoff+":MAXYOFF:"+maxyoff+":MAXZOFF:"+maxzoff);				
					System.out.println("MAXANGLEX:"+maxanglex+":MAXANGLEY:"+maxangley+":MAXANGLEZ:"+maxanglez);				

					double radz=maxanglez*pp180; 
					double rady=maxangley*pp180; 
					double radx=maxanglex*pp180; 
					double cx=Math.cos(radx);
					double sx=Math.sin(radx);

					double cy=Math.cos(rady);
					double sy=Math.sin(rady);
					
					double cz=Math.cos(radz);
					double sz=Math.sin(radz);

					maxxoff=maxxoff/(1.0/pixelsize);
					maxyoff=maxyoff/(1.0/pixelsize);
					maxzoff=maxzoff/(1.0/pixelsize);
					
					 dhxs=hxs/(1.0/pixelsize);
					 dhys=hys/(1.0/pixelsize);
					 dhzs=hzs/(1.0/pixelsize);
					
					for (Point3d p:m_ModelRenderer.m_STLObject.getVertices()) {
						double offtox=p.x+maxxoff;
						double offtoy=p.y+maxyoff;
						double offtoz=p.z+maxzoff;

						double nox=offtox-dhxs;
						double noy=offtoy-dhys;
						double noz=offtoz-dhzs;
						
						double nofftoy = noy * cx - noz * sx;
						double nofftoz = noy * sx + noz * cx;

						noy=nofftoy;
						noz=nofftoz;

						nofftoz = noz * cy - nox * sy;
						double nofftox = noz * sy + nox * cy;

						noz=nofftoz;
						nox=nofftox;

						nofftox = nox * cz - noy * sz;
						nofftoy = nox * sz + noy * cz;

						noy=nofftoy;
						nox=nofftox;

						nox+=dhxs;
						noy+=dhys;
						noz+=dhzs;

						p.x=nox;
						p.y=noy;
						p.z=(double)zdim*pixelsize-noz;
					}
					}
					else {
						for (Point3d p:m_ModelRenderer.m_STLObject.getVertices()) {
							p.z=(double)zdim*pixelsize-p.z;
						}
						maxxoff=0.0;
						maxyoff=0.0;
						maxzoff=0.0;
						maxanglex=0;
						maxangley=0;
						maxanglez=0;
					}

				pm.close();
			}
			else {
				// Without fine tuning only the z flip is applied; the automatic parameters keep
				// their zero start values.
				for (Point3d p:m_ModelRenderer.m_STLObject.getVertices()) {
						p.z=(double)zdim*pixelsize-p.z;
				}			}
			
		    // Retry shows the first hint again and leaves the dialog open; the volume landmarks
		    // were already removed above.
		    if (retry) {
		    	setStep(0);
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		    	return;
		    }

		    // Angles are stored in radians, because onUseExisting feeds them straight to cos and
		    // sin.
		    double radz=maxanglez*Math.PI/180.0; 
			double rady=maxangley*Math.PI/180.0; 
			double radx=maxanglex*Math.PI/180.0; 
		    
			try {
				// Stores the landmark rotation and translation together with the automatic
				// offsets, angles and centroid in mm, so onUseExisting can rebuild the same
				// placement for another mesh; failures are only logged.
				insertSTL(m_Module.m_ImagingProxy,m_Module.getCUser().getPersonID(),m_ModelRenderer.m_STLObject, m_STLImportName,
						m_STLCount, m_RenderingPanel.getCubeRenderer(),
						m_PlanController, m_Module.m_VoxelCube, FileTools.readAsBytes(m_STLImportName),
						DEFAULT_COLOR,
						 maxx, minx, maxy, miny, maxz, minz, pixelsize,
						 maxxoff,maxyoff,maxzoff,radx,rady,radz, 
						 dhxs, dhys, dhzs,
						rotRtoL,transRtoL);
			} catch (Exception ex1) {
				ex1.printStackTrace(System.out);
			}
		    
			m_Module.m_VoxelCubeUI.m_Orientation.cubeExplored();

			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			   // The dialog always closes after a stored match, restoring the static render
			   // settings before clear() releases the panel.
			   RayTracingPanel.m_Divisor=m_OldDivisor;
			  RayTracingPanel.m_RendQual=m_OldRendQual;
			  RayTracingPanel.m_VoxelTraceCount=m_OldVoxelTraceCount;
			  clear();
			  STLImportDialog.this.dispose();
			return;
		  }
		System.out.println("No coordinates to init match!");
			}
		});
		m_STLMatch.start();
		
	}
	/**
	 * Replays the registration stored in slot matchIndex (base 1400 + 20·index; any index other
	 * than 1 to 4 falls back to 1400) for a newly loaded mesh and writes it into slot STLCount
	 * through insertSTL. The steps mirror onOK: swap y/z, rotate, translate, record bounds, apply
	 * the automatic offset and rotation about its center, then flip z.
	 */
	public static void onUseExisting(IImagingProxy imagingProxy, 
			int personid, STLObjectJ3D STLObject, byte stlbytes[], int STLCount,
			int matchIndex, final String STLName, 
			CubeRenderer cr, final PlanActionController PlanController, final VoxelCube voxelCube){
	        CImage cimage = voxelCube.getCImage();
			int attrtype=1400;
			if (matchIndex == 1) attrtype=1420;
			if (matchIndex == 2) attrtype=1440;
			if (matchIndex == 3) attrtype=1460;
			if (matchIndex == 4) attrtype=1480;

			// Slot layout as written by insertSTL: +1..+3 translation, +4..+12 rotation in
			// row-major order, +13..+15 automatic translation, angles and center as "a;b;c"
			// strings, +17 color.
			double trans_x=cimage.getDoubleAttrib(attrtype+1);
			double trans_y=cimage.getDoubleAttrib(attrtype+2);
			double trans_z=cimage.getDoubleAttrib(attrtype+3);
			String v1 = cimage.getStringAttrib(attrtype+13);
			double auto_trans_x=0;
			double auto_trans_y=0;
			double auto_trans_z=0;
			// A missing string leaves that group at 0, which makes the automatic step an identity;
			// a present string must hold three numbers separated by semicolons.
			if (v1 != null) {
				String v1a[]=v1.split(";");

				auto_trans_x=Double.parseDouble(v1a[0]);
				auto_trans_y=Double.parseDouble(v1a[1]);
				auto_trans_z=Double.parseDouble(v1a[2]);
			}
			
			String v2 = cimage.getStringAttrib(attrtype+14);
			double auto_rot_x=0;
			double auto_rot_y=0;
			double auto_rot_z=0;
			if (v2 != null) {
				String v2a[]=v2.split(";");

				auto_rot_x=Double.parseDouble(v2a[0]);
				auto_rot_y=Double.parseDouble(v2a[1]);
				auto_rot_z=Double.parseDouble(v2a[2]);
			}

			String v3 = cimage.getStringAttrib(attrtype+15);
			double auto_rot_center_x=0;
			double auto_rot_center_y=0;
			double auto_rot_center_z=0;
			if (v3 != null) {
				String v3a[]=v3.split(";");

				auto_rot_center_x=Double.parseDouble(v3a[0]);
				auto_rot_center_y=Double.parseDouble(v3a[1]);
				auto_rot_center_z=Double.parseDouble(v3a[2]);
			}
			
			Matrix3d rot=new Matrix3d();
			rot.m00=cimage.getDoubleAttrib(attrtype+4);
			rot.m01=cimage.getDoubleAttrib(attrtype+5);
			rot.m02=cimage.getDoubleAttrib(attrtype+6);
			rot.m10=cimage.getDoubleAttrib(attrtype+7);
			rot.m11=cimage.getDoubleAttrib(attrtype+8);
			rot.m12=cimage.getDoubleAttrib(attrtype+9);
			rot.m20=cimage.getDoubleAttrib(attrtype+10);
			rot.m21=cimage.getDoubleAttrib(attrtype+11);
			rot.m22=cimage.getDoubleAttrib(attrtype+12);
			
			System.out.println("Use Existing:trans_x:"+trans_x+":trans_y:"+trans_y+":trans_z:"+trans_z+":rot:"+rot);
			
			double pixelsize=cimage.getPixelSize_mm();

			double minz=99999.0;
			double maxz=-99999.0;
			double miny=99999.0;
			double maxy=-99999.0;
			double minx=99999.0;
			double maxx=-99999.0;

			Matrix3d rotRtoL=new Matrix3d(rot);
			Vector3d transRtoL=new Vector3d();
			transRtoL.x=trans_x;
			transRtoL.y=trans_y;
			transRtoL.z=trans_z;
			// zdim is the last frame index, used for the same z flip as in onOK.
			int zdim=cimage.getRawImage().getNumFrames()-1;

			for (Point3d p:STLObject.getVertices()) {
				Point3d np=new Point3d(p);
				double t=np.y;
				np.y=np.z;
				np.z=t;
				rotRtoL.transform(np);
				np.add(transRtoL);
				//save transposed vertices
				p.x=np.x;
				p.y=np.y;
				p.z=np.z;

				if (p.x < minx)	minx = p.x;
				if (p.x > maxx)	maxx = p.x;
				if (p.y < miny)	miny = p.y;
				if (p.y > maxy)	maxy = p.y;
				if (p.z < minz)	minz = p.z;
				if (p.z > maxz)	maxz = p.z;
			}

		    double cx=Math.cos(auto_rot_x);
			double sx=Math.sin(auto_rot_x);

			double cy=Math.cos(auto_rot_y);
			double sy=Math.sin(auto_rot_y);
			
			double cz=Math.cos(auto_rot_z);
			double sz=Math.sin(auto_rot_z);
		    
			for (Point3d p:STLObject.getVertices()) {
				double offtox=p.x+auto_trans_x;
				double offtoy=p.y+auto_trans_y;
				double offtoz=p.z+auto_trans_z;

				double nox=offtox-auto_rot_center_x;
				double noy=offtoy-auto_rot_center_y;
				double noz=offtoz-auto_rot_center_z;
				
				double nofftoy = noy * cx - noz * sx;
				double nofftoz = noy * sx + noz * cx;

				noy=nofftoy;
				noz=nofftoz;

				nofftoz = noz * cy - nox * sy;
				double nofftox = noz * sy + nox * cy;

				noz=nofftoz;
				nox=nofftox;

				nofftox = nox * cz - noy * sz;
				nofftoy = nox * sz + noy * cz;

				noy=nofftoy;
				nox=nofftox;

				nox+=auto_rot_center_x;
				noy+=auto_rot_center_y;
				noz+=auto_rot_center_z;

				p.x=nox;
				p.y=noy;
				p.z=(double)zdim*pixelsize-noz;
			}
				
			// A color attribute of −1 falls back to the default color.
			int color=cimage.getIntAttrib(attrtype+17); 
			
			if (color == -1)
				color=DEFAULT_COLOR;

			insertSTL(imagingProxy,personid,STLObject, STLName,STLCount, 
					cr,PlanController, voxelCube,stlbytes,color,maxx, minx, 
					maxy, miny, maxz, minz,pixelsize,
					auto_trans_x, auto_trans_y, auto_trans_z,
					auto_rot_x,  auto_rot_y,  auto_rot_z,
					auto_rot_center_x,  auto_rot_center_y,  auto_rot_center_z,
					rotRtoL,transRtoL);
	}
	
	/**
	 * Registers the placed mesh as an implant model in the plan controller's table and refreshes
	 * the cube renderer. When a proxy is given, it also saves the mesh bytes and every transform
	 * value into the slot for STLCount and pushes the updated image back. The vertices must
	 * already be in final volume mm; only their bounds are passed in.
	 */
	public static void insertSTL(IImagingProxy imagingProxy, int personid, STLObjectJ3D STLObject, final String STLName,int STLCount, 
			CubeRenderer cr, final PlanActionController PlanController1, final VoxelCube voxelCube, byte stlbytes[],int color,
			double maxx, double minx, double maxy, double miny, double maxz, double minz, double pixelsize,
			double trans_x, double trans_y, double trans_z, double rot_x, double rot_y, double rot_z,
			double rot_center_x, double rot_center_y, double rot_center_z,
			Matrix3d rot,Vector3d off) {

		CImage cimage=voxelCube.getCImage();
		
		Hashtable<Integer, ImplantModel> implants = PlanController1.getPlanController().getImplants();
		// The point is half of each bounding-box extent in voxels: x from 20 to 60 mm at 0.2 mm
		// gives 20/0.2 = 100. The second point sits one unit higher in z.
		RxPoint3d pnt1 = new RxPoint3d((maxx-minx)/2.0/pixelsize, (maxy-miny)/2.0/pixelsize, (maxz-minz)/2.0/pixelsize);

		RxPoint3d pnt2 = new RxPoint3d(pnt1);
		pnt2.m_Z += 1.0;

		System.out.println("PNT1:"+pnt1+":PNT2:"+pnt2);
		
		CubeOrientation co=new CubeOrientation(voxelCube);
		ImplantModel im = new ImplantModel(cimage.getImageID(), new Color(color), pnt1, pnt2, (maxz - minz), (maxx-minx),pixelsize,co, true);

		im.getImplant().setSourceFile(STLName);
		im.getImplant().setColor(color);
		im.getImplant().setApicalDiam(maxx-minx);
		im.getImplant().setOcclusalDiam((maxx-minx));
		im.getImplant().setDisplayDiam((maxx-minx));
		im.getImplant().setImplantLength((maxz - minz));
		
		im.getImplant().setApicalX(pnt1.m_X);
		im.getImplant().setApicalY(pnt1.m_Y);
		im.getImplant().setApicalZ(pnt1.m_Z);
		im.getImplant().setOcclusalX(pnt2.m_X);
		im.getImplant().setOcclusalY(pnt2.m_Y);
		im.getImplant().setOcclusalZ(pnt2.m_Z);
		im.getImplant().setImplantText(STL_MARKER);
		im.getImplant().setManufacturer(SURFACE_MANUFACTURER);
		im.getImplant().setImplantLibID(STLCount);

		// Only the low 32 bits of nanoTime survive the int cast, so the id may be negative; it is
		// the key under which the model is put into the implant table.
		int id = (int) (System.nanoTime() & 0xFFFFFFFFFFFFFFL);
		
		im.getImplant().setImplantID(id);

		System.out.println("STLImportDialog:insertSTL:generated IOS implant id:"+im.getImplant().getImplantID()+":libid:"+im.getImplant().getImplantLibID());
			
		String stlname=STLName;
		// Same last-separator scan as the name field: "C:\scans\jaw.stl" becomes the model name
		// "jaw.stl".
		int pos=0;
		for (int i=stlname.length()-1;i>1;i--) {
			if ((stlname.charAt(i)=='\\') || (stlname.charAt(i)=='/')) {
				pos=i;
				break;
			}
		}

		im.getImplant().setName(STLName.substring(pos+1,stlname.length()));
		im.m_STLObject=STLObject;

		implants.put(id, im);

		// The control points are then set to the corners (0,0,0) and (300,300,300).
		pnt1.m_X = (0.0);
		pnt1.m_Y = (0.0);
		pnt1.m_Z = (0.0);

		pnt2.m_X = (300.0);
		pnt2.m_Y = (300.0);
		pnt2.m_Z = (300.0);

		im.setCtrlPnts(pnt1, pnt2);
		
		cr.updateImplants(PlanController1.getPlanController(), implants, voxelCube.getSizeX(), voxelCube.getPixelSizeMM());
		
		// Without a proxy the model exists only in memory and no slot is written, so a later
		// constructor finds that slot still free.
		if (imagingProxy != null) {
			try {
				// Slot base is 1400 + 20·STLCount for counts 0 to 4; the constructor's occupancy
				// check reads the status of base + 1 for each slot.
				int attrtype=1400;
				if (STLCount==1) attrtype=1420;
				if (STLCount==2) attrtype=1440;
				if (STLCount==3) attrtype=1460;
				if (STLCount==4) attrtype=1480;
				ImageAttrib att=imagingProxy.saveImageSpecificBinaryFile(personid, cimage, attrtype, stlbytes);

				System.out.println("Inserting ATTRS:"+attrtype);

				cimage.replaceAttribute(att);
				
				// Offsets +1 to +16 follow the layout that onUseExisting reads back; +16 holds the
				// model name.
				cimage.replaceAttribute(attrtype+1, off.x);
				cimage.replaceAttribute(attrtype+2, off.y);
				cimage.replaceAttribute(attrtype+3, off.z);
				cimage.replaceAttribute(attrtype+4, rot.m00);
				cimage.replaceAttribute(attrtype+5, rot.m01);
				cimage.replaceAttribute(attrtype+6, rot.m02);
				cimage.replaceAttribute(attrtype+7, rot.m10);
				cimage.replaceAttribute(attrtype+8, rot.m11);
				cimage.replaceAttribute(attrtype+9, rot.m12);
				cimage.replaceAttribute(attrtype+10, rot.m20);
				cimage.replaceAttribute(attrtype+11, rot.m21);
				cimage.replaceAttribute(attrtype+12, rot.m22);
				String v1 = trans_x+";"+trans_y+";"+trans_z;

				cimage.replaceAttribute(attrtype+13, v1);

				String v2 = rot_x+";"+rot_y+";"+rot_z;

				cimage.replaceAttribute(attrtype+14, v2);

				String v3 = rot_center_x+";"+rot_center_y+";"+rot_center_z;

				cimage.replaceAttribute(attrtype+15, v3);

				//store name
				cimage.replaceAttribute(attrtype+16, im.getImplant().getName());

			     ImageAttrib t = cimage.getAttrib(attrtype+1);
			     System.out.println("GOT:"+t);

			     // The server's copy of the image is merged back so local attributes match what
			     // was stored.
			     CImage newci = imagingProxy.updateImage(cimage);  //The attribs are updated over here.
			     cimage.updateContents(newci);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}

		PlanController1.m_SliceController.cubeTurned();
		
	}
}
