/*
 * Text field that combines an insert-cutting document, like RxTextArea's, with a dirty flag set by
 * a listener on that document. It also offers a focus check that clamps numeric input to a range.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text field with an optional maximum length (0 = no limit) and a dirty flag that any edit
 * sets and setClean() clears.
 */
public class RxTextField extends JTextField
{
	private int		m_MaxLength;
	private boolean	m_Dirty;

	public RxTextField(int columns)
	{
		this(columns, 0);
	}

	public RxTextField(int columns, int maxLength)
	{
		super(columns);
		m_MaxLength = maxLength;
		setDocument(new PlainDocument() {
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
			{
				if (str != null && m_MaxLength > 0 && getLength() + str.length() > m_MaxLength) {
					str = str.substring(0, Math.max(0, m_MaxLength - getLength()));
				}
				super.insertString(offs, str, a);
			}
		});
		// The listener goes on the new document; added before setDocument, it would stay on the
		// replaced one. Because it sees every change, setText also marks the field dirty, so
		// callers clear the flag with setClean after loading a value.
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e)
			{
				m_Dirty = true;
			}

			public void removeUpdate(DocumentEvent e)
			{
				m_Dirty = true;
			}

			public void changedUpdate(DocumentEvent e)
			{
				m_Dirty = true;
			}
		});
	}

	/** Longer input is cut to this many characters; 0 means no limit. */
	public void setMaxLength(int maxLength)
	{
		m_MaxLength = maxLength;
	}

	public void setClean()
	{
		m_Dirty = false;
	}

	/**
	 * When the field loses the focus, a number outside [min, max] is set to the nearest limit and
	 * text that is no number is cleared. The panel is revalidated for the new text.
	 */
	public void addMinMaxFocusListener(final double min, final double max, final Component panel)
	{
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e)
			{
				String text = getText().trim();
				if (text.length() == 0) {
					return;
				}
				double value;
				try {
					value = Double.parseDouble(text);
				}
				catch (NumberFormatException ex) {
					setText("");
					return;
				}
				// For the range 0 to 100, "150" becomes "100" and "-2.5" becomes "0". A whole
				// limit is written without ".0", and a fractional one such as 0.5 is written as
				// "0.5". Text already in range stays exactly as typed.
				double limited = Math.max(min, Math.min(max, value));
				if (limited != value) {
					setText(limited == Math.rint(limited) ? Long.toString((long) limited) : Double.toString(limited));
					panel.validate();
				}
			}
		});
	}
}
