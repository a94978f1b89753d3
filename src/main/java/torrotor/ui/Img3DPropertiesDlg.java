/*
 * Lays out label and value rows for pixel size, the volume's X × Y × Z and an editable diagnosis
 * prefilled from the image. OK writes the text back into the CImage object and closes; storing it
 * is left to the caller, and cancelling leaves the image unchanged.
 */
package torrotor.ui;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import belsatec.res.ResBase;

import romexis_lib_imaging.iserver.IImagingProxy;
import romexis_lib_imaging.types.CImage;
import romexis_lib_imaging.types.RawImage;

/**
 * The properties of a volume: its date, size and voxel size, and its diagnosis text to edit.
 * OK puts the text into the image (return value 0); the caller stores it.
 */
public class Img3DPropertiesDlg extends RxDialog {

	private final CImage m_CImage;
	private final JTextArea m_Diagnose = new JTextArea(6, 30);

	public Img3DPropertiesDlg(Frame owner, Frame parent, IImagingProxy proxy, CImage cimage) {
		super(owner, ResBase.L_IMAGE_PROPERTIES, false);
		m_CImage = cimage;
		RawImage raw = cimage.getRawImage();
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		p.add(new JLabel(ResImg.L_PIXEL_SIZE));
		p.add(new JLabel(cimage.getPixelSize_mm() + " mm"));
		// Without raw data the size row is left out rather than shown empty.
		if (raw != null) {
			p.add(new JLabel("X \u00d7 Y \u00d7 Z"));
			p.add(new JLabel(raw.getWidth() + " \u00d7 " + raw.getHeight() + " \u00d7 " + raw.getNumFrames()));
		}
		p.add(new JLabel(ResImg.TAB_DIAGNOSIS));
		m_Diagnose.setText(cimage.getDiagnose());
		p.add(new JScrollPane(m_Diagnose));
		getContentPane().add(p);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(parent);
	}

	protected void onOK() {
		m_CImage.setDiagnose(m_Diagnose.getText());
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}
}
