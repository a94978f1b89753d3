/*
 * Contract a panel fulfils so it can be printed. The panel supplies two image variants and draws
 * cursors, axis scales, accessories and orientation labels onto a given graphics context at a
 * caller-chosen scale and offset. It also reports its position, focus, distance, thickness and
 * full range in millimetres.
 */
package torrotor.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface IPrintablePanel 
{
	public BufferedImage getImage();
	
	public BufferedImage getImage16();
	
	public void paintCursors
		(
		Graphics2D 		g, 
		double 			scaleX,
		int 			offsetX, 
		int 			offsetY, 
		boolean 		showCursors, 
		boolean  		showLines, 
		boolean[] 		cursorInsideImage
		);
	
	/**
	 * paintScaleX and paintScaleY take matching parameters, one set per axis: extent, offset,
	 * anchor point, scale, font scale and the flip and mirror flags.
	 */
	public void paintScaleX
		(
		Graphics 		g, 
		int 			width, 
		int 			offsetX, 
		int 			x1, 
		int 			y1, 
		double 			scaleX,
		boolean 		upsideDown, 
		double 			fontScaleX, 
		boolean 		mirror
		);
	
	public void paintScaleY
		(
		Graphics 		g, 
		int 			height, 
		int 			offsetY, 
		int 			x1, 
		int 			y1,
		double 			scaleY,
		boolean 		upsideDown, 
		double 			fontScaleY, 
		boolean 		mirror
		);
	
	public void paintAccessories
		(
		Graphics2D 		g1, 
		int 			x, 
		int 			y, 
		boolean 		showOrientationLabels, 
		boolean 		mirror
		);
	
	public void paintOrientationLabels
		(
		Graphics2D 		g1, 
		int 			width, 
		int 			height
		);
	
	public String getModuleKey();
	
	public double getDistance();
	
	public double getThickness();
	
	public double getFullRangeInMM();
	
	public void setFullRangePrintPosition(int p);
	
	public double getPositionInMM();
	
	public double getFocusInMM() ;
	
}
