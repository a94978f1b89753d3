/*
 * Draws a region taken from a bit-packed voxel volume onto a Graphics2D. setRealisticParameters
 * must be called first to supply the bit data, the bounds, the transform and the volume size.
 * drawOnImage rasterises the bounding box at the given scale and tests each pixel against the
 * volume. Set pixels get a translucent fill, and markBinaryEdge then makes the border opaque. The
 * result is drawn directly, or mirrored first when a direction is negative.
 */
package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;

import torrotor.ui.SlicePanel;

import romexis_lib_imaging.tools.ImageTools;

public class Region2D 
{
	private Color m_Color;
	private double[] m_MinB;
	private double[] m_MaxB;
	private double[] m_MinLimY;
	private double[] m_MaxLimY;
	
	private byte[] m_ImplantVoxelData;
	private Matrix4d m_AInIv;
	private int m_ImpVoxSizeX, m_ImpVoxSizeY, m_ImpVoxSizeZ;
	
	private AffineTransform m_ScaleTrans = new AffineTransform();
	/**
	 * Bit masks for bits 0 through 7 of a voxel byte, indexed by bit position.
	 */
	static final int m_MASK[] = {1, 2, 4, 8, 16, 32, 64, 128};
	private int m_SizeW, m_SizeH;
	
	public Region2D(Color color, int wSize, int hSize)
	{
		m_Color = color;
		m_SizeW = wSize;
		m_SizeH = hSize;
	}
	
	public void setRealisticParameters(byte []data, 
    		double[] minB, double[] maxB, Matrix4d AInIv, 
    		int sizeX, int sizeY, int sizeZ)
    {
		m_MinB = minB;
		m_MaxB = maxB;
		m_ImplantVoxelData = data;
		m_AInIv = AInIv;
		m_ImpVoxSizeX = sizeX;
		m_ImpVoxSizeY = sizeY;
		m_ImpVoxSizeZ = sizeZ;
    }
	
