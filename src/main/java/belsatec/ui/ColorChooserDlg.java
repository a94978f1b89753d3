/*
 * The dialog is modeless, so the chooser stays open while the user keeps working. OK sends the
 * final colour, calls conclude() to unselect the source toggle button and disposes the dialog. In
 * live mode, every change of the selection model is sent as well.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JToggleButton;

import ralradex.res.RxText;

/**
 * A modeless color chooser for the toggle button that opened it. The receiver gets the color on
 * OK, or at every change when live; conclude() releases the button.
 */
public class ColorChooserDlg extends JDialog {

	private final JToggleButton m_Source;

	public ColorChooserDlg(Frame owner, IColorReceiver receiver, JToggleButton source) {
		this(owner, receiver, source, false);
	}

	public ColorChooserDlg(Frame owner, IColorReceiver receiver, JToggleButton source, boolean live) {
		super(owner, false);
		m_Source = source;
		final JColorChooser chooser = new JColorChooser();
		if (live) {
			chooser.getSelectionModel().addChangeListener(e -> receiver.setColor(chooser.getColor()));
		}
		JButton ok = new JButton(RxText.L_OK);
		ok.addActionListener(e -> {
			receiver.setColor(chooser.getColor());
			conclude();
			dispose();
		});
		getContentPane().add(chooser, BorderLayout.CENTER);
		getContentPane().add(ok, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/** releases the button that opened the dialog. */
	public void conclude() {
		if (m_Source != null) {
			m_Source.setSelected(false);
		}
	}
}
