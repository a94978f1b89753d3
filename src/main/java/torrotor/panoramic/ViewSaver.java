/*
 * Composes the rendered images of registered groups of printable panels into one picture for
 * saving or printing. Callers add panel groups as upper or lower with addPanelGroup, supply pixel
 * size and data dimension with setDataParameters, and set an ActionController. getPrintableImages
 * then runs setupOrientations, which gives each group a pixel offset and sums the canvas size,
 * asks each group's OrientationInfo to render itself, and draws the results at their offsets.
 * OrientationInfo lays a group's panels out in a grid, paints each image with its scales, cursors
 * and accessories, and records per-panel info. While rendering, the code temporarily changes
 * static print scale and label size fields on SlicePanel and then sets them back to 1.0, 14 and
 * 12.
 */
package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.uikit.PanelFactory;

import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.SlicePanel;

import romexis_lib_imaging.tools.ImageTools;

/**
 * @short Basic class to handle saving images.
 * */
public class ViewSaver {

	JPanel m_BasePanel = new JPanel();
	JPanel m_FirstPanel = null;
	JPanel m_SecondPanel = null;
	JPanel m_LowerPanel = new JPanel();
	JPanel m_UpperPanel = new JPanel();
	protected Vector<JToggleButton> m_UpperButtons = new Vector<JToggleButton>();
	protected Vector<JToggleButton> m_LowerButtons = new Vector<JToggleButton>();

	IPrintablePanel m_UpperRightPanel;

	IPrintablePanel m_UpperLeftPanel;

	Vector<OrientationInfo> m_UpperPanels = new Vector<OrientationInfo>();
	Vector<OrientationInfo> m_LowerPanels = new Vector<OrientationInfo>();

	Hashtable<OrientationInfo, JToggleButton[]> m_Buttons = new Hashtable<OrientationInfo, JToggleButton[]>();

	/**
	 * Canvas size in pixels, accumulated by setupOrientations from the group sizes. The output
	 * image adds BORDER to each dimension.
	 */
	int m_TotalW = 0;
	int m_TotalH = 0;

	IPrintablePanel[] m_LowPanels;

	AffineTransform m_Transform = new AffineTransform();
	

	int m_DlgWidth = 400;

	protected int m_UpperGroups = 0;
	protected int m_LowerGroups = 0;
	protected int m_LowerRows = 0;
	protected int m_LowerCols = 1;

	/**
	 * The reciprocal of the pixel size is the pixel count per length unit passed to the scale
	 * painters. It also converts a pixel height to a physical length. m_DataDim is the length that
	 * the longer side of a scaled renderer image is resized to.
	 */
	protected double m_PixelSize;
	protected int m_DataDim;

	/**
	 * Gap in pixels around and between panel images. OrientationInfo declares its own BORDER with
	 * the same value and uses that one internally.
	 */
	protected int BORDER = 6;

	/**
	 * Only feeds the shortImg choice in getPrintableImages.
	 */
	private boolean m_Print;
	private boolean m_ColorOption;

	/**
	 * When set, every non-renderer group is drawn at twice its size: widths, heights, positions
	 * and gaps double, and SlicePanel.m_PrintScale is set to 2.0 while painting.
	 */
	public boolean m_ScaleOption = false;

	/**
	 * When set, fonts are doubled and SlicePanel label sizes are raised to 28 and 24 during
	 * rendering.
	 */
	private boolean m_FontsOption = false;

	/**
	 * Supplies the distance stored in each panel's info. It must be set before rendering any
	 * non-renderer group, because getShortImage calls it unconditionally.
	 */
	private ActionController m_Controller;

	/**
	 * Written by getPrintableImages. It stays null until that method has run.
	 */
	double[][] m_PanelInfos;

	public ViewSaver(final boolean print) {
		m_Print = print;
	}

	public void setActionController(ActionController controller) {
		m_Controller = controller;
	}

	/**
	 * Recurses into every child that is a Container, so nested children are switched before their
	 * parent. Non-container children are switched directly. The container itself is switched last.
	 */
	private void enableAllChildren(final Container c, final boolean enable) {
		int i = c.getComponentCount();
		for (int j = 0; j < i; j++) {
			if (c.getComponent(j) instanceof Container) {
				enableAllChildren((Container) c.getComponent(j), enable);
			} else {
				c.getComponent(j).setEnabled(enable);
			}
		}
		c.setEnabled(enable);
	}

