/*
 * Runs a modal dialog that shows and edits the properties of one decoded image, or of one image
 * chosen from a stack of images. The dialog has three tabs: a general tab with the editable fields
 * and a preview, a diagnosis tab, and a read-only parameter listing that includes editable DICOM
 * tags. Most edits go first into a working copy of the image info and into a temporary preview
 * image. They are written back to the real image only in onOK. DICOM tag edits and the Add/Delete
 * buttons change the image's attributes straight away, and onCancel undoes them by restoring the
 * attribute copies taken in the constructor. Comments, diagnosis and tooth mask changes are
 * written to every image in the stack, while the other edits are written only to the current
 * image.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextArea;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.tools.ImageTools;
import romexis_lib_imaging.types.CAnnotation;
import romexis_lib_imaging.types.CDecodedImage;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.CImageOp;
import romexis_lib_imaging.types.DidapiParams;
import romexis_lib_imaging.types.ToothMask;
import romexis_lib_imaging.typesg.ImageAttrib;
import romexis_lib_imaging.typesg.ImageInfo;
import romexis_lib_imaging.typesg.ImageParam;
import romexis_lib_imaging.typesg.Implant;
import romexis_lib_imaging.typesg.TemplateImage;

import romexis_lib_resource.types.CUser;

/**
 * Modal image properties dialog. All of its widgets are built once, from the constructor through
 * init and create_GUI. The stored image is then changed only by onOK, or by DICOM table edits that
 * onCancel rolls back.
 */
@SuppressWarnings("serial")
public class ImgPropertiesDlg extends RxDialog
{

  // controls
  private JTabbedPane m_TabPane;
  /**
   * Created in init from the working image info's tooth mask. This has to happen before
   * create_GUI, because the layout and the preview size both read this panel's preferred size.
   */
  private ToothRangePanel m_ToothRangePanel;
  /**
   * Preview of m_TmpImage. Rotation and mirror changes are shown here without touching the stored
   * image.
   */
  private IntraOffsetPanel m_ImagePanel;
  /**
   * Stays null when the exposure date is shown as a plain label. onOK then skips the date update.
   */
  private DateComboBox m_ExpDateCombo;
  /**
   * The only editable field in the file info panel, and only for images that are not PM images.
   * onOK parses it through getPixelSize.
   */
  private RxTextField m_PixelSizeField;
  private RxTextField m_SerialNumberField;
  /**
   * The voltage, current and exposure time fields are filled from getXRayParms. They are written
   * back as typed attributes 11 to 13 only when the sensor parameters 100 to 102 are all unset.
   */
  private RxTextField m_VoltageField;
  private RxTextField m_CurrentField;
  private RxTextField m_ExpTimeField;
  private RxTextField m_DapField;
  private RxTextField m_ExpQualityField;
  /**
   * Limited to 260 characters. On OK its text is copied to attribute 2 of every stacked image, but
   * only when the text is not empty and differs from the saved value.
   */
  private RxTextField m_CommentsField;

  private JCheckBox m_MirrorCheckBox;
  private JPanel m_MirrorPanel;
  private OrientationPanel m_OrientationPanel;
  /**
   * Exists only when automatic storage is enabled and the stored status is not 2. When it exists,
   * onOK syncs attribute 102 from the temporary image, and the DICOM table adds a "scheduled" row.
   */
  private JCheckBox m_DicomStorageCheckBox;
  /**
   * Set by createDicomStatusPanel. It must run before createParamTables, which reads this value
   * and the commitment status to add storage rows to the DICOM table.
   */
  private String m_DicomStorageStatus;
  private String m_DicomStorageCommitmentStatus;

  private int m_NumFrames;

  // params
  private IImagingProxy m_ImagingProxy;
  private CUser m_CUser;
  /**
   * The image being edited. In stack mode it is the element at the index passed to the
   * constructor.
   */
  private CDecodedImage m_CDImage;
  /**
   * The images that receive comment, diagnosis and tooth mask changes. In single mode this list
   * holds only m_CDImage and is cleared and dropped when the dialog closes. In stack mode it is
   * the caller's list and is left intact.
   */
  protected ArrayList<CDecodedImage> m_CDImageStack;
  private CImage m_CImage;
  /**
   * Working copy of the image info. The radio buttons, orientation and tooth panel change this
   * copy, and onOK copies the differences into the real image info.
   */
  private ImageInfo m_ImageInfo;

  /**
   * Holds the orientation and image type that the orientation panel edits. onOK reads the rotation
   * angle from here.
   */
  private final TemplateImage m_TemplateImage = new TemplateImage();
  /**
   * Preview image built from the working info and cloned attributes. It receives rotation, mirror
   * and storage-flag changes; onOK later reads its attributes 10 and 102.
   */
  private CDecodedImage m_TmpImage;

  /**
   * Diagnosis editor, capped at 5000 characters. Its text is written to every stacked image on OK
   * when it differs from the saved diagnosis.
   */
  private RxTextArea m_DiagTextArea;

  // tabs
  public static final int TAB_GENERAL = 0;
  public static final int TAB_DIAGNOSE = 1;
  public static final int TAB_PARAMETERS = 2;

  /**
   * True only when the stack constructor got a valid index. It makes the orientation panel
   * read-only, adds the stack position to the title, and keeps the caller's stack list from being
   * cleared on close.
   */
  public boolean m_IsInStackMode = false;
  /**
   * Attribute copies taken before any edit. onCancel puts them back on the current image, which
   * undoes DICOM tag changes made in the parameter table.
   */
  LinkedList<ImageAttrib> m_OrigAttrs;

  ////////////////////////////////////////////////////////////////
  // constructors

  public ImgPropertiesDlg(Frame owner, IImagingProxy imagingProxy, Component source,
    CUser cuser, CDecodedImage cdimage)
  {
    // Single-image mode: the stack list holds only this image, so the "apply to all stacked
    // images" loops in onOK touch just this one. Each attribute is rebuilt as a new ImageAttrib so
    // that onCancel has a snapshot to restore.
    super(owner, ResBase.L_IMAGE_PROPERTIES, true);
    m_CDImage = cdimage;
    m_CDImageStack = new ArrayList<CDecodedImage>();
    m_CDImageStack.add(m_CDImage);
    LinkedList<ImageAttrib> oattrs = m_CDImage.getCImage().getAttributes();
    m_OrigAttrs = new LinkedList<ImageAttrib>();
    for (ImageAttrib attr : oattrs) {
      ImageAttrib nat = new ImageAttrib(attr);
      m_OrigAttrs.add(nat);
    }
    init(imagingProxy, source, cuser, cdimage);
  }

  /**
   * Opens the dialog for one image of a stack. A null or empty stack, or an index outside 0 to
   * size-1, disposes the dialog at once and returns, leaving every widget and field unset.
   */
  public ImgPropertiesDlg(Frame owner, IImagingProxy imagingProxy, Component source,
    CUser cuser, ArrayList<CDecodedImage> cdimageStack, int indexOfCurImage)
  {
    super(owner, ResBase.L_IMAGE_PROPERTIES, true);

    if (null == cdimageStack || cdimageStack.isEmpty() || indexOfCurImage < 0
      || indexOfCurImage >= cdimageStack.size()) {
      dispose();
      return;
    }

    m_IsInStackMode = true;

    // The shown position counts down from the stack size. With 5 images, index 0 shows "5/5" and
    // index 4 shows "1/5".
    String title = super.getTitle() + " [" + ResBase.T_IMAGE_STACK.toUpperCase() + " "
      + String.valueOf(cdimageStack.size() - indexOfCurImage) + "/"
      + String.valueOf(cdimageStack.size()) + "]";

    super.setTitle(title);

    m_CDImage = cdimageStack.get(indexOfCurImage);
    m_CDImageStack = cdimageStack;
    LinkedList<ImageAttrib> oattrs = m_CDImage.getCImage().getAttributes();
    m_OrigAttrs = new LinkedList<ImageAttrib>();
    for (ImageAttrib attr : oattrs) {
      ImageAttrib nat = new ImageAttrib(attr);
      m_OrigAttrs.add(nat);
    }
    init(imagingProxy, source, cuser, m_CDImage);

  }

  /**
   * Stores the proxy and user, makes the working ImageInfo copy, and resets the clean state of
   * both the copy and the image's own info before any edit. It creates the tooth range panel
   * before create_GUI, because create_GUI reads that panel's size, and positions the dialog
   * relative to source when one is given.
   */
  public void init(IImagingProxy imagingProxy, Component source, CUser cuser, CDecodedImage cdimage)
  {
    m_ImagingProxy = imagingProxy;
    m_CUser = cuser;
    m_CImage = cdimage.getCImage();
    m_ImageInfo = new ImageInfo(m_CImage.getImageInfo());
    m_ImageInfo.setClean();
    m_CImage.getImageInfo().setClean();
    m_ToothRangePanel = new ToothRangePanel(m_ImageInfo.getToothMask());
    create_GUI();
    if (source != null) {
      setLocationRelativeTo(source);
    }
  }

