/*
 * Modal dialog for choosing a slice range [min, max] over one or two images shown side by side.
 * setImage must be called before the dialog is shown: it stores the images, the slice count and
 * the range, resets the result to cancelled, and sizes the panel with a scale that keeps the total
 * width at 800 pixels or less. The painted panel and the mouse handlers share m_Min, m_Max,
 * m_Scale and m_Dragged. toView and toSlice convert between slice numbers and panel rows through
 * the first image's height. OK hands the range to the controller and records 0; Cancel only hides
 * the dialog, so the result stays 1.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.res.ResBase;
import torrotor.res.ResImg3D;

/**
 * Data range dialog: the panoramic image with two lines marking the lowest and highest cube
 * slice in use; dragging a line changes the range, OK sets it to the controller.
 */
public class CubeDividerDlg extends JDialog
{
	private PanActionController m_Controller;
	private BufferedImage m_Image;
	private BufferedImage m_Image2;
	/**
	 * setImage keeps this at 1 or more, so the divisions in toView and toSlice never divide by
	 * zero.
	 */
	private int m_SizeZ = 1;
	private int m_Min;
	private int m_Max;
	/** 0 - OK, 1 - cancelled */
	private int m_ReturnValue = 1;
	/**
	 * Used by painting and by both slice conversions; for example, a total image width of 1600
	 * gives 0.5.
	 */
	private double m_Scale = 1.0;
	/**
	 * Stays -1 until the first press. After that, 0 means the min line is dragged and 1 means the
	 * max line.
	 */
	private int m_Dragged = -1;
	private JPanel m_ImagePanel;

	public CubeDividerDlg(JFrame owner, PanActionController controller)
	{
		super(owner, ResImg3D.L_DATA_RANGE, true);
		m_Controller = controller;

		m_ImagePanel = new JPanel()
		{
			protected void paintComponent(Graphics g)
			{
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D)g;
				// w adds up the scaled widths of the drawn images so the yellow lines span both
				// images. With no image it stays 0.
				int w = 0;
				for (BufferedImage img : new BufferedImage[] {m_Image, m_Image2})
				{
					if (img != null)
					{
						g2.drawImage(img, w, 0, (int)(img.getWidth() * m_Scale), (int)(img.getHeight() * m_Scale), null);
						w += (int)(img.getWidth() * m_Scale);
					}
				}
				g2.setColor(Color.YELLOW);
				g2.setStroke(new BasicStroke(2));
				g2.drawLine(0, toView(m_Min), w, toView(m_Min));
				g2.drawLine(0, toView(m_Max), w, toView(m_Max));
			}
		};
		MouseAdapter ma = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// The press chooses whichever line is vertically nearer. A tie goes to the min
				// line, so when the two lines coincide the first drag moves min.
				m_Dragged = Math.abs(e.getY() - toView(m_Min)) <= Math.abs(e.getY() - toView(m_Max)) ? 0 : 1;
			}

			public void mouseDragged(MouseEvent e)
			{
				int z = Math.max(0, Math.min(m_SizeZ - 1, toSlice(e.getY())));
				if (m_Dragged == 0)
				{
					// min is capped at max here, and max is floored at min below, so m_Min <=
					// m_Max still holds after any drag if it held before.
					m_Min = Math.min(z, m_Max);
				}
				else if (m_Dragged == 1)
				{
					m_Max = Math.max(z, m_Min);
				}
				m_ImagePanel.repaint();
			}
		};
		m_ImagePanel.addMouseListener(ma);
		m_ImagePanel.addMouseMotionListener(ma);

		JButton ok = new JButton(ResBase.L_OK);
		ok.addActionListener(e -> {
			// The result is set before setVisible(false), so a caller blocked in the modal show
			// reads 0 once it returns.
			m_ReturnValue = 0;
			m_Controller.setDataRange(m_Min, m_Max);
			setVisible(false);
		});
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancel.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().add(m_ImagePanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/** image rows are cube slices, scaled to the view */
	private int toView(int slice)
	{
		// The 0.5 aims at the centre of the slice's band of rows. Example: height 400, 100 slices,
		// scale 0.5; slice 10 gives 10.5 * 0.5 * 400 / 100 = 21.
		return (int)((slice + 0.5) * m_Scale * imageHeight() / m_SizeZ);
	}

	private int toSlice(int y)
	{
		// This is the inverse and truncates. Continuing the example, y 21 gives 21 / 0.5 * 100 /
		// 400 = 10.5, which becomes 10, so the slice comes back.
		return (int)(y / m_Scale * m_SizeZ / imageHeight());
	}

	private int imageHeight()
	{
		// Without an image the height equals the slice count, so each slice maps to one row.
		return m_Image == null ? m_SizeZ : m_Image.getHeight();
	}

	/**
	 * @param image full size panoramic image, its rows are the cube slices
	 * @param image2 optional second image shown beside it
	 * @param sizeZ number of cube slices
	 * @param min lowest slice in use
	 * @param max highest slice in use
	 */
	public void setImage(BufferedImage image, BufferedImage image2, int sizeZ, int min, int max)
	{
		m_Image = image;
		m_Image2 = image2;
		m_SizeZ = Math.max(1, sizeZ);
		m_Min = min;
		m_Max = max;
		m_ReturnValue = 1;
		int w = (image == null ? 0 : image.getWidth()) + (image2 == null ? 0 : image2.getWidth());
		// Only shrinks, never enlarges: 1000 + 600 = 1600 gives 0.5, and 700 gives 1.0.
		m_Scale = w > 800 ? 800.0 / w : 1.0;
		// The height comes from the first image only.
		m_ImagePanel.setPreferredSize(new Dimension((int)(w * m_Scale), (int)(imageHeight() * m_Scale)));
		pack();
	}

	public int getReturnValue()
	{
		return m_ReturnValue;
	}
}