	/**
	 * Call this before getPrintableImages. A data dimension of 0 makes scaled renderer groups
	 * collapse to BORDER size, and a pixel size of 0 makes the length unit infinite.
	 */
	public void setDataParameters(final double pixelSize, final int dataDim) {
		m_PixelSize = pixelSize;
		m_DataDim = dataDim;
	}

	public void addPanelGroup(final IPrintablePanel[] panels, final int rows, final boolean upper,
			final boolean widthVary, final boolean renderer, final boolean scaledRenderer) {
		// A group is silently dropped when it is null or empty, or when it has fewer panels than
		// rows.
		if (panels == null || panels.length == 0 || panels.length < rows) {
			return;
		}

		// Columns are rounded up so that every panel fits in the grid. For example, 5 panels in 2
		// rows give 3 columns, and the last cell stays empty.
		int cols = (int) Math.ceil((double) panels.length / rows);

		if (upper) {
			m_UpperPanels.add(new OrientationInfo(panels, cols, rows, widthVary, renderer, scaledRenderer));
		} else {
			m_LowerPanels.add(new OrientationInfo(panels, cols, rows, widthVary, renderer, scaledRenderer));
		}
	}

	/**
	 * Assigns each registered group its offset in the combined canvas and sets m_TotalW and
	 * m_TotalH. Sizes come from getWidth and getHeight, so m_ScaleOption and the data parameters
	 * must already be set. At most the first three upper and three lower groups receive offsets.
	 * With no groups registered, the totals keep their previous values. The returned position is
	 * either EAST or SOUTH.
	 */
	private String setupOrientations() {
		String layoutPos = BorderLayout.EAST;

		int h, w, minx, miny;
		h = w = minx = miny = 0;

		int upperCnt = m_UpperPanels.size();
		int lowerCnt = m_LowerPanels.size();
		int panelCnt = upperCnt + lowerCnt;

		// A single group sits at the origin, and the canvas is exactly its size.
		if (panelCnt == 1) {
			OrientationInfo orientInfo;
			if (upperCnt == 1) {
				orientInfo = m_UpperPanels.get(0);
			} else {
				orientInfo = m_LowerPanels.get(0);
			}
			orientInfo.setOffsets(minx, miny);
			m_FirstPanel = PanelFactory.createEmptyPanel(0);
			m_TotalH = orientInfo.getHeight();
			m_TotalW = orientInfo.getWidth();

		} else if (panelCnt == 2) {
			OrientationInfo orientInfo;
			if (upperCnt == 1) {
				orientInfo = m_UpperPanels.get(0);
				orientInfo.setOffsets(minx, miny);
				m_TotalW = orientInfo.getWidth();
				m_TotalH = orientInfo.getHeight();
				orientInfo = m_LowerPanels.get(0);
				orientInfo.setOffsets(minx, m_TotalH);
				m_TotalW = Math.max(m_TotalW, orientInfo.getWidth());
				m_TotalH += orientInfo.getHeight();

				m_FirstPanel = PanelFactory.createEmptyPanel(1);
			} else if (upperCnt == 2) {
				orientInfo = m_UpperPanels.get(0);
				orientInfo.setOffsets(minx, miny);
				m_TotalW = orientInfo.getWidth();
				m_TotalH = orientInfo.getHeight();
				orientInfo = m_UpperPanels.get(1);
				orientInfo.setOffsets(m_TotalW, miny);
				m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());
				m_TotalW += orientInfo.getWidth();

				m_FirstPanel = PanelFactory.createEmptyPanel(0);
			} else if (lowerCnt == 2) {
				orientInfo = m_LowerPanels.get(0);
				orientInfo.setOffsets(minx, miny);
				orientInfo.setFirst(false);
				m_TotalW = orientInfo.getWidth();
				m_TotalH = orientInfo.getHeight();
				orientInfo = m_LowerPanels.get(1);
				orientInfo.setOffsets(m_TotalW, miny);
				orientInfo.setFirst(false);
				m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());
				m_TotalW += orientInfo.getWidth();

				m_SecondPanel = PanelFactory.createEmptyPanel(0);
			}
		} else if (panelCnt > 2) {
			OrientationInfo orientInfo;
			// Here lowerCnt is at least 2, because panelCnt exceeds 2. Up to three lower groups
			// form a row under the single upper group.
			if (upperCnt == 1) {// upper panel set
				layoutPos = BorderLayout.SOUTH;
				orientInfo = m_UpperPanels.get(0);
				orientInfo.setOffsets(minx, miny);
				m_TotalW = orientInfo.getWidth();
				m_TotalH = orientInfo.getHeight();
				m_FirstPanel = new JPanel();
				orientInfo = m_LowerPanels.get(0);

				orientInfo.setOffsets(minx, m_TotalH);
				orientInfo.setFirst(false);
				w = orientInfo.getWidth();
				h = orientInfo.getHeight();
				orientInfo = m_LowerPanels.get(1);
				orientInfo.setOffsets(w, m_TotalH);
				orientInfo.setFirst(false);
				w += orientInfo.getWidth();
				h = Math.max(h, orientInfo.getHeight());
				if (lowerCnt > 2) {
					orientInfo = m_LowerPanels.get(2);
					orientInfo.setOffsets(w, m_TotalH);
					orientInfo.setFirst(false);
					w += orientInfo.getWidth();
					h = Math.max(h, orientInfo.getHeight());
				}
				m_TotalH += h;
				m_TotalW = Math.max(m_TotalW, w);
				m_SecondPanel = new JPanel();

			} else if (upperCnt > 1) {
				// determine placement of first two upper panels based on sizes
				OrientationInfo orientInfo2 = null;
				orientInfo = m_UpperPanels.get(0);
				orientInfo2 = m_UpperPanels.get(1);
				final int uh1 = orientInfo.getHeight();
				final int uh2 = orientInfo2.getHeight();
				// For example, with uh1=600 and uh2=250, 600 is at least 500, so the first upper
				// group fills the left side. The second upper group and up to two lower groups
				// stack in a column at x = first width.
				if (uh1 >= 2 * uh2) { // second upper and the lower panels are stacked to the right of the first
					layoutPos = BorderLayout.EAST;
					orientInfo = m_UpperPanels.get(0);
					orientInfo.setOffsets(minx, miny);
					m_TotalW = orientInfo.getWidth();
					m_TotalH = orientInfo.getHeight();
					m_FirstPanel = PanelFactory.createEmptyPanel(0);
					orientInfo = m_UpperPanels.get(1);
					orientInfo.setOffsets(m_TotalW, miny);
					orientInfo.setFirst(false);
					h = orientInfo.getHeight();
					w = orientInfo.getWidth();

					m_SecondPanel = PanelFactory.createEmptyPanel(1);
					if (lowerCnt > 0) {
						orientInfo = (OrientationInfo) m_LowerPanels.get(0);
						orientInfo.setOffsets(m_TotalW, h);
						orientInfo.setFirst(false);
						w = Math.max(w, orientInfo.getWidth());
						h += orientInfo.getHeight();
					}

					if (lowerCnt > 1) {
						orientInfo = m_LowerPanels.get(1);
						orientInfo.setOffsets(m_TotalW, h);
						orientInfo.setFirst(false);
						w = Math.max(w, orientInfo.getWidth());
						h += orientInfo.getHeight();
					}
					m_TotalH = Math.max(m_TotalH, h);
					m_TotalW += w;

				} else if (uh2 >= 2 * uh1) {// lower panels go below the first upper, second upper to the right
					// The second upper group is at least twice as tall as the first. Up to two
					// lower groups stack under the first, and the second upper group goes to the
					// right of the widest of them.
					orientInfo = m_UpperPanels.get(0);
					orientInfo.setOffsets(minx, miny);
					m_TotalW = orientInfo.getWidth();
					m_TotalH = orientInfo.getHeight();
					m_FirstPanel = PanelFactory.createEmptyPanel(1);

					if (lowerCnt > 0) {
						orientInfo = (OrientationInfo) m_LowerPanels.get(0);
						orientInfo.setOffsets(minx, m_TotalH);
						m_TotalH += orientInfo.getHeight();
						m_TotalW = Math.max(m_TotalW, orientInfo.getWidth());
						w = orientInfo.getWidth();
					}

					if (lowerCnt > 1) {
						orientInfo = m_LowerPanels.get(1);
						orientInfo.setOffsets(minx, m_TotalH);
						m_TotalH += orientInfo.getHeight();
						m_TotalW = Math.max(m_TotalW, orientInfo.getWidth());
					}
					layoutPos = BorderLayout.EAST;
					orientInfo = m_UpperPanels.get(1);
					orientInfo.setOffsets(m_TotalW, miny);
					orientInfo.setFirst(false);
					w = orientInfo.getWidth();
					h = orientInfo.getHeight();
					m_SecondPanel = PanelFactory.createEmptyPanel(0);

					m_TotalH = Math.max(m_TotalH, h);
					m_TotalW += w;
				} else { // upper panels in one row, lower panels in a row below
					// Neither height dominates. Both upper groups share the top row, and up to two
					// lower groups share a row below the taller of them.
					layoutPos = BorderLayout.SOUTH;
					orientInfo = m_UpperPanels.get(0);
					orientInfo.setOffsets(minx, miny);
					m_TotalW = orientInfo.getWidth();
					m_TotalH = orientInfo.getHeight();
					m_FirstPanel = PanelFactory.createEmptyPanel(0);
					orientInfo = m_UpperPanels.get(1);

					orientInfo.setOffsets(m_TotalW, miny);
					m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());
					m_TotalW += orientInfo.getWidth();

					if (lowerCnt > 0) {
						orientInfo = (OrientationInfo) m_LowerPanels.get(0);

						orientInfo.setOffsets(minx, m_TotalH);
						orientInfo.setFirst(false);
						w = orientInfo.getWidth();
						h = orientInfo.getHeight();
					}
					if (lowerCnt > 1) {
						orientInfo = m_LowerPanels.get(1);
						orientInfo.setOffsets(w, m_TotalH);
						orientInfo.setFirst(false);
						w += orientInfo.getWidth();
						h = Math.max(h, orientInfo.getHeight());
					}
					m_TotalH += h;
					m_TotalW = Math.max(m_TotalW, w);

					m_SecondPanel = PanelFactory.createEmptyPanel(0);

				}
			} else { // lower panels only, first two side by side
				// With no upper groups, lowerCnt is at least 3 here. The first two lower groups
				// share the top row, and the third is placed by the column step below.
				orientInfo = (OrientationInfo) m_LowerPanels.get(0);
				orientInfo.setOffsets(minx, miny);
				orientInfo.setFirst(false);
				m_TotalW = orientInfo.getWidth();
				m_TotalH = orientInfo.getHeight();
				orientInfo = (OrientationInfo) m_LowerPanels.get(1);
				orientInfo.setOffsets(m_TotalW, miny);
				orientInfo.setFirst(false);
				m_TotalH = Math.max(m_TotalH, orientInfo.getHeight());
				m_TotalW += orientInfo.getWidth();

				m_SecondPanel = PanelFactory.createEmptyPanel(0);
			}
			// this will be placed to the right, all heights combine
			h = 0;
			w = 0;
			if (upperCnt > 2) {
				orientInfo = m_UpperPanels.get(2);
				orientInfo.setOffsets(m_TotalW, h);
				h = orientInfo.getHeight();
				w = orientInfo.getWidth();
			}
			if (lowerCnt > 2 && upperCnt != 1) {
				orientInfo = (OrientationInfo) m_LowerPanels.get(2);
				orientInfo.setOffsets(m_TotalW, h);
				if (h > 0) {
					orientInfo.setFirst(false);
				}
				h += orientInfo.getHeight();
				w = Math.max(w, orientInfo.getWidth());
			}
			m_TotalH = Math.max(m_TotalH, h);
			m_TotalW += w;
		}
		return layoutPos;
	}

	/**
	 * Uses the pressed image for the selected, pressed and rollover-selected states and the other
	 * image otherwise. It fixes the button at w by h and leaves it selected.
	 */
	private void setButtonImage(final BufferedImage pressed, final BufferedImage unpressed, final JToggleButton button,
			final int h, final int w) {
		final ImageIcon pressedIcon = new ImageIcon(pressed);
		final ImageIcon icon = new ImageIcon(unpressed);

		button.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", true);

		button.setSelectedIcon(pressedIcon);
		button.setPressedIcon(pressedIcon);
		button.setRolloverSelectedIcon(pressedIcon);
		button.setIcon(icon);

		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));

		button.setSelected(true);
	}

	protected int getHelpCode() {
		return 0;
	}

	/**
	 * @short Layout and rendering of one group of printable panels.
	 * */
	private class OrientationInfo {

		int BORDER = 6;
		int m_DimX, m_DimY;
		boolean m_WidthVary;
		IPrintablePanel[] m_Panels;
		double[][] m_PanelInfo;
		JToggleButton[] m_Buttons;
		boolean m_First = true;
		boolean m_Renderer = false;
		boolean m_ScaledRenderer = false;
		int m_OffsetX = 0;
		int m_OffsetY = 0;
		int m_Rows = 1;
		int m_Cols = 1;
		int m_Division = 1;
		String m_Range = "";
		boolean m_RangeSpecified = true;
		boolean[] m_NotIncluded;
		int m_InclusionCount;
		String m_ModuleKey;

		OrientationInfo(final IPrintablePanel[] panels, final int dimX, final int dimY, final boolean widthVary,
				final boolean renderer, final boolean scaledRenderer) {
			m_DimX = dimX;
			m_DimY = dimY;
			m_WidthVary = widthVary;
			m_Panels = panels;
			m_PanelInfo = new double[m_Panels.length][];
			m_Renderer = renderer;
			m_ScaledRenderer = scaledRenderer;

			// The panels array must be non-empty, which addPanelGroup ensures before constructing.
			m_ModuleKey = panels[0].getModuleKey();

			m_RangeSpecified = false;
		}

		/**
		 * Entries are null until getShortImage has filled them.
		 */
		public double[] getPanelInfo(final int panel) {
			return m_PanelInfo[panel];
		}

		/**
		 * For a renderer group, the width is the first image's width, resized so that its longer
		 * side equals m_DataDim, plus BORDER. For example, 800x600 with m_DataDim 400 gives a
		 * scale of 0.5 and a width of 406. The scale option does not apply here.
		 */
		public int getWidth() {
			if (m_Renderer) {

				int width = m_Panels[0].getImage().getWidth();

				if (m_ScaledRenderer) {

					int height = m_Panels[0].getImage().getHeight();

					int scaleDim = width;

					if (height > width)
						scaleDim = height;

					double scale = (double) m_DataDim / (double) scaleDim;

					width = (int) (width * scale + 0.5);
				}

				return width + BORDER;
			}

			int width = 0;

			// Sums each row's image widths plus BORDER and keeps the widest row. Otherwise every
			// column is assumed as wide as the first image: for example, 3 columns of 200 give
			// 618, or 1236 with the scale option.
			if (m_WidthVary) {
				int rowWidth = 0;
				int maxRowWidth = 0;
				for (int i = 0; i < m_DimY; i++) {
					for (int j = 0; j < m_DimX; j++) {
						int index = i * m_DimX + j;
						if (index < m_Panels.length) {
							rowWidth += m_Panels[index].getImage().getWidth() + BORDER;
						}
					}
					if (maxRowWidth < rowWidth) {
						maxRowWidth = rowWidth;
					}
					rowWidth = 0;
				}
				width = maxRowWidth;
			} else {
				width = (m_DimX * (m_Panels[0].getImage().getWidth() + BORDER));
			}

			return m_ScaleOption ? width * 2 : width;

		}

		/**
		 * Mirrors getWidth. A renderer image of 800x600 with m_DataDim 400 gives 306. A grid uses
		 * the first image's height for every row.
		 */
		public int getHeight() {
			if (m_Renderer) {

				int height = m_Panels[0].getImage().getHeight();

				if (m_ScaledRenderer) {

					int width = m_Panels[0].getImage().getWidth();

					int scaleDim = width;

					if (height > width)
						scaleDim = height;

					double scale = (double) m_DataDim / (double) scaleDim;

					height = (int) (height * scale + 0.5);
				}

				return height + BORDER;
			}

			int h = (m_DimY * (m_Panels[0].getImage().getHeight() + BORDER));

			return m_ScaleOption ? h * 2 : h;
		}

		public void setFirst(final boolean first) {
			m_First = first;
		}

		public boolean isRenderer() {
			return m_Renderer;
		}

		public void setOffsets(final int x, final int y) {
			m_OffsetX = x;
			m_OffsetY = y;
		}

		public int getOffsetX() {
			return m_OffsetX;
		}

		public int getOffsetY() {
			return m_OffsetY;
		}

		public void setButtons(final JToggleButton[] buttons) {
			m_Buttons = buttons;
		}

		/**
		 * Renders the whole group into its own image. Outside single-image mode, the image gets an
		 * extra BORDER on each axis. Colour wins over the 12-bit grayscale choice, and 8-bit gray
		 * is the fallback.
		 */
		public BufferedImage getShortImage(final boolean shortImage, final boolean color, final boolean singleImage,
				final int startpos) {
			int w = getWidth();
			int h = getHeight();
			if (!singleImage) {
				w += BORDER;
				h += BORDER;
			}

			BufferedImage outputImage;

			if (color) {
				outputImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			} else if (shortImage) {
				outputImage = ImageTools.createGrayscaleImage(w, h, 12);
			} else {
				outputImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			}

			Graphics2D graph = outputImage.createGraphics();

			graph.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			graph.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			int index = 0;
			IPrintablePanel panel = null;
			BufferedImage image = null;
			// The first cell starts BORDER in, or 9 pixels in with the scale option (6*3/2).
			int posX = m_ScaleOption ? BORDER * 3 / 2 : BORDER;
			int posY = m_ScaleOption ? BORDER * 3 / 2 : BORDER;

			if (m_Renderer) {

				// Renderer info holds only the panel type, with zero distance and zero thickness.
				m_PanelInfo[index] = new double[3];
				m_PanelInfo[index][0] = getPanelType(m_ModuleKey);
				m_PanelInfo[index][1] = 0.0;
				m_PanelInfo[index][2] = 0.0;

				if (shortImage) {
					image = m_Panels[0].getImage16();
				} else {
					image = m_Panels[0].getImage();
				}

				if (m_ScaledRenderer) {
					// Uses the same scale as getWidth and getHeight, so the drawn image matches
					// the space reserved for it.
					double scale = (double) m_DataDim / (double) Math.max(image.getWidth(), image.getHeight());

					image = ImageTools.scaleImage(image, scale, AffineTransformOp.TYPE_BILINEAR);
				}

				graph.drawImage(image, posX, posY, null);
			} else {

				double mmUnit = m_ScaleOption ? (1.0 / m_PixelSize) * 2.0 : (1.0 / m_PixelSize);
				double scale = m_ScaleOption ? 2.0 : 1.0;
				// The print scale is a static field, so it affects any SlicePanel painting until
				// it is reset after the grid loop.
				if (m_ScaleOption)
					SlicePanel.m_PrintScale = 2.0;
				if (!shortImage && m_FontsOption) {
					float fs = graph.getFont().getSize();
					graph.setFont(graph.getFont().deriveFont(fs * 2.0f));
					SlicePanel.m_OrientationLabelSize = 28;
					SlicePanel.m_MeasurementLabelSize = 24;
				}

				panel = m_Panels[0];
				// Grid cells step by the first panel's size, unless widths vary per panel.
				int iw = panel.getImage().getWidth();
				int ih = panel.getImage().getHeight();
				if (m_ScaleOption) {
					iw *= 2;
					ih *= 2;
				}

				// Panels fill the grid row by row. The index also advances over empty trailing
				// cells, so a 5-panel, 2x3 grid leaves the sixth cell blank.
				for (int i = 0; i < m_DimY; i++) {
					for (int j = 0; j < m_DimX; j++) {
						if (index < m_Panels.length) {

							panel = m_Panels[index];

							String moduleKey = null;
							// The type comes from the first panel's key only when that panel is an
							// IScrollablePanel. Otherwise it is 0. Distance and thickness are
							// always taken from the group key and the first panel.
							if (m_Panels[0] instanceof IScrollablePanel) {
								moduleKey = ((IScrollablePanel) m_Panels[0]).getModuleKey();
							}

							m_PanelInfo[index] = new double[3];
							m_PanelInfo[index][0] = getPanelType(moduleKey);
							m_PanelInfo[index][1] = m_Controller.getDistance(m_ModuleKey);
							m_PanelInfo[index][2] = m_Panels[0].getThickness();

							paintPanelImage(panel, shortImage, color, posX, posY, scale, mmUnit, graph);
							int cw = m_WidthVary ? (m_ScaleOption ? panel.getImage().getWidth() * 2 : panel.getImage().getWidth()) : iw;
							posX += cw + (m_ScaleOption ? BORDER * 2 : BORDER);
						}
						index++;
					}
					posX = m_ScaleOption ? BORDER * 3 / 2 : BORDER;
					// Rows advance by the first panel's height, even when widths vary.
					posY += ih + (m_ScaleOption ? BORDER * 2 : BORDER);
				}
				SlicePanel.m_PrintScale = 1.0;
				SlicePanel.m_OrientationLabelSize = 14;
				SlicePanel.m_MeasurementLabelSize = 12;
			}

			// The orientation labels are painted once, across the whole group image, by the last
			// panel drawn in the grid.
			if (!m_Renderer) {
				if (m_FontsOption) {
					SlicePanel.m_OrientationLabelSize = 28;
					SlicePanel.m_MeasurementLabelSize = 24;
				}
				panel.paintOrientationLabels(graph, outputImage.getWidth(), outputImage.getHeight());
				SlicePanel.m_OrientationLabelSize = 14;
				SlicePanel.m_MeasurementLabelSize = 12;
			}

			return outputImage;
		}

		/**
		 * Draws one panel's image at posX, posY with its scale bars, cursors and accessories. The
		 * scale option first redraws the image at double size with bilinear interpolation into a
		 * 12-bit gray or ARGB copy.
		 */
		private void paintPanelImage(final IPrintablePanel panel, final boolean shortImage, final boolean color,
				final int posX, final int posY, final double scale, final double mmUnit, final Graphics2D graph) {
			BufferedImage image = null;
			if (shortImage) {
				image = panel.getImage16();
			} else {
				image = panel.getImage();
			}
			int w = image.getWidth();
			int h = image.getHeight();
			if (m_ScaleOption) {
				w *= 2;
				h *= 2;
				BufferedImage dub;
				if (shortImage) {
					dub = ImageTools.createGrayscaleImage(w, h, 12);
				} else {
					dub = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				}

				Graphics2D gd2 = dub.createGraphics();
				gd2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				gd2.drawImage(image, 0, 0, w, h, null);
				gd2.dispose();

				image = dub;
			}

			Graphics2D bg2 = graph;
			BufferedImage simage = null;
			short[] ddata = null;
			short[] bbdata = null;

			// 12-bit data cannot take overlays directly. Samples are multiplied by 16 into a
			// 16-bit buffer, the overlays are painted there at the origin, and the result is
			// divided by 16 into a 12-bit image. For example, 4095 becomes 65520 and then returns
			// to 4095. The samples are copied only when the source raster holds unsigned shorts.
			if (shortImage) {

				// overlays are drawn on a full 16 bit buffer and scaled back to 12 bits afterwards
				BufferedImage bulle = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
				bbdata = ImageTools.getArray16(bulle);

				simage = ImageTools.createGrayscaleImage(w, h + BORDER, 12);
				// simage is BORDER rows taller than the buffer. The copy back fills only its first
				// w*h samples, which are the top h rows.
				ddata = ImageTools.getArray16(simage);

				DataBuffer db = image.getRaster().getDataBuffer();
				if (db instanceof DataBufferUShort) {
					short[] data = ((DataBufferUShort) db).getData();
					for (int ij = 0; ij < data.length; ij++) {
						int v = (data[ij] & 0xFFFF) * 16;
						if (v <= 0xFFFF && v >= 0) {
							bbdata[ij] = (short) v;
						} else {
							bbdata[ij] = (short) 0xFFFF;
						}
					}
				}

				bg2 = bulle.createGraphics();
				bg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				bg2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

				if (m_FontsOption) {
					float fs = bg2.getFont().getSize();
					bg2.setFont(bg2.getFont().deriveFont(fs * 2.0f));
					SlicePanel.m_OrientationLabelSize = 28;
					SlicePanel.m_MeasurementLabelSize = 24;
				}
			}

			// Overlays go at the panel's position on the shared canvas, or at the origin on the
			// private 16-bit buffer.
			int cposX = posX;
			int cposY = posY;

			if (!shortImage) {
				bg2.drawImage(image, posX, posY, null);
			} else {
				cposX = 0;
				cposY = 0;
			}

			panel.paintScaleX(bg2, 0, cposX, cposY + h - 1, w - 1, scale, color, mmUnit, true);
			// The vertical scale receives the physical height of the undoubled image. For example,
			// a 400-pixel doubled image from 200 pixels at a pixel size of 0.2 gives 40.
			panel.paintScaleY(bg2, (int) (((m_ScaleOption ? h / 2 : h) * m_PixelSize) + 0.5), cposX, cposY, h - 1,
					scale, color, mmUnit, true);
			panel.paintCursors(bg2, SlicePanel.m_PrintScale, cposX, cposY, true, color, null);
			panel.paintAccessories(bg2, cposX, cposY, true, color);

			if (shortImage) {
				// Disposing first ensures that all overlay drawing is finished before the buffer
				// is read back.
				bg2.dispose();
				for (int ij = 0; ij < bbdata.length; ij++) {
					int v = (bbdata[ij] & 0xFFFF) / 16;
					if (v <= 0xFFF && v >= 0) {
						ddata[ij] = (short) v;
					} else {
						ddata[ij] = (short) 0xFFF;
					}
				}
				graph.drawImage(simage, posX, posY, null);
			}
		}
	}

	/**
	 * Maps a module key string to an integer panel code. A null or unrecognised key gives 0. CR
	 * and PAR share code 11, and CL and PAL share code 12.
	 */
	public static int getPanelType(final String mKey) {
		int type;

		if (mKey == null) {
			type = 0;
		} else {

			if (mKey.equals("X")) {
				type = 2;
			} else if (mKey.equals("Y")) {
				type = 1;
			} else if (mKey.equals("Z")) {
				type = 3;
			} else if (mKey.equals("PA")) {
				type = 5;
			} else if (mKey.equals("PS")) {
				type = 4;
			} else if (mKey.equals("PP")) {
				type = 6;
			} else if (mKey.equals("CA")) {
				type = 7;
			} else if (mKey.equals("CP")) {
				type = 8;
			} else if (mKey.equals("CC")) {
				type = 9;
			} else if (mKey.equals("TA")) {
				type = 10;
			} else if (mKey.equals("CR")) {
				type = 11;
			} else if (mKey.equals("CL")) {
				type = 12;
			} else if (mKey.equals("PAR")) {
				type = 11;
			} else if (mKey.equals("PAL")) {
				type = 12;
			} else if (mKey.equals("R")) {
				type = 13;
			} else {
				type = 0;
			}
		}

		return type;
	}

	/**
	 * Returns null until getPrintableImages has run.
	 */
	public double[][] getPrintablePanelInfos() {
		return m_PanelInfos;
	}

	/**
	 * Because colorImg and singleImg are both true, shortImg is false whatever m_Print is. The
	 * result is therefore one RGB image of m_TotalW+BORDER by m_TotalH+BORDER.
	 */
	public Vector<BufferedImage> getPrintableImages() {
		boolean colorImg = true;
		boolean singleImg = true;
		boolean shortImg = !m_Print && !colorImg;

		Vector<BufferedImage> outputImages = new Vector<BufferedImage>();

		// Offsets and totals must be computed before the canvas is allocated from them.
		setupOrientations();

		Graphics2D graph = null;
		BufferedImage outputImage = null;

		if (singleImg) {
			if (shortImg) {
				outputImage = ImageTools.createGrayscaleImage(m_TotalW + BORDER, m_TotalH + BORDER, 12);
			} else if (colorImg) {
				outputImage = new BufferedImage(m_TotalW + BORDER, m_TotalH + BORDER, BufferedImage.TYPE_INT_RGB);
			} else {
				outputImage = new BufferedImage(m_TotalW + BORDER, m_TotalH + BORDER, BufferedImage.TYPE_BYTE_GRAY);
			}
			graph = outputImage.createGraphics();
		}

		int infoc = 0;
		// In single-image mode there is only one info slot. Otherwise there is one slot per group.
		m_PanelInfos = singleImg ? new double[1][] : new double[m_UpperPanels.size() + m_LowerPanels.size()][];

		// Upper groups are drawn before lower ones, so a lower group wins wherever images overlap.
		Vector<OrientationInfo>[] pans = new Vector[2];
		pans[0] = m_UpperPanels;
		pans[1] = m_LowerPanels;

		for (Vector<OrientationInfo> pan : pans) {
			int c = 1;
			for (OrientationInfo info : pan) {
				BufferedImage bi = info.getShortImage(shortImg, colorImg, singleImg, 0);
				if (singleImg) {
					// Each group image is exactly getWidth by getHeight here, so it fits the space
					// setupOrientations reserved at its offset.
					graph.drawImage(bi, info.getOffsetX(), info.getOffsetY(), null);
				} else {
					outputImages.add(bi);
					m_PanelInfos[infoc] = info.getPanelInfo(0);
					infoc++;
				}
				c++;
			}
		}

		if (singleImg) {
			outputImages.add(outputImage);
			// The combined image reports the first panel's info from the first upper group, or
			// else from the first lower group. With no groups registered, the slot stays null.
			if (m_UpperPanels.size() > 0) {
				m_PanelInfos[0] = m_UpperPanels.get(0).getPanelInfo(0);
			} else if (m_LowerPanels.size() > 0) {
				m_PanelInfos[0] = m_LowerPanels.get(0).getPanelInfo(0);
			}
		}

		return outputImages;
	}
}
