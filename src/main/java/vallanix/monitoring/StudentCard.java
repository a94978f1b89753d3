/*
 * Shows a photo above a centered name caption, in a 120x150 frame inside an etched border. The
 * card stays hidden until setPhoto runs, and clear empties it and hides it again. setPhoto creates
 * the name label, so setText does nothing before the first photo; setPhoto(CPerson, BufferedImage)
 * therefore sets the photo before the name.
 */
package vallanix.monitoring;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;

import ralradex.types.RxSettings;

import romexis_lib_resource.types.CPerson;

public class StudentCard extends JPanel
{
    private JLabel m_nameLabel;

    public StudentCard()
    {
	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	setBorder(BorderFactory.createEtchedBorder());
	setAlignmentY(Component.TOP_ALIGNMENT);
	this.setVisible(false);
    }

    public void setText(String text)
    {
	if (m_nameLabel == null || text == null)
	{
	    return;
	}

	m_nameLabel.setText(text);
	repaint();
    }

    /**
     * Fits the image into 120x150 and keeps its aspect ratio: portrait images get height 150, all
     * others get width 120. Example: 300x600 becomes 75x150, drawn at x=(120-75)/2=22. A 400x200
     * image becomes 120x60, drawn at y=45. Uncovered area keeps the fill color from settings.
     */
    public void setPhoto(BufferedImage bi)
    {
	// Calculate image dimensions
	int oldw = bi.getWidth();
	int oldh = bi.getHeight();
	int neww = 0;
	int newh = 0;
	if (oldh > oldw)
	{
	    newh = 150;
	    double scale = (double) newh / (double) oldh;
	    neww = (int) ((double) oldw * scale);
	}
	else
	{
	    neww = 120;
	    double scale = (double) neww / (double) oldw;
	    newh = (int) ((double) oldh * scale);
	}

	// Create scaled image
	Image photo = bi.getScaledInstance(neww, newh, Image.SCALE_SMOOTH);

	BufferedImage p = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
	Color c = new Color(RxSettings.getGN(201, 0));
	Graphics2D g = p.createGraphics();
	g.setColor(c);
	g.fillRect(0, 0, p.getWidth(), p.getHeight());

	p.getGraphics().drawImage(photo, (120 - neww) / 2, (150 - newh) / 2, null);

	m_nameLabel = new JLabel(" ");
	// The caption is pinned to the photo width of 120, with the height of a one-space label.
	Dimension d = new Dimension(120, m_nameLabel.getPreferredSize().height);
	m_nameLabel.setSize(d);
	m_nameLabel.setPreferredSize(d);
	m_nameLabel.setMinimumSize(d);
	m_nameLabel.setMaximumSize(d);
	m_nameLabel.setHorizontalAlignment(JLabel.CENTER);

	// Clears the children first so repeated calls replace the image and name instead of stacking
	// them.
	removeAll();

	JLabel imageLabel = new JLabel(new ImageIcon(p));
	add(imageLabel);
	add(PanelFactory.createFillerY());
	add(m_nameLabel);
	revalidate();
	if (!this.isVisible())
	{
	    this.setVisible(true);
	}
	repaint();
    }

    public void setPhoto(CPerson person, BufferedImage bi)
    {
	setPhoto(bi);
	String name = person.getName(RxSettings.getGN(51, 0));
	setText(name);
    }

    public void clear()
    {
	this.removeAll();
	revalidate();
	this.setVisible(false);
    }
}
