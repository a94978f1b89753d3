/*
 * Text area whose document cuts each insert so the text never grows past the maximum length;
 * setMaxLength affects later inserts only.
 */
package belsatec.uikit;

import javax.swing.JTextArea;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text area with an optional maximum length (0 = no limit).
 */
public class RxTextArea extends JTextArea
{
	private int		m_MaxLength;

	public RxTextArea(int maxLength)
	{
		m_MaxLength = maxLength;
		setDocument(new PlainDocument() {
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
			{
				if (str != null && m_MaxLength > 0 && getLength() + str.length() > m_MaxLength) {
					// With limit 10 and 8 characters present, inserting "abcd" keeps "ab". At or
					// over the limit, an empty string is inserted.
					str = str.substring(0, Math.max(0, m_MaxLength - getLength()));
				}
				super.insertString(offs, str, a);
			}
		});
	}

	/** Longer input is cut to this many characters; 0 means no limit. */
	public void setMaxLength(int maxLength)
	{
		m_MaxLength = maxLength;
	}
}
