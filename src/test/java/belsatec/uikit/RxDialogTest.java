/*
 * Checks that an RxDialog reports cancel when its cancel button is clicked and OK when onOK is
 * called from code, using a minimal subclass with the OK and Cancel panel.
 */
package belsatec.uikit;

import static org.junit.Assert.*;

import java.awt.Frame;

import javax.swing.JOptionPane;

import org.junit.Test;

public class RxDialogTest {

	static class Dlg extends RxDialog {
		Dlg() {
			super((Frame) null, "Test", false, true);
			addOkCancelPanel();
		}

		/**
		 * Only disposes, so the OK return value comes from RxDialog itself.
		 */
		protected void onOK() {
			dispose();
		}

		protected int getHelpCode() {
			return 0;
		}
	}

	@Test
	public void cancelGivesCancelAndAnOkFromCodeGivesOk() {
		Dlg cancelled = new Dlg();
		cancelled.m_ButtonCancel.doClick();
		assertEquals(JOptionPane.CANCEL_OPTION, cancelled.getReturnValue());
		// e.g. a double click in a list calls onOK() itself
		Dlg chosen = new Dlg();
		chosen.onOK();
		assertEquals(JOptionPane.OK_OPTION, chosen.getReturnValue());
	}
}
