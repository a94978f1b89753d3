/*
 * Looks icons up as resources beside the given class. When one is absent, a transparent square of
 * the size given in the name stands in, so callers always get an icon.
 */
package romexis_laf;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

/**
 * Loads the icons that ship beside a class. An icon that does not ship is a blank (fully
 * transparent) placeholder, square, of the size the name ends with (e.g. "_16.png"), else 16.
 */
public class ImageFactory
{
	private static final int		DEFAULT_SIZE	= 16;
	private static final Pattern	SIZE_IN_NAME	= Pattern.compile("_(\\d+)(_\\w)?\\.\\w+$");

	private ImageFactory()
	{
	}

	/** An icon of this package. */
	public static ImageIcon loadIcon(String name)
	{
		return loadIcon(ImageFactory.class, name);
	}

	/** An icon from the package of the class. */
	public static ImageIcon loadIcon(Class<?> owner, String name)
	{
		URL url = owner.getResource(name);
		if (url != null) {
			return new ImageIcon(url);
		}
		Matcher m = SIZE_IN_NAME.matcher(name);
		// A name like "tooth_24.png" or "tooth_24_h.png" gives 24, and "tooth.png" gives 16.
		int size = m.find() ? Integer.parseInt(m.group(1)) : DEFAULT_SIZE;
		return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}
}
