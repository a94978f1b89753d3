/*
 * Lets the user draw or edit a curve on a source view of a voxel cube (axial, sagittal or
 * coronal), shows the sections computed along that curve beside it, and sends those sections to
 * DICOM storage. The constructor builds a slice orientation, a slice controller and a plan action
 * controller, and both scroll panels share all three. The panels and this dialog listen for mode
 * changes on that controller, so the Draw and Edit toggles stay exclusive whether the user or the
 * controller switches mode. setVisible resets the controller and lays down a default straight
 * curve. onOK steps through every section position to render images, optionally appends the source
 * view, and storeImages wraps them as PNG-based image objects with common study and series UIDs
 * for a storage dialog.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.dicom.DicomStorage3DDlg;
import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.implant.PlanActionController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;

import romexis_lib_imaging.iclient.IImagingServices;
import romexis_lib_imaging.tools.DicomTools;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CDicomAe;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImageOp;
import romexis_lib_imaging.types.CStudy;
import romexis_lib_imaging.typesg.ImageInfo;

//-----------------------------------------------------------------------------------------
public class ReslicerDlg extends RxDialog implements ActionModeChangeListener
{

    /**
     * Volume being resliced; its CImage also supplies the metadata, study UID and window values
     * copied into every stored image.
     */
    protected VoxelCube m_Cube = null;
    /**
     * Orientation shared by the slice controller, the plan controller and both panels; the
     * orientation combo rewrites its base vectors and centre.
     */
    private CubeOrientation m_SliceOrientation = null;
    private Img3DModule m_Img3DModule = null;

    protected AbstractUI m_CubeContainer = null;
    private JFrame m_DialogOwner;

    // Controller saves the adjustments (drawing, contour, etc) and enables the update of more than one panel
    private ImageController m_ImageController = null;
    /**
     * Central controller for drawing, editing, section generation and printing; every slice and
     * distance query in this dialog goes through it with m_ModuleKey.
     */
    private PlanActionController m_Controller = null;

    private SectionalScrollPanelReslice m_PanelSS = null;
    private AxialScrollPanelReslice m_PanelAS = null;
    private float m_Transparency;
    /**
     * Slice controller wrapped by m_Controller; it owns the curve, the section spacing and the
     * view perspective.
     */
    private SliceControllerReslice m_SliceController = null;

    private JComboBox m_OrientationCombo;
    private JToggleButton m_DrawButton;
    private JToggleButton m_EditButton;
    private JToggleButton m_CubeRangeButton;
    private JToggleButton m_OverlayButton;
    /**
     * Toggle in the owner that opened this dialog; OK and Cancel both deselect it before
     * disposing.
     */
    private JToggleButton m_Source;
    private JCheckBox m_IncludeSource;
    /**
     * Must match the key given to PlanActionController in the constructor, because getDistance,
     * getCurrentSlice, getDataRange and sliceChange are all looked up by it.
     */
    String m_ModuleKey = null;

    /**
     * Created once in createGUI and reused each time the cube range button is pressed.
     */
    private CubeDividerDlg m_CubeDividerDlg;

    // ---------------------------------------------------------------------------------------------------------------------
    public ReslicerDlg(JFrame frameParent, VoxelCube cube, AbstractUI container, Img3DModule img3DModule, JToggleButton source,
        ImageController imageController)
    {
        super(frameParent, ResImg3D.L_RESLICER, false, false, true);
        m_DialogOwner = frameParent;

        m_CubeContainer = container;
        m_Cube = cube;
        m_Img3DModule = img3DModule;
        m_ImageController = imageController;
        m_Source = source;
        m_Transparency = 1.0f;

        // The orientation has to exist before both controllers, which take it as a constructor
        // argument.
        m_SliceOrientation = new CubeOrientation(m_Cube);

        m_SliceController = new SliceControllerReslice(imageController, m_SliceOrientation, m_DialogOwner, true);
        // Built after the slice controller it wraps; createGUI runs last because the panels and
        // the cube divider dialog need m_Controller.
        m_Controller = new PlanActionController(m_SliceController, imageController, m_Cube, m_SliceOrientation, "C");
        m_ModuleKey = "C";
        createGUI();
    }

    /**
     * Builds the source view, the sectional view and their controls.
    */
    private void createGUI()
    {
        JPanel basePanel = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
        JPanel container = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        JPanel upperPanel = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
        // Fixed at 860 wide to hold the two 400-wide panels and the 5-pixel strut between them
        // with a small margin.
        upperPanel.setMinimumSize(new Dimension(860, 400));
        upperPanel.setPreferredSize(new Dimension(860, 400));
        upperPanel.setMaximumSize(new Dimension(860, 400));
        upperPanel.setSize(new Dimension(860, 400));

        // Source view and computed sectional view side by side
        m_PanelAS = new AxialScrollPanelReslice(m_Cube, m_SliceOrientation, m_CubeContainer, m_Controller, "CA", this);
        // Registering this dialog lets actionModeChangePerformed keep the Draw and Edit toggles in
        // step with mode changes the controller makes itself.
        m_Controller.addModeChangeListener(m_PanelAS);
        m_Controller.addModeChangeListener(this);
        m_PanelAS.setMinimumSize(new Dimension(400, 400));
        m_PanelAS.setPreferredSize(new Dimension(400, 400));
        m_PanelAS.setMaximumSize(new Dimension(400, 400));
        m_PanelAS.setSize(new Dimension(400, 400));

        m_PanelSS = new SectionalScrollPanelReslice(m_Cube, m_SliceOrientation, m_CubeContainer, m_Controller, "CC", this);

        m_Controller.addModeChangeListener(m_PanelSS);

        upperPanel.add(m_PanelAS);
        upperPanel.add(Box.createHorizontalStrut(5));
        upperPanel.add(m_PanelSS);

        /*
         * Buttons for Panoramic Curve and Cube Range
         */
        // Buttons "draw", "edit" and "show overlay"
        ImageIcon icon = ResImg3D.loadIcon("i_draw_pan_curve.png");
        ImageIcon selectedIcon = ResImg3D.loadIcon("i_draw_pan_curve_s.png");
        m_DrawButton = new JToggleButton();
        m_DrawButton.setIcon(icon);
        m_DrawButton.setSelectedIcon(selectedIcon);
        m_DrawButton.setPressedIcon(selectedIcon);
        m_DrawButton.setRolloverIcon(selectedIcon);
        m_DrawButton.setRolloverSelectedIcon(selectedIcon);
        // Each toggle is sized to its icon's own pixel dimensions, so a new icon resizes its
        // button.
        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        m_DrawButton.setMinimumSize(new Dimension(w, h));
        m_DrawButton.setPreferredSize(new Dimension(w, h));
        m_DrawButton.setMaximumSize(new Dimension(w, h));
        m_DrawButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
        m_DrawButton.setToolTipText(ResImg3D.L_DRAW_ARC);
        m_DrawButton.setAlignmentY(0.5f);
        m_DrawButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Deselecting ends drawing: width and distance are read first, then adjustSection
                // rebuilds the sections along the finished curve and cube edit mode is restored.
                JToggleButton button = (JToggleButton) e.getSource();
                if (!button.isSelected())
                {
                    // When finishing drawing the curve recreate the sections
                    double wid = m_Controller.getSectionWidth();
                    double dist = m_Controller.getSectionDistance();
                    m_Controller.setPanoramicDrawingMode(false);
                    m_Controller.adjustSection(dist, wid, false);
                    m_Controller.setCubeEditMode(true);
                }
                else
                {
                    // Selecting starts drawing and clears the Edit toggle; setSelected only
                    // changes the button state and does not fire the Edit listener.
                    m_Controller.setPanoramicDrawingMode(true);
                    m_EditButton.setSelected(false);
                }
            }
        });

        icon = ResImg3D.loadIcon("i_edit_pan_curve.png");
        selectedIcon = ResImg3D.loadIcon("i_edit_pan_curve_s.png");
        m_EditButton = new JToggleButton();
        m_EditButton.setIcon(icon);
        m_EditButton.setSelectedIcon(selectedIcon);
        m_EditButton.setPressedIcon(selectedIcon);
        m_EditButton.setRolloverIcon(selectedIcon);
        m_EditButton.setRolloverSelectedIcon(selectedIcon);
        image = icon.getImage();
        w = image.getWidth(null);
        h = image.getHeight(null);
        m_EditButton.setMinimumSize(new Dimension(w, h));
        m_EditButton.setPreferredSize(new Dimension(w, h));
        m_EditButton.setMaximumSize(new Dimension(w, h));
        m_EditButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
        m_EditButton.setToolTipText(ResImg3D.L_EDIT_ARC);
        m_EditButton.setAlignmentY(0.5f);
        m_EditButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JToggleButton button = (JToggleButton) e.getSource();
                // The controller's edit mode follows the toggle directly; turning it off restores
                // cube edit mode, turning it on clears the Draw toggle.
                m_Controller.setPanoramicEditMode(button.isSelected());

                if (!button.isSelected())
                {
                    // if the light was turned off, the cube could have been cut with the handles, so turn the cube mode on
                    m_Controller.setCubeEditMode(true);
                }
                else
                {
                    m_DrawButton.setSelected(false);
                }

            }
        });

        icon = ResImg3D.loadIcon("i_define_cube_range.png");
        selectedIcon = ResImg3D.loadIcon("i_define_cube_range_s.png");
        m_CubeRangeButton = new JToggleButton();
        m_CubeRangeButton.setIcon(icon);
        m_CubeRangeButton.setSelectedIcon(selectedIcon);
        m_CubeRangeButton.setPressedIcon(selectedIcon);
        m_CubeRangeButton.setRolloverIcon(selectedIcon);
        m_CubeRangeButton.setRolloverSelectedIcon(selectedIcon);
        image = icon.getImage();
        w = image.getWidth(null);
        h = image.getHeight(null);
        m_CubeRangeButton.setMinimumSize(new Dimension(w, h));
        m_CubeRangeButton.setPreferredSize(new Dimension(w, h));
        m_CubeRangeButton.setMaximumSize(new Dimension(w, h));
        m_CubeRangeButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
        m_CubeRangeButton.setToolTipText(ResImg3D.L_DATA_RANGE);
        m_CubeRangeButton.setAlignmentY(0.5f);
        m_CubeRangeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Opens the cube divider with the current section image and data range; see
                // onCubeDividerDialog.
                onCubeDividerDialog(e);
            }
        });

        // The dialog for the cube manipulation
        m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner, m_Controller);

        // Button for the Overlay
        icon = ResImg3D.loadIcon("i_show_orient_lines.png");
        selectedIcon = ResImg3D.loadIcon("i_show_orient_lines_s.png");
        m_OverlayButton = new JToggleButton();
        // Starts selected so the orientation overlay is shown, matching the controller state
        // assumed when the dialog opens.
        m_OverlayButton.setSelected(true);
        m_OverlayButton.setIcon(icon);
        m_OverlayButton.setSelectedIcon(selectedIcon);
        m_OverlayButton.setPressedIcon(selectedIcon);
        m_OverlayButton.setRolloverIcon(selectedIcon);
        m_OverlayButton.setRolloverSelectedIcon(selectedIcon);
        image = icon.getImage();
        w = image.getWidth(null);
        h = image.getHeight(null);
        m_OverlayButton.setMinimumSize(new Dimension(w, h));
        m_OverlayButton.setPreferredSize(new Dimension(w, h));
        m_OverlayButton.setMaximumSize(new Dimension(w, h));
        m_OverlayButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);
        m_OverlayButton.setToolTipText(ResImg3D.TIP_SHOW_ANNOS);
        m_OverlayButton.setAlignmentY(0.5f);
        m_OverlayButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JToggleButton button = (JToggleButton) e.getSource();
                m_Controller.showOverlay(button.isSelected());
            }
        });
        // All view controls on one line, separately left and right aligned
        JPanel controlLeft = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
        // Both control halves share the 400-pixel width of the views beneath them, so the controls
        // line up with their panel.
        controlLeft.setMinimumSize(new Dimension(400, 50));
        controlLeft.setPreferredSize(new Dimension(400, 50));
        controlLeft.setMaximumSize(new Dimension(400, 50));
        controlLeft.setSize(new Dimension(400, 50));
        controlLeft.setAlignmentX(Component.LEFT_ALIGNMENT);
        controlLeft.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel controlRight = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
        controlRight.setMinimumSize(new Dimension(400, 50));
        controlRight.setPreferredSize(new Dimension(400, 50));
        controlRight.setMaximumSize(new Dimension(400, 50));
        controlRight.setSize(new Dimension(400, 50));
        controlRight.setAlignmentX(Component.LEFT_ALIGNMENT);
        controlRight.setAlignmentY(Component.TOP_ALIGNMENT);
        // combo for choosing the orientation (axial, sagittal coronal)
        m_OrientationCombo = new JComboBox();
        m_OrientationCombo.addItem(ResImg3D.L_AXIAL);
        m_OrientationCombo.addItem(ResImg3D.L_SAGITTAL);
        m_OrientationCombo.addItem(ResImg3D.L_CORONAL);
        JPanel comboPanel = PanelFactory.createComboBoxPanel(null, m_OrientationCombo);
        comboPanel.setAlignmentY(0.5f);

        controlLeft.add(new JLabel(ResImg3D.L_SOURCE + ": "));
        controlLeft.add(comboPanel);
        controlLeft.add(Box.createHorizontalGlue());
        controlLeft.add(m_DrawButton);
        controlLeft.add(Box.createHorizontalStrut(4));
        controlLeft.add(m_EditButton);
        controlLeft.add(Box.createHorizontalStrut(4));
        controlLeft.add(m_CubeRangeButton);
        controlRight.add(Box.createHorizontalGlue());

        controlRight.add(m_OverlayButton);
        // Selected before the listener is attached, so building the dialog does not trigger a
        // reorientation.
        m_OrientationCombo.setSelectedIndex(0);

        m_OrientationCombo.addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Index 0 restores the default axial view; 1 and 2 set explicit bases centred on
                // the middle voxel of the cube.
                int index = m_OrientationCombo.getSelectedIndex();

                if (index == 0)
                {
                    m_SliceController.setPerspective(SliceControllerReslice.AXIAL);
                    m_SliceOrientation.resetView();
                }
                else
                    if (index == 1)
                    {
                        // Sagittal: the view's X runs along the cube's Y axis, its Y along the
                        // cube's Z axis, and the third base along the cube's X axis.
                        Vec3 baseX = new Vec3(0, 1, 0);
                        Vec3 baseY = new Vec3(0, 0, 1);
                        Vec3 baseZ = new Vec3(1, 0, 0);
                        Vec3 center = new Vec3(m_Cube.getSizeX() / 2, m_Cube.getSizeY() / 2, m_Cube.getSizeZ() / 2);
                        m_SliceController.setPerspective(SliceControllerReslice.SAGITTAL);
                        m_SliceOrientation.setOrientation(baseX, baseY, baseZ, center);
                    }
                    else
                        if (index == 2)
                        {
                            // Coronal: the view's X runs along the negative cube X axis, so the
                            // image is mirrored horizontally compared with the cube's X direction.
                            Vec3 baseX = new Vec3(-1, 0, 0);
                            Vec3 baseY = new Vec3(0, 0, 1);
                            Vec3 baseZ = new Vec3(0, 1, 0);
                            Vec3 center = new Vec3(m_Cube.getSizeX() / 2, m_Cube.getSizeY() / 2, m_Cube.getSizeZ() / 2);
                            m_SliceController.setPerspective(SliceControllerReslice.CORONAL);
                            m_SliceOrientation.setOrientation(baseX, baseY, baseZ, center);
                        }

                // Runs after every choice, axial included, so listeners on the orientation redraw
                // with the new bases.
                m_SliceOrientation.cubeTurned();
            }
        });
        JPanel controlRow = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
        controlRow.add(controlLeft);
        controlRow.add(Box.createHorizontalStrut(60));
        controlRow.add(controlRight);

        controlRow.setOpaque(false);

        container.add(controlRow);
        container.add(Box.createVerticalStrut(4));
        container.add(upperPanel);

        // Option to store the source image in storage
        m_IncludeSource = new JCheckBox(ResImg3D.L_INCLUDE_SOURCE_VIEW_IN_STORAGE);
        m_IncludeSource.setSelected(true);
        container.add(Box.createVerticalStrut(4));
        container.add(m_IncludeSource);
        basePanel.add(container);

        basePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 16, 8));
        m_OutermostPanel.add(basePanel);

        PanelFactory.setDockedLookAndFeel(basePanel);

        // add standard buttons (OK, cancel)
        JPanel p = this.addOkCancelPanel();
        p.setOpaque(false);

        p.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));

        basePanel.setOpaque(false);

        // OK is relabelled as the send-to-storage action.
        m_ButtonOK.setText(ResImg3D.L_SEND_TO_STORAGE);

        // Measured with bold text and three spaces of padding on each side, so the button is wide
        // enough for the label in bold.
        JLabel sizer = new JLabel("   " + ResImg3D.L_SEND_TO_STORAGE + "   ");
        sizer.setFont(sizer.getFont().deriveFont(Font.BOLD));
        Dimension dim = sizer.getPreferredSize();

        m_ButtonOK.setMinimumSize(dim);
        m_ButtonOK.setPreferredSize(dim);

        // Packed after all sizes are fixed, then centred on the owner frame.
        pack();
        setLocationRelativeTo(m_DialogOwner);
    }

    /**
     * The draw or edit mode was turned on or off.
    */
    public void actionModeChangePerformed(ActionModeChangeEvent event)
    {
        // Event 6 turning off clears the Draw toggle, and event 7 turning off clears the Edit
        // toggle; in both cases cube edit mode is turned back on. Either one turning on clears the
        // other toggle.
        int id = event.getID();
        boolean on = event.on();

        if (id == 6)
        {
            if (!on)
            {
                if (m_DrawButton.isSelected())
                {
                    // turn the Draw light off
                    m_DrawButton.setSelected(on);
                }
                // the cube could have been cut with the handles, so turn the cube mode on
                m_Controller.setCubeEditMode(true);
            }
            else
            {
                m_EditButton.setSelected(false);
            }
        }
        else
            if (id == 7)
            {
                if (!on)
                {
                    if (m_EditButton.isSelected())
                    {
                        // turn the Edit light off
                        m_EditButton.setSelected(on);
                    }
                    // the cube could have been cut with the handles, so turn the cube mode on
                    m_Controller.setCubeEditMode(true);
                }
                else
                {
                    m_DrawButton.setSelected(false);
                }
            }

    }

    /**
     * Shows this dialog and resets the panoramic curve interface.
    */
    @Override
    public void setVisible(boolean flag)
    {
        // The reset below runs whether the dialog is being shown or hidden.
        super.setVisible(flag);

        // reset the panoramic curve interface
        m_Controller.resetData();
        m_SliceOrientation.resetView();
        m_SliceOrientation.cubeTurned();
        m_Controller.allowToolPopup(false);
        // The sectional view always starts as a single panel, so onOK can read panel 0 as the only
        // section panel.
        m_PanelSS.setGridSize(1, 1);
        m_Controller.setPanelGrid(1, 1, 0, m_ModuleKey);

        // create the default panoramic line to be adjusted
        createDefaultLine();

        // Returns the source combo to axial to match the reset orientation.
        m_OrientationCombo.setSelectedIndex(0);

        // turn the cube edit on
        m_Controller.setCubeEditMode(true);

        // allow building the array of images at the same time
        m_Controller.setGenerationState(true);

        // start in curve drawing mode
        m_DrawButton.setSelected(true);
        m_Controller.setPanoramicDrawingMode(true);
        // Default section width equals the cube's depth in millimetres; for example 300 slices at
        // 0.2 mm gives 60.
        m_SliceController.setDefaultSectionWidth(m_Cube.getSizeZ() * m_Cube.getPixelSizeMM());
    }

    /**
     * Creates the default panoramic line to be adjusted.
    */
    private void createDefaultLine()
    {
        // Horizontal line across the middle row, kept 10 voxels in from each side; for a 400×400
        // cube it runs from (10, 200) to (390, 200).
        LinkedList<Point> ctrlPnts = new LinkedList<Point>();
        ctrlPnts.add(new Point(10, m_Cube.getSizeY() / 2));
        ctrlPnts.add(new Point(m_Cube.getSizeX() - 10, m_Cube.getSizeY() / 2));
        m_SliceController.createNewPanoramicCurve(ctrlPnts);
        // Builds sections with 2 and the cube depth in millimetres, then sets a thickness of 2, so
        // the user starts with a usable set of sections.
        m_SliceController.adjustSections(2, m_Cube.getPixelSizeMM() * m_Cube.getSizeZ(), false);
        m_SliceController.adjustSectionThickness(2, false);
        m_Controller.showEvery5th(true);
        m_Controller.showOrdinalSectionLabels(true);
        m_Controller.setZoomMode(false);
    }

    /**
     * When OK is pressed generate the section images and send them to storage
    */
    @Override
    protected void onOK()
    {
        double wid = m_Controller.getSectionWidth();
        double dist = m_Controller.getSectionDistance();

        // Same finishing step as deselecting the Draw toggle, so a curve still being drawn is
        // turned into sections before rendering.
        if (m_DrawButton.isSelected())
        {
            // the panoramic curve is still in drawing mode, recreate the sections
            m_Controller.setPanoramicDrawingMode(false);
            m_Controller.adjustSection(dist, wid, false);
        }
        // turn the panoramic curve overlay off and save the panel content into array of images
        m_Controller.showPanoramicContour(false);
        // The first visible sectional panel is re-rendered once for each section position.
        IPrintablePanel panel = m_PanelSS.getVisiblePanels()[0];

        int startpos = 0;
        int index = 0;
        double[][] m_PanelInfo = new double[1][];

        m_PanelInfo[0] = new double[3];

        // tell the model, which image to be printed
        m_Controller.setGenerationState(false);
        m_Controller.setFullRangePrint(true);

        m_PanelInfo[index] = new double[3];
        m_PanelInfo[index][0] = ViewSaveDlg.getPanelType(m_ModuleKey);
        m_PanelInfo[index][1] = m_Controller.getDistance(m_ModuleKey);
        m_PanelInfo[index][2] = panel.getThickness();

        // The position values are in pixels on the display or when scrolling, float
        // recalculate them in millimeters based on the pixel size and section gap depending on the panel
        double pixelSize = m_Controller.getPixelSize();
        double oldpos = m_Controller.getCurrentSlice(m_ModuleKey);
        double focuspos = oldpos * pixelSize;
        double maxpos = pixelSize * m_Controller.getDataRange(m_ModuleKey);

        // calculate the range of positions
        dist = m_Controller.getDistance(m_ModuleKey);
        // With a distance of 2 mm: maxsteps 20, focusstep 3, zeropos 7.4 − 6 = 1.4, so positions
        // stay on the grid through the current slice.
        int maxsteps = (int) (maxpos / dist);
        int focusstep = (int) (focuspos / dist);
        double zeropos = focuspos - focusstep * dist;

        if (zeropos < 0)
        {
            zeropos += dist;
        }

        // startpos is 0, so rendering begins at the first grid position, 1.4 mm in the example.
        double curpos = zeropos + dist * startpos;

        if (curpos < 0)
        {
            curpos = 0;
        }

        // pixels per millimeter, doubled when the scale option is on
        boolean m_scaleOption = false;
        // Pixels per millimetre for painting; 0.2 mm pixels give 5, and it would be doubled with
        // the scale option, which is always false here.
        double mmUnit = (m_scaleOption) ? ((1 / pixelSize) * 2) : (1 / (pixelSize));

        System.out.println("ReslicerDlg:getShortImage:zeropos:" + (float) zeropos + ":curpos:" + (float) curpos + ":maxpos:" + (float) maxpos
            + ":focuspos:" + (float) focuspos);

        // instantiate array of buffered images for the sections
        BufferedImage dummy = panel.getImage();
        int width = dummy.getWidth();
        int height = dummy.getHeight();
        // One slot per grid step plus one, plus one more for the source view; the example gives
        // 21, or 22 with the source included.
        int imagearraysize = maxsteps + 1;

        if (m_IncludeSource.isSelected())
        {
            // Add the source image
            imagearraysize++;
        }

        BufferedImage images[] = new BufferedImage[imagearraysize];

        // Example: positions 1.4, 3.4 … 39.4 give 20 images in slots 0 to 19; at 41.4 the loop
        // stops with index 20. The first pass always runs, leaving a blank image if even zeropos
        // is past maxpos.
        do
        {
            images[index] = ImageTools.createGrayscaleImage(width, height, 12);
            Graphics2D graph = images[index].createGraphics();

            if (curpos < maxpos)
            {
                //Set the current slice as panoramic slice, without flushing the imagecache
                m_Controller.sliceChange((int) (curpos / pixelSize + .5f), m_ModuleKey, false);
                // Print positions are 1-based, matching the section numbers shown in the panel.
                panel.setFullRangePrintPosition(startpos + index + 1);

                ViewSaveDlg.paintPanelImage(panel, true, false, 0, 0, 1.0, mmUnit, graph, m_scaleOption, false, pixelSize, null);
                System.out.println("ReslicerDlg:onOK:generated image for:" + curpos + ":" + (startpos + index + 1));
            }

            // loop termination
            graph.dispose();
            curpos = curpos + dist;
            index++;
        } while (curpos < maxpos);

        // The last image is from the source view
        if (m_IncludeSource.isSelected())
        {
            // The contour and overlay are turned back on so the stored source view shows the curve
            // and orientation lines.
            m_Controller.showPanoramicContour(true);
            m_Controller.showOverlay(true);
            images[index] = m_PanelAS.getVisiblePanels()[0].getImage16();

            width = images[index].getWidth();
            height = images[index].getHeight();

            // The source panel is repainted into a fresh 12-bit grayscale image that replaces the
            // getImage16 result in the same slot.
            BufferedImage t = ImageTools.createGrayscaleImage(width, height, 12);
            Graphics2D graph = t.createGraphics();

            ViewSaveDlg.paintPanelImage(m_PanelAS.getVisiblePanels()[0], true, false, 0, 0, 1.0, mmUnit, graph, m_scaleOption, false,
                pixelSize, null);

            graph.dispose();
            images[index] = t;
        }

        // Reset to default mode and continue
        m_Controller.setFullRangePrint(false);
        m_Controller.sliceChange((int) oldpos, m_ModuleKey, false);
        m_Controller.setGenerationState(true);
        // Runs before dispose, so the owner toggle is cleared only after the storage dialog has
        // been opened.
        storeImages(images);
        m_Source.setSelected(false);
        this.dispose();
    }

    protected void storeImages(BufferedImage[] images)
    {
        // With no storage AE chosen, nothing is encoded and the method returns quietly.
        IImagingServices imagingServices = m_Img3DModule.getImagingServices();
        CDicomAe storageAE = imagingServices.getStorageAE(this);

        if (storageAE == null)
        {
            return;
        }

        CLocalSettings clocalSettings = m_Img3DModule.m_CLocalSettings;
        String clientAeTitle = clocalSettings.getDefaultClientAeTitle(m_Img3DModule.m_ClientWorkstation.getDeviceID());
        CDecodedImage cdimage = null;

        // image list
        LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();

        // Same for all images
        String studyInstanceUID = m_Cube.getCImage().getStringAttrib(4);

        // A missing or empty study UID is generated once and written back into the cube's CImage,
        // so later calls reuse it.
        if (studyInstanceUID == null || studyInstanceUID.length() == 0)
        {
            studyInstanceUID = DicomTools.generateUID(0);
            m_Cube.getCImage().replaceAttribute(4, studyInstanceUID);
        }

        // Copy of the volume's info stamped with the current date and time, used only to seed the
        // series UID.
        ImageInfo seriesInfo = new ImageInfo(m_Cube.getCImage().getImageInfo());
        seriesInfo.setImageDate(RxTimeTools.getDateInt());
        seriesInfo.setImageTime(RxTimeTools.getTimeInt());

        // use the creation time as seed for series UID
        String seriesInstanceUID = DicomTools.generateUID(seriesInfo.getImageID());
        seriesInstanceUID = DicomTools.addConstantToUID(seriesInstanceUID, seriesInfo.getImageDate());
        seriesInstanceUID = DicomTools.addConstantToUID(seriesInstanceUID, seriesInfo.getImageTime());

        boolean colorImage = false;

        // The source view, when included, is the last filled slot of the array.
        int sourceIndex = -1;
        if (m_IncludeSource.isSelected())
        {
            sourceIndex = images.length - 1;
            while (sourceIndex >= 0 && images[sourceIndex] == null)
            {
                sourceIndex--;
            }
        }

        for (int i = 0; i < images.length; i++)
        {
            // Empty slots are skipped, so image IDs can have gaps but still follow array
            // positions.
            if (images[i] == null)
            {
                continue;
            }
            byte[] arrImage = null;
            ImageInfo imageInfo = null;

            try
            {
                // copy meta-data from original VoxelCube CImage
                CImage cimageVolume = m_Cube.getCImage();
                // Each image starts from a copy of the volume's info, then its type, subtype, PNG
                // format, patient, user and 1-based image ID are overwritten.
                imageInfo = new ImageInfo(cimageVolume.getImageInfo());
                imageInfo.setImageType(5);
                imageInfo.setImageSubType(2);
                imageInfo.setImageFormat("png");

                // patient data
                imageInfo.setPatientID(m_Img3DModule.m_CPatient.getPersonID());

                imageInfo.setUpdatedBy(m_Img3DModule.getCUser().getPersonID());
                imageInfo.setUpdatedDate(0);
                imageInfo.setUpdatedTime(0);
                imageInfo.setImageID(i + 1);

                arrImage = ImageTools.getImageAsByteArr(images[i], "png");

                // store the bit depth
                int bitDepth = ImageTools.getBitDepth(images[i]);
                imageInfo.setBitDepth(bitDepth);
            }
            catch (Throwable e)
            {
                String msg = ResImg3D.MSG_IMAGE_ENCODING_FAILED + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg, ResImg3D.L_RESLICER, JOptionPane.ERROR_MESSAGE);
                return;
            }


            cdimage = new CDecodedImage(imageInfo, arrImage);

            try
            {
                // Decoding the PNG bytes builds the CImage whose attributes are set next; a
                // failure aborts like an encoding failure.
                cdimage.decode();
            }
            catch (Exception e)
            {
                String msg = ResImg3D.MSG_IMAGE_DECODING_FAILED + "\n" + e;
                RxLogWriter.writeLogMsg(msg, true);
                JOptionPane.showMessageDialog(this, msg, ResImg3D.L_RESLICER, JOptionPane.ERROR_MESSAGE);
                return;
            }

            CImage cimage = cdimage.getCImage();
            // set a new instance UID
            cdimage.getCImage().replaceAttribute(3, DicomTools.generateImageInstanceUID(cdimage.getCImage()));
            cimage.replaceAttribute(102, 3);
            cimage.replaceAttribute(103, 0);
            cimage.replaceAttribute(103, 0.0);
            cimage.replaceAttribute(4, studyInstanceUID);
            cimage.replaceAttribute(5, m_Cube.getCImage().getStringAttrib(5));
            cimage.replaceAttribute(183, m_Cube.getCImage().getStringAttrib(183));
            cimage.replaceAttribute(182, m_Cube.getCImage().getStringAttrib(182));
            cimage.replaceAttribute(154, m_Cube.getCImage().getStringAttrib(154));
            cimage.replaceAttribute(184, m_Cube.getCImage().getStringAttrib(184));

            // Only the source view goes without the shared series UID.
            if (i != sourceIndex)
            {
                // series UID for all but the source view image
                cimage.replaceAttribute(16, seriesInstanceUID);
            }

            if (!colorImage) // not needed in case of colour image
            {
                // Window centre is the cube level minus 1000 and the width is the cube window,
                // each clamped to at least 1; a level of 1500 gives a centre of 500.
                cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + Integer.parseInt("-1000");
                cdimage.m_WindowWidth = m_ImageController.getVoxelCubeWindow();

                // prevent illegal window level / width
                if (cdimage.m_WindowCenter < 1)
                {
                    cdimage.m_WindowCenter = 1;
                }

                if (cdimage.m_WindowWidth < 1)
                {
                    cdimage.m_WindowWidth = 1;
                }
                cimage.replaceAttribute(181, cdimage.m_WindowCenter);
                cimage.replaceAttribute(180, cdimage.m_WindowWidth);
                CImageOp cimageOp = new CImageOp(2);
                cimageOp.setGamma(m_Cube.getGammaValue());
                int level = m_Cube.getLevelValue();
                int window = m_Cube.getWindowValue();
                // Example: level 2000 and window 1000 give 1500 to 2500; the result is clamped to
                // 1 through 4095, the 12-bit range used for these images.
                int minval = level - (window / 2);
                int maxval = level + (window / 2);

                // prevent illegal window level / width
                if (minval < 1)
                {
                    minval = 1;
                }

                if (maxval > 4095)
                {
                    maxval = 4095;
                }

                cimageOp.setMinVal(minval);
                cimageOp.setMaxVal(maxval);
                cimage.addImageOp(cimageOp);
            }
            cdimages.add(cdimage);
        }

        CStudy cstudy = null;
        boolean phone = false;

        // The storage dialog receives all prepared images at once, with no study given and the
        // phone flag off.
        DicomStorage3DDlg dicomStorageDlg = new DicomStorage3DDlg(m_Img3DModule.m_App, m_Img3DModule.m_VoxelCubeUI,
            m_Img3DModule.m_ImagingProxy, m_Img3DModule.m_CPatient, m_Img3DModule.getCUser(), storageAE, clientAeTitle, cdimages,
            cstudy, phone);
        dicomStorageDlg.setVisible(true);
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }

    /**
     * On cancel, call the reset process
    */
    @Override
    protected void onCancel()
    {
        // Generation is switched off, unlike onOK, which turns it back on before storing.
        m_Controller.setGenerationState(false);
        m_Source.setSelected(false);
        dispose();
    }

    private void onCubeDividerDialog(ActionEvent e)
    {
        JToggleButton button = (JToggleButton) e.getSource();
        // The divider gets the focus panel's full-size image, the cube depth and the current data
        // range limits.
        m_CubeDividerDlg.setImage(m_PanelSS.getFocusPanel().getFullSizeImage(), null, m_Cube.getSizeZ(), m_Controller.getDataRangeMin(),
            m_Controller.getDataRangeMax());
        LoginDialog.centerOnComponent(this, m_CubeDividerDlg);
        m_CubeDividerDlg.setVisible(true);

        // The range toggle is cleared whatever the divider dialog returns, so it only marks the
        // dialog while it is open.
        if (m_CubeDividerDlg.getReturnValue() == 0)
        {
            button.setSelected(false);
            return;
        }
        button.setSelected(false);
    }
}
