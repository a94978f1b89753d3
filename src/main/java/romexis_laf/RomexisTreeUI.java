/*
 * Metal tree UI whose leaf image is loaded once, when the class is first used.
 */
package romexis_laf;

import java.awt.Image;

import javax.swing.plaf.metal.MetalTreeUI;

/**
 * Tree look of the application; m_Leaf is its leaf image.
 */
public class RomexisTreeUI extends MetalTreeUI
{
	public static final Image	m_Leaf	= ImageFactory.loadIcon("tree_leaf.png").getImage();
}