	public void drawOnImage(Graphics2D g2d, int wDir, int hDir, boolean print, boolean color, double scale)
	{
		if(print)
			scale = SlicePanel.m_PrintScale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(scale, scale);
		try 
		{
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if(print&&!color)
				g2d.setColor(Color.WHITE);
			else
				g2d.setColor(m_Color);
			
			BufferedImage bi = null;
			int [] impImgBlob = null;
			Composite oldComposite = g2d.getComposite();
			float alpha = 1f;
			int type = AlphaComposite.SRC_OVER;
			AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
			g2d.setComposite(composite);
			// Fill colour is the region's RGB with alpha 0x40, so interior pixels blend
			// translucently.
			int implantColorInt = 0x40000000 | (m_Color.getRGB() & 0x00ffffff);
			
			// Scaled bounds with a 2-pixel margin, clamped at 0 only on the low side. For example,
			// minB (10,20), maxB (30,40) and scale 2 give x 18 to 62 and y 38 to 82, a 44x44
			// image.
			int startx = Math.max(0, ((int)(m_MinB[0]*scale))-2);
			int starty = Math.max(0, ((int)(m_MinB[1]*scale))-2);
			int endx = ((int)(m_MaxB[0]*scale))+2;
			int endy = ((int)(m_MaxB[1]*scale))+2;
			int impImgW = endx - startx;
			int impImgH = endy - starty;
			if (impImgW <= 0 || impImgH <= 0)
				return;
			int x, y, z, index, xi, yi;
			if (bi == null || !(bi.getWidth() == impImgW && bi.getHeight() == impImgH)) 
			{
				bi = new BufferedImage(impImgW, impImgH, BufferedImage.TYPE_INT_ARGB);
				impImgBlob = ImageTools.getArray24(bi);
			}
			else
			{
				Arrays.fill(impImgBlob, 0);
			}
			int currentByte = 0; 
			int remainder = 0;
			int temp = 0;
			// adjust for inverse scaling of the voxels
			float scaleFactorInvFloat = (float) (1 / scale);
			Matrix4f CInIvTimesVoxScale = new Matrix4f(m_AInIv);
			Point3f p = new Point3f();
			index = x = y = z = 0;

			int impVoxSizeXY = m_ImpVoxSizeX * m_ImpVoxSizeY;

			for (int i = starty; i < endy; i++)
			{
				for (int j = startx; j < endx; j++)
				{	
					// compute voxel coordinates for given image coordinates
					// ImageIndex -> VolumeCoordinates -> VoxelCoordinates
					p.x = j * scaleFactorInvFloat;
					p.y = i * scaleFactorInvFloat;
					p.z = 0;
					
					// Applies one row of the matrix with z = 0, so the third column is never used.
					// The result is truncated to an integer voxel coordinate, and each axis is
					// bounds-checked before the next is computed.
					x = (int) (CInIvTimesVoxScale.m00 * p.x + CInIvTimesVoxScale.m01 * p.y + CInIvTimesVoxScale.m03);
					if (x >= 0 && x < m_ImpVoxSizeX)
					{
						y = (int) (CInIvTimesVoxScale.m10 * p.x + CInIvTimesVoxScale.m11 * p.y + CInIvTimesVoxScale.m13);
						if (y >= 0 && y < m_ImpVoxSizeY)
						{
							z = (int) (CInIvTimesVoxScale.m20 * p.x + CInIvTimesVoxScale.m21 * p.y + CInIvTimesVoxScale.m23);
							if (z >= 0 && z < m_ImpVoxSizeZ)
							{
								// Linear voxel index with x varying fastest, then y, then z.
								index = impVoxSizeXY * z + m_ImpVoxSizeX * y + x;
	
								// Eight voxels are packed per byte. For example, index 13 is byte
								// 1, bit 5, which is mask 32.
								currentByte = index >> 3;
								temp = index & (8-1);
								remainder = index < 0 ? (temp == 0) ? 0 : temp | (~(8-1))
										: temp;
								if ((((int) (m_ImplantVoxelData[currentByte])) & 0xff & m_MASK[remainder]) > 0)
								{
									xi = j - startx;
									yi = i - starty;
									impImgBlob[yi * impImgW + xi] = implantColorInt;
								}				
							}
						}
					}
				}
			}				
			// Edge marking runs on the raw pixel array before drawing, so the outline is part of
			// the drawn image.
			markBinaryEdge(impImgBlob, bi.getWidth(), bi.getHeight());
			// Flip the image for negative directions.
			if(wDir>=0&&hDir>=0)
				g2d.drawImage(bi, startx,starty,null);
			else
			{
				// For a negative direction, the image is mirrored into a copy by translating by
				// its width or height and then scaling by -1.
				BufferedImage im = ImageTools.createCompatibleImage(bi);
				Graphics2D graph = im.createGraphics();
				double xflip = 1.0;
				double yflip = 1.0;
				int xPos = startx;
				int yPos = starty;
				int xtrans =0;
				int ytrans = 0;
				if(wDir<0)
				{
					xflip = -1.0;
					// Mirrors the position within the panel size. For example, m_SizeW 100,
					// maxB[0] 30 and scale 2 give an x position of 140.
					xPos = (int)((m_SizeW-m_MaxB[0]) * scale);
					xtrans = im.getWidth();
				}
				if(hDir<0)
				{
					yflip = -1.0;
					yPos = (int)((m_SizeH-m_MaxB[1]) * scale);
					ytrans = im.getHeight();
				}
				graph.translate(xtrans, ytrans);
			    graph.scale(xflip,yflip);
				graph.drawImage(bi, 0, 0, null);
				graph.dispose();
				g2d.drawImage(im, xPos, yPos, null);
			}
				
			// Restores the caller's composite and sets a 1-pixel stroke.
			g2d.setComposite(oldComposite);
			g2d.setStroke(new BasicStroke(1.0f));
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
		} 
		catch (Exception e)
		{
	   		// Any exception during drawing is printed to standard output, and the drawing stops.
	   		e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Mark the edge of a binary image.
	 * @param imgSrc source is ARGb-Int image
	 */
	private void markBinaryEdge(int[] imgSrc, int imgWidth, int imgHeight)
	{
		// A non-zero pixel is an edge when any of its 8 neighbours inside the image is zero;
		// neighbours outside the image do not count. Marking happens in place but leaves pixels
		// non-zero, so later zero tests are unaffected.
		int pos = 0;
		boolean edgePixel = false;
		// scan the whole image
		for (int i = 0; i < imgHeight; i++)
		{
			for (int j = 0; j < imgWidth; j++)
			{
				edgePixel = false;

				// position in array of current pixel
				pos = i * imgWidth + j;

				// pixel is in range
				if (i >= 0 && i < imgHeight && j >= 0 && j < imgWidth)
				{
					// background - do nothing
					if (imgSrc[pos] == 0x00000000)
					{
						continue;
					}
					else
					{
						// check all neighbours
						// there is an outside neighbour. mark as edge
						if (i - 1 >= 0 && j - 1 >= 0 && imgSrc[pos - imgWidth - 1] == 0x00000000)
							edgePixel = true;

						else if (i - 1 >= 0 && imgSrc[pos - imgWidth] == 0x00000000)
							edgePixel = true;
						else if (i - 1 >= 0 && j + 1 < imgWidth && imgSrc[pos - imgWidth + 1] == 0x00000000)
							edgePixel = true;
						else if (j - 1 >= 0 && imgSrc[pos - 1] == 0x00000000)
							edgePixel = true;
						else if (j + 1 < imgWidth && imgSrc[pos + 1] == 0x00000000)
							edgePixel = true;
						else if (i + 1 < imgHeight && j - 1 >= 0 && imgSrc[pos + imgWidth - 1] == 0x00000000)
							edgePixel = true;
						else if (i + 1 < imgHeight && imgSrc[pos + imgWidth] == 0x00000000)
							edgePixel = true;
						else if (i + 1 < imgHeight && j + 1 < imgWidth && imgSrc[pos + imgWidth + 1] == 0x00000000)
							edgePixel = true;

						if (edgePixel)
						{
							// Forces alpha to 0xff on edge pixels, so the outline is opaque over
							// the translucent interior.
							imgSrc[pos] |= 0xff000000;
						}
					}
				}
			}
		}
	}
}
