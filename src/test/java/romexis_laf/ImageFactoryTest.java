package romexis_laf;

import static org.junit.Assert.*;

import javax.swing.ImageIcon;

import org.junit.Test;

public class ImageFactoryTest {

	@Test
	public void missingIconIsBlankOfTheSizeInItsName() {
		ImageIcon icon = ImageFactory.loadIcon(ImageFactoryTest.class, "i_image_maximize_24_h.png");
		assertEquals(24, icon.getIconWidth());
		assertEquals(24, icon.getIconHeight());
		assertEquals(16, ImageFactory.loadIcon("tree_leaf.png").getIconWidth());
	}
}