  /**
   * Builds the three tabs and the OK/Cancel bar. The order of steps matters here: the orientation
   * panel must exist before the panels are sized the same, the DICOM status panel must be built
   * before createParamTables reads the storage status strings, and the comments panel width
   * depends on the finished parameter panel.
   */
  protected void create_GUI()
  {
    m_TabPane = new JTabbedPane(JTabbedPane.NORTH);
    Container contentPane = getContentPane();

    ////////////
    // general

    JPanel propertiesPanel = PanelFactory.createEmptyPanel(1);
    JPanel diagnosePanel = new JPanel();
    diagnosePanel.setLayout(new BorderLayout());
    // Horizontal row that holds the type/date column, the orientation column, file info, X-ray
    // parameters and DICOM status.
    JPanel paramPanel = PanelFactory.createEmptyPanel(0);

    JPanel panel = PanelFactory.createEmptyPanel(1);
    // PM images get a read-only image type selector; the pixel size field and the exposure date
    // are also restricted for them elsewhere.
    boolean readOnly = m_CImage.isPmImage();
    JPanel typePanel = createImageTypePanel(readOnly);
    JPanel expDatePanel = createExpDatePanel();
    panel.add(typePanel);
    panel.add(Box.createVerticalGlue());
    panel.add(expDatePanel);
    paramPanel.add(panel);

    // In stack mode the orientation and mirror controls are disabled. Rotating a single frame of a
    // stack is not supported here.
    JPanel orPanel = createOrientationPanel(m_IsInStackMode);
    int type = m_ImageInfo.getImageType();
    Dimension d = orPanel.getMinimumSize();
    // Pins the orientation column to its minimum size so that the makeSameSize calls below start
    // from fixed widths.
    orPanel.setPreferredSize(new Dimension(d));
    orPanel.setMaximumSize(new Dimension(d));
    paramPanel.add(orPanel);

    // container panels will be resized to the max of their sub-components
    JComponent[] panelsTop = { typePanel, m_OrientationPanel };
    // m_OrientationPanel and m_MirrorPanel are assigned inside createOrientationPanel, so that
    // call must come before these arrays are built.
    LayoutTools.makeSameSize(panelsTop, (short) 2);
    JComponent[] panelsBottom = { m_MirrorPanel, expDatePanel };
    LayoutTools.makeSameSize(panelsBottom, (short) 2);

    JPanel imgPanel = PanelFactory.createEmptyPanel(0);
    m_ImagePanel = new IntraOffsetPanel();

    propertiesPanel.add(imgPanel);
    JPanel fileInfoPanel = createFileInfoPanel();
    paramPanel.add(fileInfoPanel);

    // an additional temporary image is needed for rotations and mirrors
    LinkedList<CImageOp> imageOps = m_CDImage.getCImage().getImageOps();
    // Attributes and annotations are cloned so that preview changes, such as the storage flag or
    // the intraoral offset, do not reach the stored image until onOK copies them.
    LinkedList<ImageAttrib> imageAttribs = m_CDImage.getCImage().cloneAttributes();
    LinkedList<CAnnotation> imageAnnos = m_CDImage.getCImage().cloneCAnnotations();
    LinkedList<Implant> imageImps = m_CDImage.getCImage().getImplants();
    // The preview uses m_ImageInfo itself, so the type and orientation edits made in the working
    // info are also seen by the preview image.
    CImage cimage = new CImage(m_ImageInfo, null, imageAttribs, null, null, imageAnnos, imageOps,
      imageImps);
    m_TmpImage = new CDecodedImage(cimage);

    // container and filler panels will be resized to the max of other components on the same line
    JComponent[] components2 = { typePanel, expDatePanel };
    LayoutTools.makeSameSize(components2, (short) 1);

    // x-ray params are not set for photographs
    if (!m_CImage.isPmImage() || type != 4) {
      // The X-ray field block is left out only for PM images of type 4. In that case the X-ray
      // field references stay null.
      JPanel xrayParamPanel = createXRayParamsPanel();
      paramPanel.add(xrayParamPanel);
    }

    // DICOM
    JPanel dcmPanel = createDicomStatusPanel();
    // createDicomStatusPanel returns null when it has neither a storage checkbox nor a status
    // block to show.
    if (null != dcmPanel) {
      paramPanel.add(dcmPanel);
    }

    propertiesPanel.add(paramPanel);
    propertiesPanel.add(PanelFactory.createFillerY());

    // container and filler panels will be resized to the max of other containers on the same line
    JPanel commentsPanel = createCommentsPanel(paramPanel.getPreferredSize().width);
    // Widens the comments field up to the parameter row's preferred width, then makes both
    // containers the same size.
    JComponent[] components = { paramPanel, commentsPanel };
    LayoutTools.makeSameSize(components, (short) 1);

    propertiesPanel.add(commentsPanel);

    propertiesPanel.add(PanelFactory.createFillerY());

    // image and tooth range pane, common
    imgPanel.add(Box.createHorizontalGlue());
    // Horizontal glue on both sides centres the preview and, below it, the tooth range panel.
    imgPanel.add(m_ImagePanel);
    imgPanel.add(Box.createHorizontalGlue());

    JPanel trPanel = PanelFactory.createEmptyPanel(0);
    trPanel.add(Box.createHorizontalGlue());
    trPanel.add(m_ToothRangePanel);
    trPanel.add(Box.createHorizontalGlue());
    propertiesPanel.add(trPanel);
    propertiesPanel.add(PanelFactory.createFillerY());

    d = m_ToothRangePanel.getPreferredSize();

    if (UITools.isInSmallXMode() || UITools.isInSmallYMode()) {
      d.width /= 2;
    }

    // First sizing of the preview: a square as wide as the tooth panel, at half width in either
    // small mode. The size is set again after pack once the dialog width is known.
    LayoutTools.setComponentSize(m_ImagePanel, d.width, d.width);

    // prepare temp image, fill with data from src image
    m_TmpImage.setImage(m_CDImage.getOrigImage());
    // Fills the preview from the original decoded pixels and then applies the preview's own info
    // and operations.
    m_TmpImage.regenerateImage();
    m_ImagePanel.setImage(m_TmpImage);

    propertiesPanel.add(PanelFactory.createFillerY());

    ///////////////
    // Diagnosis

    m_DiagTextArea = new RxTextArea(0);
    // The diagnosis area wraps at word boundaries and starts with the image's saved diagnosis.
    m_DiagTextArea.setMaxLength(5000);
    m_DiagTextArea.setLineWrap(true);
    m_DiagTextArea.setWrapStyleWord(true);
    if (null != m_CImage) {
      String savedDiagnosis = m_CImage.getDiagnose();
      m_DiagTextArea.setText(savedDiagnosis);
    }

    diagnosePanel.add(m_DiagTextArea, BorderLayout.CENTER);

    // Builds the read-only parameter listing. It relies on the DICOM storage strings and the
    // storage checkbox set up above.
    JPanel parameterPanel = createParamTables();

    m_TabPane.add(ResImg.TAB_GENERAL, propertiesPanel);
    m_TabPane.add(ResImg.TAB_DIAGNOSIS, diagnosePanel);
    m_TabPane.add(ResBase.L_ALL_PARAMETERS, parameterPanel);
    contentPane.add(m_TabPane);
    ((JComponent) contentPane).setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 4));

    // The OK/Cancel bar is added by the RxDialog base class, and onOK and onCancel below handle
    // its two buttons.
    JPanel okCancelPanel = addOkCancelPanel();
    okCancelPanel.setAlignmentX(.5f);

    // pack must come before the second preview sizing, because getWidth is only meaningful once
    // the dialog is laid out.
    pack();

    if (m_ImagePanel != null) {
      d = m_ToothRangePanel.getPreferredSize();
      // The preview width follows the packed dialog width minus a fixed 18-pixel margin, and its
      // height follows the tooth panel width. Each dimension is halved in its matching small mode.
      int w = getWidth() - 18;
      if (UITools.isInSmallXMode()) {
        w /= 2;
      }

      if (UITools.isInSmallYMode()) {
        d.width /= 2;
      }

      LayoutTools.setComponentSize(m_ImagePanel, w, d.width);
    }

  }

  /**
   * Clears the selected text in the comments field when the general tab is active, or in the
   * diagnosis area when the diagnosis tab is active. On the parameter tab it does nothing.
   */
  public void deleteSelectedText()
  {
    int index = m_TabPane.getSelectedIndex();
    if (index == 0) {
      m_CommentsField.replaceSelection("");
    }
    else if (index == 1) {
      m_DiagTextArea.replaceSelection("");
    }
  }

  /**
   * Builds three stacked, titled tables: device parameters from the image, general image facts,
   * and DICOM tags. Only the DICOM table can be edited, through cell editing and its Edit, Add and
   * Delete buttons. Each table's height is sized from its row count.
   */
  public JPanel createParamTables()
  {

    // Type 3 is the intraoral value, matching the radio button list in createImageTypePanel. It
    // hides the resolution row.
    boolean isIntra = m_CImage.getImageInfo().getImageType() == 3;

    /*
     * ImageParams
     */

    Vector<Vector<String>> pars = new Vector<Vector<String>>();

    class DP extends DidapiParams
    {
      public DP()
      {

      }
    }
    new DP();

    // Each flag records whether the "Frame n" header for parameter range n100 to n119 has already
    // been written, so that each frame's header appears only once.
    boolean frame1header = false;
    boolean frame2header = false;
    boolean frame3header = false;
    boolean frame4header = false;

    if (m_CImage.getImageParams() != null) {

      // Parameters are listed in the order the image holds them. A header is written at the first
      // parameter of each frame range, so frame parameters that are not grouped together split
      // under that single header.
      for (ImageParam p : m_CImage.getImageParams()) {
        Vector<String> par = new Vector<String>();
        int frameno = -1;

        // For example, if the first frame-1 parameter is 1105, a "Frame 1" row and a dashes row
        // are added before it, and every later 11xx parameter gets no header.
        if (p.getParamNumber() >= 1100 && p.getParamNumber() <= 1119 && frame1header == false) {
          frameno = 1;
          frame1header = true;
        }

        if (p.getParamNumber() >= 1200 && p.getParamNumber() <= 1219 && frame2header == false) {
          frameno = 2;
          frame2header = true;
        }

        if (p.getParamNumber() >= 1300 && p.getParamNumber() <= 1319 && frame3header == false) {
          frameno = 3;
          frame3header = true;
        }

        if (p.getParamNumber() >= 1400 && p.getParamNumber() <= 1419 && frame4header == false) {
          frameno = 4;
          frame4header = true;
        }

        // The header is pushed as its own two-cell row, and par then starts fresh for the
        // parameter itself.
        if (frameno > 0) {
          par.add(ResBase.L_FRAME + " " + frameno);
          par.add("------------------------------------------");
          pars.add(par);
          par = new Vector<String>();
        }

        // Set only by the default branch, so parameter numbers not listed below add no row. A
        // frame header may still have been written for them.
        boolean unknown = false;

        // Frame-specific numbers differ from the base number by 1000 plus 100 per frame. For
        // example, voltage is 100 on its own and 1100, 1200, 1300 or 1400 per frame.
        switch (p.getParamNumber()) {

          case 100:
          case 1100:
          case 1200:
          case 1300:
          case 1400: {

            par.add(ResImg.L_XRAY_VOLTAGE);
            par.add(String.format(Locale.US, "%.0f", p.getDoubleValue()));

            break;
          }

          case 101:
          case 1101:
          case 1201:
          case 1301:
          case 1401: {

            par.add(ResImg.L_XRAY_CURRENT);
            par.add(String.format(Locale.US, "%.1f", p.getDoubleValue()));

            break;
          }

          case 102:
          case 1102:
          case 1202:
          case 1302:
          case 1402: {

            par.add(ResImg.L_XRAY_EXP_TIME);
            par.add(String.format(Locale.US, "%.3f", p.getDoubleValue()));

            break;
          }

          case 106: {

            par.add(ResBase.L_MAGNIFICATION);

            // Stored magnification is first divided by 100. If the result is below 0.05, the
            // stored value is used as is. For example, 120 becomes 1.2, while 3 would become 0.03
            // and is therefore shown as 3.0.
            double mag = p.getDoubleValue() / 100.0;
            if (mag < 0.05) {
              mag = mag * 100.0;
            }

            par.add(String.format(Locale.US, "%.1f", mag));

            break;
          }

          case 107: {

            par.add(ResImg.L_XRAY_DAP);
            par.add(String.format(Locale.US, "%.0f", p.getDoubleValue()));

            break;
          }

          case 108: {

            // Resolution codes: 2 is shown as high, 3 as medium, and anything else as normal. The
            // row is left out for intraoral images.
            if (!isIntra) {
              par.add(ResBase.L_RESOLUTION);

              switch ((int) p.getDoubleValue()) {
                case 2:
                  par.add(RxText.L_HIGH);
                  break;
                case 3:
                  par.add(RxText.L_MEDIUM);
                  break;
                default:
                  par.add(RxText.L_NORMAL);
                  break;
              }
            }

            break;
          }

          // not displayed
          case 109:
          // continue skips the parameter completely. No row is added, but a frame header is not
          // involved because these numbers are outside the frame ranges.
          case 502:
          case 503:
          case 504: {
            continue;
          }

          case 110: // device id
          {
            par.add(ResBase.L_DEVICE_NAME);
            par.add(p.getStringValue());
          }
            break;
          case 111: {
            par.add(ResBase.L_SW_VERSION);
            par.add(p.getStringValue());
          }
            break; // software version

          case 200:
            par.add(ResBase.L_SENSOR_TYPE);
            par.add(p.getStringValue());
            break;
          case 300:
            par.add(ResBase.L_PROGRAM);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 500:
            par.add(ResImg.L_XRAY_SERIAL_NUMBER);
            par.add(p.getStringValue());
            break;

          case 508:
            par.add(ResBase.L_EQN_VALUE);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1007: // Segmentation Mask X
            par.add(ResBase.L_SEGMENTATION_MASK_X);

            // The mask is stored with inverted bits. After the NOT, bit k-1 set means segment k is
            // on. For example, a stored 0 shows "12345", and a stored 2 clears bit 1 and shows
            // "1-345".
            int nshortVal = ~(int) p.getDoubleValue();
            String szMask = "";

            // Segments 1 to 5 are read from the five lowest bits. The Y mask below uses only three
            // bits and so shows at most "123".
            for (short nSeg = 1; nSeg <= 5; nSeg++) {
              int nOn = (nshortVal >> (nSeg - 1)) & 1;

              if (nOn > 0) {
                szMask += String.format(Locale.US, "%d", nSeg);
              }
              else {
                szMask += "-";
              }
            }
            par.add(szMask);

            break;

          case 1008: // Segmentation Mask Y
            par.add(ResBase.L_SEGMENTATION_MASK_Y);

            nshortVal = ~(int) p.getDoubleValue();
            szMask = "";

            for (short nSeg = 1; nSeg <= 3; nSeg++) {
              int nOn = (nshortVal >> (nSeg - 1)) & 1;

              if (nOn > 0) {
                szMask += String.format(Locale.US, "%d", nSeg);
              }
              else {
                szMask += "-";
              }
            }

            par.add(szMask);
            break;

          // Codes other than 0 or 1 add only the label, giving a row with no value cell. The same
          // holds for tomo jaw, side and size below.
          case 1009: // Tomo type (0=narrow, 1=transversal)
            par.add(ResBase.L_TOMO_TYPE);
            switch ((int) p.getDoubleValue()) {
              case 0:
                par.add(ResBase.L_TOMO_NARROW);
                break;
              case 1:
                par.add(ResBase.L_TOMO_TRANS);
                break;
            }
            break;

          case 1010: // tomo layer position
            par.add(ResBase.L_LAYER_POSITION);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1015: // PA ruler
            par.add(ResBase.L_PA_RULER);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1004: // Jaw shape (1=Squared, 2=Protrusive)
          // Jaw shape codes: 1 is square and 2 is protrusive, and any other value is shown as
          // normal. The same rule maps jaw size to large, narrow or normal.
          case 1111: // Jaw shape (1=Squared, 2=Protrusive)
          case 1211: // Jaw shape (1=Squared, 2=Protrusive)
          case 1311: // Jaw shape (1=Squared, 2=Protrusive)
          case 1411: // Jaw shape (1=Squared, 2=Protrusive)

            par.add(ResBase.L_JAW_SHAPE);
            switch ((int) p.getDoubleValue()) {
              case 1:
                par.add(ResBase.L_JAW_SHAPE_SQUARE);
                break;
              case 2:
                par.add(ResBase.L_JAW_SHAPE_PROTRUSIVE);
                break;
              default:
                par.add(ResBase.L_JAW_SHAPE_NORMAL);
                break;
            }
            break;

          case 1005: // Jaw size (1=Large, 2=Narrow )
          case 1112: // Jaw size (1=Large, 2=Narrow )
          case 1212: // Jaw size (1=Large, 2=Narrow )
          case 1312: // Jaw size (1=Large, 2=Narrow )
          case 1412: // Jaw size (1=Large, 2=Narrow )
            par.add(ResBase.L_JAW_SIZE);
            switch ((int) p.getDoubleValue()) {
              case 1:
                par.add(ResBase.L_JAW_SIZE_LARGE);
                break;
              case 2:
                par.add(ResBase.L_JAW_SIZE_NARROW);
                break;
              default:
                par.add(ResBase.L_JAW_SIZE_NORMAL);
                break;
            }
            break;

          case 1006: // Child mode
          case 1113: // Child mode
          case 1213: // Child mode
          case 1313: // Child mode
          case 1413: // Child mode
            par.add(ResBase.L_CHILD_MODE);
            par.add((p.getDoubleValue() > 0 ? RxText.L_YES : RxText.L_NO));
            break;

          case 1016: // Left angle
          case 1107: // Left angle
          case 1207: // Left angle
          case 1307: // Left angle
          case 1407: // Left angle
            par.add(ResBase.L_LEFT_ANGLE);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1017: // Right angle
          case 1108: // Right angle
          case 1208: // Right angle
          case 1308: // Right angle
          case 1408: // Right angle
            par.add(ResBase.L_RIGHT_ANGLE);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1109: // Left position
          case 1209: // Left position
          case 1309: // Left position
          case 1409: // Left position
            par.add(ResBase.L_LEFT_POS);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1110: // Right position
          case 1210: // Right position
          case 1310: // Right position
          case 1410: // Right position
            par.add(ResBase.L_RIGHT_POS);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1103: // "Tomo X"
          case 1203: // "Tomo X"
          case 1303: // "Tomo X"
          case 1403: // "Tomo X"

            par.add(ResBase.L_TOMO_X);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1104: // "Tomo Y"
          case 1204: // "Tomo Y"
          case 1304: // "Tomo Y"
          case 1404: // "Tomo Y"

            par.add(ResBase.L_TOMO_Y);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1106: // Layer thickness
          case 1206: // Layer thickness
          case 1306: // Layer thickness
          case 1406: // Layer thickness

            par.add(ResBase.L_TOMO_LAYER_THICKNESS);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1114: // Tomo target
          case 1214: // Tomo target
          case 1314: // Tomo target
          case 1414: // Tomo target
            par.add(ResBase.L_TOMO_TARGET);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1115: // Tomo jaw (0=Lower, 1=Upper, 2=Both )
          case 1215: // Tomo jaw (0=Lower, 1=Upper, 2=Both )
          case 1315: // Tomo jaw (0=Lower, 1=Upper, 2=Both )
          case 1415: // Tomo jaw (0=Lower, 1=Upper, 2=Both )
            par.add(ResBase.L_TOMO_JAW);
            switch ((int) p.getDoubleValue()) {
              case 0:
                par.add(ResBase.L_TOMO_JAW_LOWER);
                break;
              case 1:
                par.add(ResBase.L_TOMO_JAW_UPPER);
                break;
              case 2:
                par.add(ResBase.L_TOMO_JAW_BOTH);
                break;
            }
            break;

          case 1116: // Tomo side (0=Left, 1=Right)
          case 1216: // Tomo side (0=Left, 1=Right)
          case 1316: // Tomo side (0=Left, 1=Right)
          case 1416: // Tomo side (0=Left, 1=Right)
            par.add(ResBase.L_TOMO_SIDE);
            switch ((int) p.getDoubleValue()) {
              case 0:
                par.add(ResBase.L_TOMO_LEFT);
                break;
              case 1:
                par.add(ResBase.L_TOMO_RIGHT);
                break;
            }
            break;

          case 1117: // Distance
          case 1217: // Distance
          case 1317: // Distance
          case 1417: // Distance
            par.add(ResBase.L_TOMO_DISTANCE);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1118: // Angle
          case 1218: // Angle
          case 1318: // Angle
          case 1418: // Angle
            par.add(ResBase.L_TOMO_ANGLE);
            par.add(Integer.toString((int) p.getDoubleValue()));
            break;

          case 1119: // Tomo size (0=standard, 1=full)
          case 1219: // Tomo size (0=standard, 1=full)
          case 1319: // Tomo size (0=standard, 1=full)
          case 1419: // Tomo size (0=standard, 1=full)
            par.add(ResBase.L_TOMO_SIZE);
            switch ((int) p.getDoubleValue()) {
              case 0:
                par.add(ResBase.L_TOMO_SIZE_STANDARD);
                break;
              case 1:
                par.add(ResBase.L_TOMO_SIZE_FULL);
                break;
            }
            break;

          case 1000: {
            // Program numbers of 100000000 or more add no label or value. Since unknown stays
            // false, an empty row is still added.
            int ppno = (int) p.getDoubleValue();
            // only display program if its number is small enough
            if (ppno < 100000000) {
              par.add(ResBase.L_PROGRAM);
              par.add(Integer.toString(ppno));
            }
            break;
          }
          case 1001: {
            par.add(ResBase.L_PROGRAM_MAIN_NAME);
            par.add(p.getStringValue());
            break;
          }
          case 1002: {
            par.add(ResBase.L_PROGRAM_SUB_NAME);
            par.add(p.getStringValue());
            break;
          }
          case 1003: {
            // Frame counts of zero or less add no label; only positive counts are shown.
            int frames = (int) p.getDoubleValue();
            if (frames > 0) {
              par.add(ResBase.L_NUMBER_OF_FRAMES);
              par.add(Integer.toString(frames));
            }
            break;
          }

          default:

            unknown = true;

        } // switch ( p.getParamNumber() )

        // Parameters that reach a known case, including those that added nothing, are appended as
        // rows here.
        if (!unknown) {
          pars.add(par);
        }
      }
    }

    // RxTable
    Vector<String> colnames = new Vector<String>();
    colnames.add("Parameter");
    colnames.add("Value");

    // Device parameters are display only, so every cell refuses editing.
    @SuppressWarnings("serial")
    DefaultTableModel DIDAPIParmsModel = new DefaultTableModel(pars, colnames) {
      @Override
      public boolean isCellEditable(int row, int column)
      {
        return false;
      }
    };

    RxTable DIDAPIParmsTable = new RxTable(DIDAPIParmsModel);
    // Removing the header leaves a bare two-column list; the column names are never shown.
    DIDAPIParmsTable.setTableHeader(null);

    JScrollPane DIDAPIParmsScroll = new JScrollPane(DIDAPIParmsTable);

    /*
     * CImage Parms
     */

    pars = new Vector<Vector<String>>();
    // Second table: facts taken from the image info and attributes. Rows are only displayed and
    // cannot be edited.
    Vector<String> par = new Vector<String>();

    par.add(RxText.L_IMAGE_TYPE);
    // Type codes 1 to 5 map to the same labels as the radio buttons. Any other code shows a blank.
    int type = m_CImage.getImageInfo().getImageType();
    String strType = " ";
    if (type == 1) strType = RxText.L_PANORAMIC;
    else if (type == 2) strType = RxText.L_CEPHALOMETRIC;
    else if (type == 3) strType = RxText.L_INTRAORAL;
    else if (type == 4) strType = RxText.L_PHOTO;
    else if (type == 5) strType = RxText.L_CBCT;
    par.add(strType);
    pars.add(par);
    par = new Vector<String>();

    par.add(ResBase.L_EXPOSURE_DATE);
    par.add(RxTimeTools.formatDate(m_CImage.getImageInfo().getImageDate()));
    pars.add(par);
    par = new Vector<String>();

    // The layer row appears only when attribute 170 exists.
    ImageAttrib sml = m_CImage.getAttrib(170);

    if (sml != null) {
      par.add(ResBase.L_LAYER);
      par.add(Integer.toString(sml.getIntValue()));
      pars.add(par);
      par = new Vector<String>();
    }

    // pregnancy
    int pr = m_CImage.getIntAttrib(50);
    if (pr > 0) {
      par.add(ResBase.L_PREGNANT_DURING_EXPOSURE);
      par.add(RxText.L_YES);
      pars.add(par);
      par = new Vector<String>();
    }

    par.add(ResBase.L_ROTATION_ANGLE);
    par.add(Integer.toString(m_CImage.getImageInfo().getRotationAngle()));
    pars.add(par);
    par = new Vector<String>();

    par.add(ResBase.L_MIRRORED);
    par.add(m_CImage.isMirrored() ? RxText.L_YES : RxText.L_NO);
    pars.add(par);
    par = new Vector<String>();

    par.add(ResImg.L_PIXEL_SIZE);
    par.add(Integer.toString(m_CImage.getImageInfo().getPixelSize()));
    pars.add(par);
    par = new Vector<String>();

    BufferedImage image = m_CDImage.getOrigImage();
    int width = image.getWidth();
    int height = image.getHeight();
    int depth = ImageTools.getBitDepth(image);

    par.add(ResImg.L_BITS_PER_PIXEL);
    par.add(Integer.toString(depth));
    pars.add(par);
    par = new Vector<String>();

    par.add(RxText.L_WIDTH);
    par.add(Integer.toString(width));
    pars.add(par);
    par = new Vector<String>();

    par.add(RxText.L_HEIGHT);
    par.add(Integer.toString(height));
    pars.add(par);
    par = new Vector<String>();

    par.add(ResImg.L_IMAGE_FORMAT);
    par.add(m_CImage.getImageInfo().getImageFormat());
    pars.add(par);
    par = new Vector<String>();

    if (m_CImage.getStringAttrib(2) != null) {
      par.add(ResBase.L_COMMENTS);
      par.add(m_CImage.getStringAttrib(2));
      pars.add(par);
      par = new Vector<String>();
    }

    if (m_CImage.getDiagnose() != null && m_CImage.getDiagnose().trim().length() > 0) {
      par.add(ResImg.TAB_DIAGNOSIS);
      par.add(m_CImage.getDiagnose());
      pars.add(par);
      par = new Vector<String>();
    }

    if (m_CImage.getImageInfo().getToothMask() != 0) {
      par.add(ResBase.L_TOOTH_SITES);
      ToothMask tm = new ToothMask(m_CImage.getImageInfo().getToothMask());
      String qstr = tm.makeQuadString(RxSettings.getGN(100, 0));
      par.add(qstr);
      pars.add(par);
      par = new Vector<String>();
    }

    // The capturer comes from attribute 23 when it is positive, otherwise from the image info's
    // operator ID, and is then resolved to a name through the database.
    int operatorid = m_CImage.getIntAttrib(23);
    if (operatorid <= 0) {
      operatorid = m_CImage.getImageInfo().getOperatorID();
    }
    par.add(ResBase.L_IMAGE_CAPTURER);
    par.add(DbTools.getName(operatorid));
    pars.add(par);
    par = new Vector<String>();

    int wsid = m_CImage.getIntAttrib(22);
    if (wsid > 0) {
      par.add(ResBase.L_CAPTURE_WORKSTATION);
      par.add(DbTools.getDeviceName(wsid));
      pars.add(par);
      par = new Vector<String>();
    }

    // The image source value indexes this array directly: 0 is blank, 1 is PM sensor, and so on up
    // to 6 for DICOM.
    String[] sources = { " ", ResBase.L_PM_SENSOR, ResBase.L_PM_CAMERA, ResBase.L_IMPORTED,
      ResBase.L_CR_SCANNER, ResBase.L_TWAIN, ResBase.L_DICOM,
    };

    par.add(ResBase.L_IMAGE_SOURCE);
    par.add(sources[m_CImage.getImageInfo().getImageSource()]);
    pars.add(par);
    par = new Vector<String>();

    // The cloud source row is added whenever attribute 105 exists, even when it is empty. The HSA
    // rows below need a non-empty value.
    String cloudSource = m_CImage.getStringAttrib(105);
    if (null != cloudSource) {
      par = new Vector<String>();
      par.add(ResBase.L_CLOUD_SOURCE);
      par.add(cloudSource);
      pars.add(par);
    }

    if (m_CImage.getStringAttrib(150) != null && m_CImage.getStringAttrib(150).length() > 0) {
      par.add("HSA-Provider-ID");
      par.add(m_CImage.getStringAttrib(150));
      pars.add(par);
      par = new Vector<String>();
    }

    if (m_CImage.getStringAttrib(151) != null && m_CImage.getStringAttrib(151).length() > 0) {
      par.add("HSA-Scanner-ID");
      par.add(m_CImage.getStringAttrib(151));
      pars.add(par);
      par = new Vector<String>();
    }

    if (m_CImage.getStringAttrib(152) != null && m_CImage.getStringAttrib(152).length() > 0) {
      par.add("HSA-Clinic-ID");
      par.add(m_CImage.getStringAttrib(152));
      pars.add(par);
      par = new Vector<String>();
    }

    // RxTable
    colnames = new Vector<String>();
    colnames.add("Parameter");
    colnames.add("Value");

    @SuppressWarnings("serial")
    DefaultTableModel CImageParmsModel = new DefaultTableModel(pars, colnames) {
      @Override
      public boolean isCellEditable(int row, int column)
      {
        return false;
      }
    };

    RxTable CImageParmsTable = new RxTable(CImageParmsModel);
    CImageParmsTable.setTableHeader(null);

    JScrollPane CImageParmsScroll = new JScrollPane(CImageParmsTable);

    pars = new Vector<Vector<String>>();
    par = new Vector<String>();

    // linkedAttrs maps each DICOM table row, by index, to the attribute number it edits. Rows with
    // 0, or rows past its end such as the storage rows, cannot be edited. allAttrs always holds
    // all eight editable tags in a fixed order, which the Add menu relies on.
    final ArrayList<Integer> linkedAttrs = new ArrayList<Integer>();
    final ArrayList<Integer> allAttrs = new ArrayList<Integer>();
    // Alias to the row data vector, so that the model overrides and listeners can replace a row's
    // value cell.
    final Vector<Vector<String>> linkedVals = pars;

    // Each tag present as a string attribute adds a row and a matching linkedAttrs entry at the
    // same position. Row i of these leading rows therefore edits linkedAttrs[i].
    if (m_CImage.getStringAttrib(3) != null) {
      par.add(ResBase.L_IMAGE_INSTANCE_UID);
      par.add(m_CImage.getStringAttrib(3));
      pars.add(par);
      par = new Vector<String>();
      linkedAttrs.add(3);
    }

    // Added whether or not the tag is present, so that index 0 of allAttrs always means attribute
    // 3.
    allAttrs.add(3);

    if (m_CImage.getStringAttrib(4) != null) {
      par.add(ResBase.L_STUDY_INSTANCE_UID);
      par.add(m_CImage.getStringAttrib(4));
      pars.add(par);
      par = new Vector<String>();
      linkedAttrs.add(4);
    }

    allAttrs.add(4);

    if (m_CImage.getStringAttrib(16) != null) {
      par.add(ResBase.L_SERIES_INSTANCE_UID);
      par.add(m_CImage.getStringAttrib(16));
      pars.add(par);
      par = new Vector<String>();
      linkedAttrs.add(16);
    }

    allAttrs.add(16);

    if (m_CImage.getStringAttrib(5) != null) {
      par.add(RxText.L_ACCESSION_NUMBER);
      par.add(m_CImage.getStringAttrib(5));
      pars.add(par);
      par = new Vector<String>();
      linkedAttrs.add(5);
    }

    allAttrs.add(5);

    if (m_CImage.getStringAttrib(182) != null) {
      par.add(RxText.L_REFERRING_PHYSICIAN);
      par.add(m_CImage.getStringAttrib(182));
      pars.add(par);
      par = new Vector<String>();
      linkedAttrs.add(182);
    }

    allAttrs.add(182);

    if (m_CImage.getStringAttrib(184) != null) {
      par.add(RxText.L_REQUESTING_PHYSICIAN);
      par.add(m_CImage.getStringAttrib(184));
      pars.add(par);
      par = new Vector<String>();
      linkedAttrs.add(184);
    }

    allAttrs.add(184);

    if (m_CImage.getStringAttrib(183) != null) {
      par.add(RxText.L_PERFORMING_PHYSICIAN);
      par.add(m_CImage.getStringAttrib(183));
      pars.add(par);
      par = new Vector<String>();
      linkedAttrs.add(183);
    }

    allAttrs.add(183);

    if (m_CImage.getStringAttrib(6) != null) {
      par.add(RxText.L_MODALITY);
      par.add(m_CImage.getStringAttrib(6));
      pars.add(par);
      par = new Vector<String>();
      linkedAttrs.add(6);
    }

    allAttrs.add(6);

    // The scheduled-storage row reflects the checkbox state at build time and is not updated when
    // the box is toggled.
    if (m_DicomStorageCheckBox != null) {
      par.add(ResBase.L_IMAGE_IS_SCHEDULED_TO_BE_STORED);
      par.add(m_DicomStorageCheckBox.isSelected() ? RxText.L_YES : RxText.L_NO);
      pars.add(par);
      par = new Vector<String>();
    }

    // storage info
    ImageAttrib attr = m_CImage.getAttrib(102);

    // The storage rows read attribute 102 from the in-memory image, while the status and
    // commitment text come from createDicomStatusPanel, which may have queried the server.
    if (attr != null) {

      par.add(AdmText.L_STORAGE + " " + ResBase.L_DESTINATION);
      par.add(attr.getStringValue());
      pars.add(par);
      par = new Vector<String>();

      if (m_DicomStorageStatus != null) {
        par.add(ResBase.L_STORAGE_STATUS);
        par.add(RxTimeTools.formatDate(attr.getUpdatedDate()) + " "
          + RxTimeTools.formatTime(attr.getUpdatedTime()) + " " + m_DicomStorageStatus);
        pars.add(par);
        par = new Vector<String>();
      }

      // The commitment row needs both attribute 103 and a commitment status text, which is set
      // only when the status block was built.
      attr = m_CImage.getAttrib(103);

      if (attr != null) {
        if (m_DicomStorageCommitmentStatus != null) {
          par.add(AdmText.L_STORAGE + " " + ResBase.L_COMMITMENT);
          par.add(RxTimeTools.formatDate(attr.getUpdatedDate()) + " "
            + RxTimeTools.formatTime(attr.getUpdatedTime()) + " " + m_DicomStorageCommitmentStatus);
          pars.add(par);
          par = new Vector<String>();
        }
      }

    }

    // RxTable
    colnames = new Vector<String>();
    colnames.add("Parameter");
    colnames.add("Value");

    @SuppressWarnings("serial")
    DefaultTableModel DICOMParmsModel = new DefaultTableModel(pars, colnames) {
      @Override
      public boolean isCellEditable(int row, int column)
      {
        // Only the value column of rows backed by a non-zero linkedAttrs entry can be edited.
        // Label cells and storage rows stay read-only.
        if (column == 1 && row < linkedAttrs.size() && linkedAttrs.get(row) > 0) {
          return true;
        }
        else
          return false;
      }

      // Replaces normal cell storage. Accepted values are written straight to the image attribute
      // and then into the row vector. Rejected or declined edits leave both unchanged.
      @Override
      public void setValueAt(Object value, int row, int column)
      {

        // Non-string values and label-column edits are ignored.
        if (value != null && value instanceof String) {
          if (column == 1 && row < linkedAttrs.size()) {
            int attrno = linkedAttrs.get(row);
            String vs = (String) value;

            if (attrno > 0) {

              // An empty value asks for confirmation. On yes, the attribute is set to null and the
              // cell becomes empty; on no, nothing changes.
              if (vs.length() == 0) {
                int i = JOptionPane.showConfirmDialog(ImgPropertiesDlg.this, null,
                  "Do you want to clear this tag?", JOptionPane.YES_NO_OPTION);

                if (i == JOptionPane.YES_OPTION) {
                  m_CImage.replaceAttribute(attrno, (String) null);
                  linkedVals.get(row).remove(1);
                  linkedVals.get(row).add(1, "");
                }

                return;
              }

              // The checks below only warn. The user can still keep a value that fails them.
              boolean valid = true;

              // modality
              if (attrno == 6) {
                // Modality must be all uppercase letters. "CR" passes, while "Cr" or "C1" triggers
                // the warning.
                int i = vs.length();
                for (int j = 0; j < i; j++) {
                  if (Character.isUpperCase(vs.charAt(j)) == false) {
                    valid = false;
                    break;
                  }
                }
              }

              // physician names
              if (attrno == 182 || attrno == 183 || attrno == 184) {
                // Physician names allow uppercase letters, the caret separator and spaces.
                // "DOE^JOHN" passes, while "Doe^John" triggers the warning.
                int i = vs.length();
                for (int j = 0; j < i; j++) {
                  if (Character.isUpperCase(vs.charAt(j)) == false && vs.charAt(j) != '^'
                    && vs.charAt(j) != ' ') {
                    valid = false;
                    break;
                  }
                }
              }

              // UIDs and accession number
              if (attrno == 3 || attrno == 4 || attrno == 16 || attrno == 5) {
                // UIDs and the accession number allow only digits and dots. "1.2.3" passes, while
                // "1.2.a" triggers the warning.
                int i = vs.length();
                for (int j = 0; j < i; j++) {
                  if (Character.isDigit(vs.charAt(j)) == false && vs.charAt(j) != '.') {
                    valid = false;
                    break;
                  }
                }
              }

              if (valid == false) {
                int i = JOptionPane.showConfirmDialog(
                  ImgPropertiesDlg.this,
                  "Entered value appears to be invalid for this tag.  Accept anyway?",
                  "Invalid value for tag", JOptionPane.YES_NO_OPTION);
                if (i != JOptionPane.YES_OPTION) {
                  return;
                }
              }

              // The attribute changes here, before OK, so only onCancel's restore of m_OrigAttrs
              // can undo it.
              m_CImage.replaceAttribute(attrno, (String) value);
              linkedVals.get(row).remove(1);
              linkedVals.get(row).add(1, (String) value);

            }
          }
        }

      }
    };

    // Editing a DICOM cell moves focus into the editor and selects its whole text, so that typing
    // replaces the old value.
    RxTable DICOMParmsTable = new RxTable(DICOMParmsModel) {
      @Override
      public boolean editCellAt(int row, int column, EventObject e)
      {

        // editorComp is the editor component that JTable sets when editing starts. It is used only
        // when the superclass reports that editing began.
        boolean retval = super.editCellAt(row, column, e);
        if (retval) {
          // Retrieve the table cell editor component
          editorComp.requestFocus();
          if (editorComp instanceof JTextField) {
            final JTextField tf = (JTextField) editorComp;
            // Selecting is deferred until after the current event, so the editor's focus handling
            // does not undo the selection.
            SwingUtilities.invokeLater(new Runnable() {
              public void run()
              {
                tf.selectAll();
              }
            });
          }
        }
        return retval;
      }
    };

    DICOMParmsTable.setTableHeader(null);

    JScrollPane DICOMParmsScroll = new JScrollPane(DICOMParmsTable);

    JPanel parmsPanel = PanelFactory.createEmptyPanel(1);

    JPanel DIDAPIParmsPanel = PanelFactory.createEmptyPanel(1);
    DIDAPIParmsPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_DIDAPI_PARAMETERS));
    DIDAPIParmsPanel.add(DIDAPIParmsScroll);

    JPanel CImageParmsPanel = PanelFactory.createEmptyPanel(1);
    CImageParmsPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_IMAGE_PARAMETERS));
    CImageParmsPanel.add(CImageParmsScroll);

    JPanel DICOMParmsPanel = PanelFactory.createEmptyPanel(0);
    DICOMParmsPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_DICOM_PARAMETERS));
    DICOMParmsPanel.add(DICOMParmsScroll);

    JPanel DICOMButtonPanel = PanelFactory.createEmptyPanel(1);

    DICOMParmsScroll.setAlignmentX(0);
    DICOMParmsScroll.setAlignmentY(0);
    // Edit and Delete start disabled. The selection listener below turns them on only while a row
    // is selected.
    final JButton edit = new JButton(RxText.L_EDIT);
    DICOMButtonPanel.add(edit);
    edit.setEnabled(false);

    // add
    JButton add = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_ADD);
    DICOMButtonPanel.add(add);
    // del
    final JButton del = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DEL);
    del.setEnabled(false);
    DICOMButtonPanel.add(del);

    DICOMButtonPanel.add(Box.createVerticalGlue());

    DICOMParmsPanel.add(DICOMButtonPanel);

    // Add shows a menu of the eight DICOM tags. Picking a tag that already has a string value
    // shows an error instead of adding a second row.
    add.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        // A new menu and listeners are built on every click, so the popup always matches the
        // current tag lists.
        JPopupMenu sel = new JPopupMenu();

        // same order as allAttrs
        final String[] inames = { ResBase.L_IMAGE_INSTANCE_UID, ResBase.L_STUDY_INSTANCE_UID,
          ResBase.L_SERIES_INSTANCE_UID, RxText.L_ACCESSION_NUMBER,
          RxText.L_REFERRING_PHYSICIAN, RxText.L_REQUESTING_PHYSICIAN, RxText.L_PERFORMING_PHYSICIAN,
          RxText.L_MODALITY };

        // All items share one handler. It finds the picked tag by matching the item text against
        // inames, whose order matches allAttrs.
        for (final String name : inames) {
          JMenuItem item = new JMenuItem(name);
          sel.add(item);
          item.addActionListener(new ActionListener() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public void actionPerformed(ActionEvent ae)
            {
              if (ae.getSource() instanceof JMenuItem) {
                JMenuItem seli = (JMenuItem) ae.getSource();
                String mname = seli.getText();

                // c is the position of the matched name. For example, the modality label is the
                // 8th name, so c is 7 and allAttrs[7] gives attribute 6.
                int c = 0;
                for (String oname : inames) {
                  if (mname.equals(oname)) {
                    Integer attrno = allAttrs.get(c);

                    // A tag counts as present only if it has a non-null string value. An attribute
                    // with a null string can be added again.
                    ImageAttrib attribute = m_CImage.getAttrib(attrno);
                    if (attribute != null) {
                      if (attribute.getStringValue() != null) {
                        JOptionPane
                          .showMessageDialog(
                            add,
                            "Select the Parameter and click on Edit to change its value",
                            "Parameter Already Exists", JOptionPane.ERROR_MESSAGE);
                        return;
                      }
                    }

                    // A placeholder value is stored at once, so the new row maps to a real
                    // attribute. Cancel removes it through the attribute restore.
                    m_CImage.replaceAttribute(attrno.intValue(), "Enter Value");

                    Vector rowd = new Vector();
                    rowd.add(mname);
                    rowd.add("Enter Value");

                    // The placeholder row is appended last. The padding loop below makes
                    // linkedAttrs line up with it.
                    DICOMParmsModel.addRow(rowd);
                    DICOMParmsModel.fireTableDataChanged();

                    // Rows that are not linked to a tag get 0, so the new row's index matches
                    // its entry in linkedAttrs.
                    while (linkedAttrs.size() < DICOMParmsModel.getRowCount() - 1) {
                      linkedAttrs.add(0);
                    }
                    linkedAttrs.add(attrno);

                    // Editing of the new last row starts after the menu event has finished, so the
                    // table has processed the added row first.
                    SwingUtilities.invokeLater(new Runnable() {
                      public void run()
                      {
                        int erow = DICOMParmsModel.getRowCount() - 1;
                        DICOMParmsTable.editCellAt(erow, 1);
                      }
                    });

                    break;
                  }
                  c++;
                }
              }
            }
          });
        }

        sel.show(add, 0, 0);
      }
    });

    // Delete clears the selected tag only when its row is backed by a tag. It goes through the
    // model's setValueAt, so the user is asked to confirm.
    del.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent ae)
      {
        int row = DICOMParmsTable.getSelectedRow();

        if (row >= 0 && row < linkedAttrs.size() && linkedAttrs.get(row) > 0) {
          // This triggers the clear-tag confirmation in the model override. On no, the cell keeps
          // its value.
          DICOMParmsModel.setValueAt("", row, 1);

          // The cell is empty only if the user confirmed, in which case the attribute is cleared a
          // second time.
          if (((String) DICOMParmsModel.getValueAt(row, 1)).length() == 0) {
            int attrno = linkedAttrs.get(row);
            m_CImage.replaceAttribute(attrno, (String) null);
          }
        }

      }
    });

    // Edit starts editing the value cell of the selected row. The model's isCellEditable still
    // refuses rows that are not backed by a tag.
    edit.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        int row = DICOMParmsTable.getSelectedRow();
        if (row >= 0) {
          DICOMParmsTable.editCellAt(row, 1);
        }
      }
    });

    // Edit and Delete are enabled only while at least one row is selected.
    DICOMParmsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent lse)
      {
        if (DICOMParmsTable.getSelectedRowCount() > 0) {
          edit.setEnabled(true);
          del.setEnabled(true);
        }
        else {
          edit.setEnabled(false);
          del.setEnabled(false);
        }
      }
    });

    // Each table gets a minimum height of two rows and a preferred height of its row count capped
    // at 20. For example, 35 device rows are sized as 20 rows and scroll.
    Dimension d1m = new Dimension(300,
      2 * (DIDAPIParmsTable.getRowHeight() + DIDAPIParmsTable.getRowMargin()));
    DIDAPIParmsPanel.setMinimumSize(d1m);
    int rows = DIDAPIParmsTable.getRowCount();
    if (rows > 20) {
      rows = 20;
    }

    Dimension d1 = new Dimension(300,
      rows * (DIDAPIParmsTable.getRowHeight() + DIDAPIParmsTable.getRowMargin()));
    DIDAPIParmsPanel.setPreferredSize(d1);

    Dimension d2m = new Dimension(300,
      2 * (CImageParmsTable.getRowHeight() + CImageParmsTable.getRowMargin()));
    CImageParmsPanel.setMinimumSize(d2m);
    rows = CImageParmsTable.getRowCount();
    if (rows > 20) {
      rows = 20;
    }

    Dimension d2 = new Dimension(300,
      rows * (CImageParmsTable.getRowHeight() + CImageParmsTable.getRowMargin()));
    CImageParmsPanel.setPreferredSize(d2);

    // The DICOM panel is at least three button heights tall, so the Edit, Add and Delete column
    // fits even when the table has few rows.
    int dicomph1 = edit.getPreferredSize().height * 3;
    Dimension d3m = new Dimension(300, dicomph1);
    DICOMParmsPanel.setMinimumSize(d3m);
    rows = DICOMParmsTable.getRowCount();
    if (rows > 20) {
      rows = 20;
    }

    int dicomph2 = rows * (DICOMParmsTable.getRowHeight() + DICOMParmsTable.getRowMargin());
    if (dicomph2 < dicomph1) {
      dicomph2 = dicomph1;
    }

    Dimension d3 = new Dimension(300, dicomph2);
    DICOMParmsPanel.setPreferredSize(d3);

    parmsPanel.add(DIDAPIParmsPanel);
    parmsPanel.add(CImageParmsPanel);
    parmsPanel.add(DICOMParmsPanel);
    // Fixed preferred size for the whole tab, whatever the three panels prefer.
    parmsPanel.setPreferredSize(new Dimension(300, 500)); // arbitrary size

    return parmsPanel;
  }

  /**
   * Expects one of the TAB_ constants. Any index outside 0 to 2 is passed to the tab pane
   * unchanged.
   */
  public void setActiveTab(int tab)
  {
    m_TabPane.setSelectedIndex(tab);
  }

  /**
   * Help topic number handed to the RxDialog base class.
   */
  @Override
  protected int getHelpCode()
  {
    return 411;
  }

  /**
   * Commits the edits in a set order: orientation and tooth mask into the working info, then the
   * changed fields into the real image info, then typed values and attributes, and finally
   * comments and diagnosis to every stacked image. The dialog is then disposed.
   */
  @Override
  protected void onOK()
  {
    // image orientation
    m_ImageInfo.setRotationAngle(m_TemplateImage.getOrientation());
    // Both values are first pulled into the working info, so that the comparisons below see the
    // dialog's final state.
    m_ImageInfo.setToothMask(m_ToothRangePanel.getToothMask());

    // The real info object, changed in place. Each field is written only when it differs from the
    // working copy.
    ImageInfo imageInfo = m_CImage.getImageInfo();

    if (m_ImageInfo.getRotationAngle() != imageInfo.getRotationAngle()) {
      imageInfo.setRotationAngle(m_ImageInfo.getRotationAngle());
    }

    if (m_ImageInfo.getIsMirrored() != imageInfo.getIsMirrored()) {
      imageInfo.setIsMirrored(m_ImageInfo.getIsMirrored());
    }

    // tooth mask is applied to all stacked images
    if (m_ImageInfo.getToothMask() != imageInfo.getToothMask()) {
      // Each stacked image's info gets the new mask. This runs only when the mask differs from the
      // current image's own value.
      for (CDecodedImage cdimage : m_CDImageStack) {
        cdimage.getImageInfo().setToothMask(m_ImageInfo.getToothMask());
      }
    }

    // copy image type
    if (m_ImageInfo.getImageType() != imageInfo.getImageType()) {
      // Copies the type picked with the radio buttons. PM images cannot change it because their
      // buttons are disabled.
      imageInfo.setImageType(m_ImageInfo.getImageType());
    }

    // copy pixel size
    if (!m_CImage.isPmImage()) {
      // Pixel size is taken from the field only for images that are not PM images. For those the
      // field is read-only anyway.
      getPixelSize(imageInfo);
    }

    // copy exposure data
    if (null != m_ExpDateCombo) {
      // Skipped when the date is shown as a label. A date equal to the stored one is not written
      // again.
      if (imageInfo.getImageDate() != m_ExpDateCombo.getDateInt()) {
        m_CImage.setImageDate(m_ExpDateCombo.getDateInt());
      }
    }

    // For intraoral images, attribute 10 is copied from the preview image when it differs. The
    // preview image is the only place the dialog holds that value.
    if (imageInfo.getImageType() == 3) {
      int offset1 = m_CImage.getIntAttrib(10);
      int offset2 = m_TmpImage.getCImage().getIntAttrib(10);

      if (offset1 != offset2) {
        m_CImage.replaceAttribute(10, offset2);
      }
    }

    // Typed exposure values are saved for intraoral images and for images that are not PM images.
    // getTypedExpValues adds its own check on the sensor parameters.
    if (imageInfo.getImageType() == 3 || !m_CImage.isPmImage()) {
      // copy typed exposure values
      getTypedExpValues();
    }

    // sync storage status
    if (null != m_DicomStorageCheckBox) {
      // The checkbox writes 1 or 3 to the preview image. Here that value is copied to the real
      // image when it differs.
      int storageStatus1 = m_CImage.getIntAttrib(102);
      int storageStatus2 = m_TmpImage.getCImage().getIntAttrib(102);

      if (storageStatus1 != storageStatus2) {
        m_CImage.replaceAttribute(102, storageStatus2);
      }
    }

    // comments are applied to all stacked images
    String comments = m_CommentsField.getText();
    // An empty comments field leaves the saved comments unchanged; only non-empty text that
    // differs from attribute 2 is written.
    if (null != comments && comments.length() > 0) {
      String savedComments = m_CImage.getStringAttrib(2, "");

      if (!comments.equals(savedComments)) {
        for (CDecodedImage cdimage : m_CDImageStack) {
          cdimage.getCImage().replaceAttribute(2, comments);
        }
      }
    }

    // diagnosis is applied to all stacked images
    String diagnosis = m_DiagTextArea.getText();
    // Unlike comments, an emptied diagnosis is written, because only null text is skipped.
    if (null != diagnosis) {
      String savedDiagnosis = m_CImage.getDiagnose();
      if (!diagnosis.equals(savedDiagnosis)) {
        for (CDecodedImage cdimage : m_CDImageStack) {
          cdimage.getCImage().setDiagnose(diagnosis);
        }
      }
    }

    // In single mode the list was created by this dialog and is dropped. In stack mode the
    // caller's list is left as it is.
    if (!m_IsInStackMode && null != m_CDImageStack) {
      m_CDImageStack.clear();
      m_CDImageStack = null;
    }

    dispose();
  }

  /**
   * Discards the dialog's edits. Most of them only ever reached the working info and the preview
   * image. DICOM tag edits are undone by putting back the attribute copies taken in the
   * constructor.
   */
  @Override
  protected void onCancel()
  {
    // Restores only the current image's attributes. Other stacked images were not changed before
    // OK.
    m_CDImage.getCImage().setAttributes(m_OrigAttrs);
    if (!m_IsInStackMode && null != m_CDImageStack) {
      m_CDImageStack.clear();
      m_CDImageStack = null;
    }
    dispose();
  }

  /**
   * Builds one radio button per image type. Each button's action command carries the type number,
   * which is parsed back when the button is clicked.
   */
  private JPanel createImageTypePanel(boolean readOnly)
  {
    String[] labels = new String[] { RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC,
      RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };

    // Type codes, matched by position with labels. The same codes are used by the type row in
    // createParamTables.
    int[] types = new int[] { 1, 2, 3, 4, 5 };

    JRadioButton[] rbImageTypes = new JRadioButton[types.length];

    for (int n = 0; n < types.length; n++) {

      // Clicking stores the parsed type in the working info and the template image. The real image
      // type changes only in onOK.
      Action action = new AbstractAction(labels[n]) {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          String strCmd = e.getActionCommand();
          m_ImageInfo.setImageType(Integer.parseInt(strCmd));
          m_TemplateImage.setImageType(m_ImageInfo.getImageType());
          getContentPane().repaint();
        }
      };

      action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(types[n]));
      rbImageTypes[n] = new JRadioButton(action);

      if (m_ImageInfo.getImageType() == types[n]) {
        rbImageTypes[n].setSelected(true);
      }

      // The last option, CBCT, is always disabled. With readOnly every option is disabled, but the
      // current type is still shown as selected.
      if (readOnly || n == types.length - 1) {
        rbImageTypes[n].setEnabled(false);
        rbImageTypes[n].setFocusable(false);
      }
    }

    // The buttons are not grouped here; any grouping has to come from PanelFactory.
    return PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, rbImageTypes);
  }

  // date
  private JPanel createExpDatePanel()
  {
    // Shows the exposure date either as a fixed label or as an editable date combo. A PM X-ray
    // image viewed by a user who lacks permission 1 gets the label.
    boolean editable = true;
    JPanel expDatePanel = PanelFactory.createEmptyPanel(0);
    int date = m_ImageInfo.getImageDate();

    // m_CUser may be null, and then the combo is always shown.
    if (m_CImage.isPmXRay() && null != m_CUser && !m_CUser.hasPermission(1)) {
      String sdate = RxTimeTools.formatDate(date);
      JLabel dateLabel = new JLabel(sdate);
      expDatePanel.add(Box.createHorizontalGlue());
      expDatePanel.add(dateLabel);
      expDatePanel.add(Box.createHorizontalGlue());
    }
    else {
      // The combo covers years from 1990 to the current year.
      m_ExpDateCombo = new DateComboBox(1990, RxTimeTools.getCurrentYear(), editable);
      expDatePanel.add(m_ExpDateCombo);

      // A missing date (0) is shown as today's date. onOK then writes it, because it differs from
      // the stored 0.
      if (date == 0) {
        date = RxTimeTools.getDateInt();
      }
      m_ExpDateCombo.setDateInt(date);
    }
    expDatePanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_EXPOSURE_DATE));
    return expDatePanel;
  }

  // file info
  private JPanel createFileInfoPanel()
  {
    // Fields line up with titles by position. Bits per pixel, width and height come from the
    // original decoded image, not from the info.
    String[] titles = new String[] { ResImg.L_PIXEL_SIZE, ResImg.L_BITS_PER_PIXEL, RxText.L_WIDTH,
      RxText.L_HEIGHT, ResImg.L_IMAGE_FORMAT, };

    BufferedImage image = m_CDImage.getOrigImage();
    int width = image.getWidth();
    int height = image.getHeight();
    int depth = ImageTools.getBitDepth(image);
    int pixelSize = m_ImageInfo.getPixelSize();

    m_PixelSizeField = new RxTextField(4);
    RxTextField[] fields = new RxTextField[] { (m_PixelSizeField), new RxTextField(4),
      new RxTextField(4), new RxTextField(4), new RxTextField(4), };

    // A pixel size of 0 or less leaves the field empty. getPixelSize then ignores the empty field.
    if (pixelSize > 0) {
      fields[0].setText(Integer.toString(pixelSize));
    }

    fields[1].setText(Integer.toString(depth));
    fields[2].setText(Integer.toString(width));
    fields[3].setText(Integer.toString(height));
    fields[4].setText(m_ImageInfo.getImageFormat());

    // Only the pixel size field (index 0) can be edited, and only for images that are not PM
    // images. Every field is right-aligned.
    for (int n = 0; n < fields.length; n++) {
      if (n > 0 || m_CImage.isPmImage()) {
        fields[n].setEditable(false);
      }

      fields[n].setHorizontalAlignment(SwingConstants.RIGHT);
    }

    JPanel panel = PanelFactory.createInputPanel(titles, fields, null);
    panel.setBorder(BorderFactory.createTitledBorder(ResBase.L_FILE_INFO));
    panel.add(Box.createVerticalGlue());
    return panel;
  }

  /**
   * Builds the DICOM status panel from the storage attribute 102 and the commitment attribute 103.
   * It may show a scheduling checkbox, a read-only status block, both, or nothing, in which case
   * it returns null. It also sets the two status strings that createParamTables shows later.
   */
  private JPanel createDicomStatusPanel()
  {

    JPanel dcmPanel = PanelFactory.createEmptyPanel(1);
    boolean isEmpty = true;

    ImageAttrib attrib = null;
    ImageAttrib attribStorageCmt = null;
    // Reset first, so that an image without a status block leaves no status text for the parameter
    // table.
    m_DicomStorageStatus = null;

    // Without a proxy both attributes stay null. The storage status then defaults to 3 and no
    // status block is shown.
    if (null != m_ImagingProxy) {
      // storage status

      try {
        // Asks the server for this image's type-102 attribute and uses the first match.
        ImageAttrib storageAttrib = new ImageAttrib();
        storageAttrib.setImageID(m_CImage.getImageID());
        storageAttrib.setAttribType(102);
        LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(storageAttrib);
        if (null != attribs && attribs.size() > 0) {
          attrib = attribs.getFirst();
        }
      }
      catch (Exception e) {
        // If the server query fails, the in-memory attribute is used instead.
        attrib = m_CImage.getAttrib(102);
      }

      // storage commitment status

      try {
        ImageAttrib commitmentAttrib = new ImageAttrib();
        commitmentAttrib.setImageID(m_CImage.getImageID());
        commitmentAttrib.setAttribType(103);
        LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(commitmentAttrib);
        if (null != attribs && attribs.size() > 0) {
          attribStorageCmt = attribs.getFirst();
        }
      }
      catch (Exception e) {
        attribStorageCmt = m_CImage.getAttrib(103);
      }

    }

    // The checkbox appears only when global setting 175 equals 1.
    boolean autoStorage = RxSettings.getGN(175, 0) == 1;
    // A missing storage attribute counts as status 3. With automatic storage enabled, that gives
    // an unchecked box.
    int storageStatus = attrib != null ? attrib.getIntValue() : 3;

    // The box is hidden for status 2, which the status block shows as success.
    if (autoStorage && storageStatus != 2) {
      String s = ResBase.L_IMAGE_IS_SCHEDULED_TO_BE_STORED;
      // Every status other than 3 shows as checked. For example, 1 or 99 are checked and 3 is
      // unchecked.
      m_DicomStorageCheckBox = new JCheckBox(s, storageStatus != 3);
      m_DicomStorageCheckBox.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          if (null != m_TmpImage) {
            // Toggling writes 1 or 3 into the preview image's attribute 102. onOK copies it to the
            // real image.
            int store = m_DicomStorageCheckBox.isSelected() ? 1 : 3;
            m_TmpImage.getCImage().replaceAttribute(102, store);
          }
        }
      });
      dcmPanel.add(m_DicomStorageCheckBox);
      isEmpty = false;
    }

    // Status 2 shows success and 99 shows failed. The block needs a real attribute for the date,
    // time and destination.
    if ((storageStatus == 2 || storageStatus == 99) && attrib != null) {

      // status
      String[] labels = new String[] { ResBase.L_STORAGE_STATUS, RxText.L_DATE, RxText.L_TIME,
        ResBase.L_DESTINATION, ResBase.L_COMMITMENT };

      RxTextField statusField = new RxTextField(10);
      // Only 2 and 99 reach this line, so any value other than 2 is shown as failed.
      statusField.setText(storageStatus == 2 ? ResBase.L_SUCCESS : ResBase.L_FAILED);
      statusField.setEditable(false);
      statusField.setFocusable(false);

      // Kept for the storage status row of the DICOM table.
      m_DicomStorageStatus = statusField.getText();

      JTextField dateField = new JTextField(10);
      // Date and time fields stay empty when the attribute holds 0 for them.
      if (attrib.getUpdatedDate() > 0) {
        dateField.setText(RxTimeTools.formatDate(attrib.getUpdatedDate()));
      }

      dateField.setEditable(false);
      dateField.setFocusable(false);

      JTextField timeField = new JTextField(10);
      if (attrib.getUpdatedTime() > 0) {
        timeField.setText(RxTimeTools.formatTime(attrib.getUpdatedTime()));
      }
      timeField.setEditable(false);
      timeField.setFocusable(false);

      // destination
      RxTextField aeField = new RxTextField(16);
      aeField.setText(attrib.getStringValue());
      aeField.setEditable(false);
      aeField.setFocusable(false);

      // commit
      RxTextField commitmentField = new RxTextField(16);
      commitmentField.setMaxLength(50);

      if (null != attribStorageCmt) {
        // Commitment code 1 is success, and the listed codes get a "Failure: reason" text. Any
        // other code falls back to the unknown-failure text without the prefix.
        String commitmentStatusStr = ResBase.T_SC_UNKNOWN_FAILURE;
        int commitmentStatus = attribStorageCmt.getIntValue();
        switch (commitmentStatus) {
          case 1:
            commitmentStatusStr = ResBase.T_SC_SUCCESS;
            break;
          case 2:
            commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_UNKNOWN_FAILURE;
            break;
          case 531:
            commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_RESOURCE_LIMITATION;
            break;
          case 272:
            commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_PROCESSING_FAILURE;
            break;
          case 274:
            commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_NO_SUCH_OBJECT_INSTANCE;
            break;
          case 290:
            commitmentStatusStr = ResBase.L_FAILURE + ": "
              + ResBase.T_SC_REFERENCED_SOP_CLASS_NOT_SUPPORTED;
            break;
          case 281:
            commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_CLASS_INSTANCE_CONFLICT;
            break;
          case 305:
            commitmentStatusStr = ResBase.L_FAILURE + ": " + ResBase.T_SC_DUPLICATE_TRANSACTION_UID;
            break;
        }
        commitmentField.setText(commitmentStatusStr);
        // Set only when the commitment attribute exists, so the DICOM table adds the commitment
        // row only in that case.
        m_DicomStorageCommitmentStatus = commitmentStatusStr;
      }

      commitmentField.setEditable(false);
      commitmentField.setFocusable(false);

      JComponent[] fields = new JComponent[] { statusField, dateField, timeField, aeField,
        commitmentField };

      JPanel statusPanel = PanelFactory.createInputPanel(labels, fields, null);
      dcmPanel.add(statusPanel);
      isEmpty = false;
    }

    // With neither a checkbox nor a status block, the caller adds no DICOM panel at all.
    if (isEmpty) return null;

    dcmPanel.add(Box.createVerticalGlue());
    dcmPanel.setBorder(BorderFactory.createTitledBorder("DICOM" + " " + ResBase.L_STATUS));

    return dcmPanel;
  }

  /**
   * Builds the comments field, widened until its preferred width reaches preferredWidth, and fills
   * it from attribute 2. It then marks the field clean.
   */
  private JPanel createCommentsPanel(int preferredWidth)
  {
    m_CommentsField = new RxTextField(50);
    m_CommentsField.setMaxLength(260);

    JPanel commentsPanel = PanelFactory.createEmptyPanel(0);
    commentsPanel.add(m_CommentsField);
    commentsPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_COMMENTS));

    // adjust comments size
    int n = 0;
    // Adds one column at a time until the field is wide enough, with at most 20 extra columns.
    // Starting at 50 columns, the field stops at 70 even if it is still narrower.
    int commentsWidth = m_CommentsField.getPreferredSize().width;
    while (commentsWidth < preferredWidth) {
      if (n++ >= 20) {
        break;
      }

      int columns = m_CommentsField.getColumns() + 1;
      m_CommentsField.setColumns(columns);
      commentsWidth = m_CommentsField.getPreferredSize().width;
    }

    // Attribute 2 holds the comments that onOK writes back. Null or empty leaves the field blank.
    String comments = m_CImage.getStringAttrib(2);

    if (comments != null && comments.length() > 0) {
      m_CommentsField.setText(comments);
    }

    // Marks the field clean after loading, so the loaded text does not count as a change.
    m_CommentsField.setClean();

    return commentsPanel;
  }

  /**
   * create image orientation panel
   */
  private JPanel createOrientationPanel(boolean readOnly)
  {
    // The orientation panel edits the shared template image, seeded with the current type and
    // rotation. Orientation changes go through ImgParamListener to the preview.
    int imgSize = 85;
    m_TemplateImage.setImageType(m_ImageInfo.getImageType());
    m_TemplateImage.setOrientation(m_ImageInfo.getRotationAngle());

    // ImgParamListener is an inner class, so it rotates this dialog's preview image.
    m_OrientationPanel = new OrientationPanel(m_TemplateImage, imgSize, new ImgParamListener());

    // The box starts checked when the working info reports a non-zero mirrored flag.
    m_MirrorCheckBox = new JCheckBox(ResBase.L_FLIP_HORIZONTALLY, m_ImageInfo.getIsMirrored() != 0);

    // Toggling mirrors the preview image and regenerates it, then swaps it into the preview panel.
    // The stored image is not touched here.
    m_MirrorCheckBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        if (null != m_TmpImage) {
          int mirror = m_MirrorCheckBox.isSelected() ? 1 : 0;
          m_TmpImage.mirrorAndRegen(mirror);
          m_ImagePanel.replaceImage(m_TmpImage);
          m_ImagePanel.repaint();
        }
      }
    });

    // Stack mode makes both orientation and mirroring read-only.
    if (readOnly) {
      m_OrientationPanel.setReadOnly(true);
      m_MirrorCheckBox.setEnabled(false);
      m_MirrorCheckBox.setFocusable(false);
    }

    JPanel panel = PanelFactory.createEmptyPanel(1);
    panel.add(m_OrientationPanel);

    m_MirrorPanel = PanelFactory.createEmptyPanel(1);
    m_MirrorPanel.add(m_MirrorCheckBox);
    m_MirrorPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_MIRROR));

    panel.add(m_MirrorPanel);

    // Makes the orientation and mirror boxes the same size so the column stays aligned.
    JComponent[] components = { m_OrientationPanel, m_MirrorPanel };
    LayoutTools.makeSameSize(components, (short) 1);
    return panel;
  }

  // image / x-ray params
  private JPanel createXRayParamsPanel()
  {
    // Six labelled fields, filled from getXRayParms. Only voltage, current and exposure time can
    // ever be edited.
    String[] titles = new String[] { ResImg.L_XRAY_SERIAL_NUMBER, ResImg.L_XRAY_VOLTAGE,
      ResImg.L_XRAY_CURRENT, ResImg.L_XRAY_EXP_TIME, ResImg.L_XRAY_DAP, ResImg.L_XRAY_QUALITY, };

    m_SerialNumberField = new RxTextField(12);
    m_VoltageField = new RxTextField(7, 5);
    m_CurrentField = new RxTextField(7, 5);
    m_ExpTimeField = new RxTextField(7, 5);
    m_DapField = new RxTextField(7);
    m_ExpQualityField = new RxTextField(7);

    RxTextField[] fields = new RxTextField[] { m_SerialNumberField, m_VoltageField, m_CurrentField,
      m_ExpTimeField, m_DapField, m_ExpQualityField, };

    // xparms follows the order serial number, voltage, current, exposure time, DAP, quality,
    // matching the titles above.
    String[] xparms = getXRayParms(m_CImage);

    m_SerialNumberField.setText(xparms[0]);
    m_VoltageField.setText(xparms[1]);
    m_CurrentField.setText(xparms[2]);
    m_ExpTimeField.setText(xparms[3]);
    m_DapField.setText(xparms[4]);
    m_ExpQualityField.setText(xparms[5]);

    // Do not allow to change xray params for direct sensor image if they are set.
    if (m_CImage.getDoubleParam(100) > 0 || m_CImage.getDoubleParam(1100) > 0) {
      m_VoltageField.setEditable(false);
      m_CurrentField.setEditable(false);
      m_ExpTimeField.setEditable(false);
    }

    // DAP, quality and serial number are always read-only and cannot take focus.
    m_DapField.setEditable(false);
    m_DapField.setFocusable(false);
    m_ExpQualityField.setEditable(false);
    m_ExpQualityField.setFocusable(false);

    m_SerialNumberField.setEditable(false);
    m_SerialNumberField.setFocusable(false);

    JPanel panel = PanelFactory.createInputPanel(titles, fields, null);
    panel.setBorder(BorderFactory.createTitledBorder(ResBase.L_XRAY_PARAMETERS));
    panel.add(Box.createVerticalGlue());
    return panel;
  }

  /*
   * Get X-Ray parameters for selected image.
   */
  public static String[] getXRayParms(CImage cimage)
  {
    // Panoramic PM images may hold values per frame, so they go through the frame-aware path. All
    // others read the base parameters 100 to 102.
    String[] xparms = null;

    if (cimage.isPmImage() && cimage.getImageType() == 1) {
      xparms = initPanImageParams(cimage);
    }
    else {
      xparms = setXRayParams(cimage);
    }

    return xparms;
  }

  /**
   * Chooses the parameter numbers for a panoramic PM image. With 2 to 5 frames it uses frame 1's
   * voltage and current and sums the exposure times of all frames; otherwise it uses the base
   * parameters.
   */
  private static String[] initPanImageParams(CImage cimage)
  {
    // A missing frame count reads as 0 here and takes the single-frame branch.
    int numFrames = (int) cimage.getDoubleParam(1003);
    int j;
    double expTimeF;
    short tagVoltage = 0;
    short tagCurrent = 0;
    short tagExpTime = 0;
    double expTimeS = 0;

    // multi-frame: use the frame 1 tags and sum the exposure times of all frames
    if (numFrames > 1 && numFrames <= 5) {
      tagVoltage = 1100;
      tagCurrent = 1101;
      tagExpTime = 1102;

      // Always reads all four frame exposure parameters, 1102, 1202, 1302 and 1402, whatever the
      // frame count. For example, 2.5 and 3.0 on the first two frames sum to 5.5.
      for (j = 0; j < 4; j++) {
        expTimeF = cimage.getDoubleParam(tagExpTime);
        if (expTimeF > 0) {
          expTimeS = expTimeS + expTimeF;
        }
        tagExpTime += 100;
      }
      // Reset to frame 1's tag, because the loop moved it past the last frame. It is used only
      // when the sum is 0.
      tagExpTime = 1102;
    }
    else {
      tagVoltage = 100;
      tagCurrent = 101;
      tagExpTime = 102;
    }

    return setXRayParams(cimage, tagVoltage, tagCurrent, tagExpTime, expTimeS);
  }

  /**
   * Plain path for images without frame data: base parameters 100 to 102 and no exposure sum.
   */
  private static String[] setXRayParams(CImage cimage)
  {
    return setXRayParams(cimage, (short) 100, (short) 101, (short) 102, 0.0);
  }

  /**
   * Returns six display strings. When voltage and current are positive and the exposure time is
   * not negative, sensor values are formatted with fixed decimals; otherwise the typed attributes
   * 11 to 14 are used.
   */
  private static String[] setXRayParams(CImage cimage, short tagVoltage, short tagCurrent,
    short tagExpTime, double expTimeS)
  {
    String[] res = new String[6];
    // Parameter 500 holds the serial number. When it is empty, attribute 19 is used, or an empty
    // string if that is missing.
    String serialNumber = cimage.getStringParam(500);

    if (serialNumber != null && serialNumber.length() > 0) {
      res[0] = serialNumber;
    }
    else {
      res[0] = cimage.getStringAttrib(19, "");
    }

    double voltage = cimage.getDoubleParam(tagVoltage);
    double current = cimage.getDoubleParam(tagCurrent);
    // A positive exposure sum wins over the single parameter.
    double expTime = expTimeS > 0 ? expTimeS : cimage.getDoubleParam(tagExpTime);
    double dap = cimage.getDoubleParam(107);
    double expQuality = cimage.getDoubleParam(508);

    // All formatting uses US locale, so the decimal separator is a dot. For example, 70 kV, 8 mA
    // and 0.5 s give "70", "8.0" and "0.500".
    if (expTime >= 0 && current > 0 && voltage > 0) {
      res[1] = String.format(Locale.US, "%.0f", voltage);
      res[2] = String.format(Locale.US, "%.1f", current);
      res[3] = String.format(Locale.US, "%.3f", expTime);

      if (dap > 0) {
        res[4] = String.format(Locale.US, "%.0f", dap);
      }
      else {
        res[4] = "";
      }
      res[5] = String.format(Locale.US, "%.0f", expQuality);
    }
    else { // use from attribs if not from params
      // Typed values come back as stored strings. Quality has no attribute here and stays empty.
      res[1] = cimage.getStringAttrib(11, "");
      res[2] = cimage.getStringAttrib(12, "");
      res[3] = cimage.getStringAttrib(13, "");
      res[4] = cimage.getStringAttrib(14, "");
      res[5] = "";
    }
    return res;
  }

  /***************************************************************************/

  private void getPixelSize(ImageInfo imageInfo)
  {
    // Empty text leaves the pixel size unchanged.
    String s = m_PixelSizeField.getText();
    if (s != null && s.length() > 0) {
      int size;
      try {
        size = Integer.parseInt(s);
      }
      catch (NumberFormatException e) {
        // Non-numeric text is ignored silently and the old size stays.
        return;
      }

      if (size != imageInfo.getPixelSize()) {
        imageInfo.setPixelSize(size);
      }
    }
  }

  /**
   * Copies the typed voltage, current and exposure time into attributes 11 to 13. This happens
   * only when none of the sensor parameters 100 to 102 is positive, so sensor values are never
   * joined by typed ones.
   */
  private void getTypedExpValues()
  {
    double voltage = m_CImage.getDoubleParam(100);
    double current = m_CImage.getDoubleParam(101);
    double expTime = m_CImage.getDoubleParam(102);

    // Add/change typed parameters only if there aren't sensor ones.

    if (voltage <= 0 && current <= 0 && expTime <= 0) {
      // Each attribute is written only when its stored value is missing or differs, so unchanged
      // fields cause no attribute update.
      replaceModifiedAttrib(11, (m_VoltageField.getText()));
      replaceModifiedAttrib(12, (m_CurrentField.getText()));
      replaceModifiedAttrib(13, (m_ExpTimeField.getText()));
    }
  }

  /**
   * Writes a string attribute only when the stored value is null or differs from value.
   */
  private void replaceModifiedAttrib(int attribyteType, String value)
  {
    String s = m_CImage.getStringAttrib(attribyteType);
    if (s == null || !s.equals(value)) {
      m_CImage.replaceAttribute(attribyteType, value);
    }
  }

  /**
   * Receives orientation changes from the orientation panel and applies them to the preview image
   * only. onOK reads the final angle from the template image.
   */
  private class ImgParamListener implements IImageParamListener
  {
    public ImgParamListener()
    {
    }

    /**
     * @see IImageParamListener#orientationChanged(int)
     */
    @Override
    public void orientationChanged(int orientation) {
      // No change is made until the preview image exists; create_GUI builds it after the
      // orientation panel.
      if (null != m_TmpImage) {
        m_TmpImage.rotateAndRegen(orientation);
        m_ImagePanel.replaceImage(m_TmpImage);
        m_ImagePanel.repaint();
      }
    }

  }

}
