/*
 * Builds and caches the slice textures of a Volume, one axis at a time. update compares the
 * volume's editId with the last one seen and drops all textures when it has changed. loadTexture
 * then rebuilds one axis, turning each reduced voxel into ARGB through color, and stores the
 * textures with a TexCoordGeneration that maps the unit cube onto the filled part of each texture.
 */
package torrotor.renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.vecmath.Vector4f;

import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.ToggleAttr;

/**
 * One 2D texture per slice of each axis, the data through the context's lookup table (gray or,
 * with "Pseudo" on, its color table), alpha being the gray.
 */
public class Texture2DVolume {

	final Volume m_Volume;
	final Axis2DRenderer m_Renderer;
	/**
	 * -1 never equals a Volume's editId, which starts at 0, so the first update always reports a
	 * change.
	 */
	int volEditId = -1;
	public boolean m_XTexLoaded, m_YTexLoaded, m_ZTexLoaded;
	public Texture2D[] xTextures, yTextures, zTextures;
	TexCoordGeneration texCoordGenX, texCoordGenY, texCoordGenZ;

	public Texture2DVolume(Volume volume, Axis2DRenderer renderer) {
		m_Volume = volume;
		m_Renderer = renderer;
	}

	/** true when the volume changed since the textures were made (they are dropped then). */
	boolean update() {
		if (volEditId == m_Volume.editId) {
			return false;
		}
		reset();
		volEditId = m_Volume.editId;
		return true;
	}

	public void reset() {
		m_XTexLoaded = m_YTexLoaded = m_ZTexLoaded = false;
		xTextures = yTextures = zTextures = null;
	}

	/** ARGB of a data value. */
	int color(int v) {
		Context c = m_Volume.m_Context;
		// m_Lut16 comes first (shifted from 12 to 8 bits), then the low byte of m_Lut, else the
		// raw value shifted; e.g. v 2048 with no tables gives g 128 and, without Pseudo, ARGB
		// 0x80808080.
		int g = (c.m_Lut16 != null) ? c.m_Lut16[v] >> 4 : (c.m_Lut != null ? c.m_Lut[v] & 255 : v >> 4);
		g = Math.max(0, Math.min(255, g));
		ToggleAttr pseudo = (ToggleAttr) c.getAttr("Pseudo");
		// The index scales g to the table's length, so a 256-entry table is indexed by g itself.
		int rgb = (pseudo != null && pseudo.getValue() && c.m_ColorLut != null) ? c.m_ColorLut[g * (c.m_ColorLut.length - 1) / 255]
				: (g << 16) | (g << 8) | g;
		// Alpha equals the gray level, so low values are drawn more transparent.
		return (g << 24) | (rgb & 0xffffff);
	}

	/** the textures of all slices along axis (0 x, 1 y, 2 z). */
	void loadTexture(int axis, boolean now) {
		Volume v = m_Volume;
		if (!v.hasData()) {
			return;
		}
		int n = axis == 0 ? v.xDim : axis == 1 ? v.yDim : v.zDim;
		int tw = axis == 0 ? v.yTexSize : v.xTexSize, th = axis == 2 ? v.yTexSize : v.zTexSize;
		Texture2D[] tex = new Texture2D[n];
		for (int i = 0; i < n; i++) {
			// texFactor textures share one voxel plane: with texFactor 2, slices 4 and 5 both show
			// plane 2.
			int s = i / v.texFactor;
			// The power-of-two image is filled only in its upper-left w x h corner; the rest stays
			// 0, fully transparent.
			BufferedImage bi = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
			int w = axis == 0 ? v.yVox : v.xVox, h = axis == 2 ? v.yVox : v.zVox;
			for (int b = 0; b < h; b++) {
				for (int a = 0; a < w; a++) {
					int val = axis == 0 ? v.value(s, a, b) : axis == 1 ? v.value(a, s, b) : v.value(a, b, s);
					bi.setRGB(a, b, color(val));
				}
			}
			tex[i] = new Texture2D(Texture.BASE_LEVEL, Texture.RGBA, tw, th);
			tex[i].setImage(0, new ImageComponent2D(ImageComponent.FORMAT_RGBA, bi, true, true));
			tex[i].setMinFilter(Texture.BASE_LEVEL_LINEAR);
			tex[i].setMagFilter(Texture.BASE_LEVEL_LINEAR);
		}
		float sx = v.xTexGenScale, sy = v.yTexGenScale, sz = v.zTexGenScale;
		if (axis == 0) {
			xTextures = tex;
			// Each plane scales object coordinates 0..1 to 0..vox/texSize, the filled share of the
			// texture; for the x axis the image columns run along y and its rows along z, as in
			// the loop above.
			texCoordGenX = texGen(new Vector4f(0, sy, 0, 0), new Vector4f(0, 0, sz, 0));
			m_XTexLoaded = true;
		}
		else if (axis == 1) {
			yTextures = tex;
			texCoordGenY = texGen(new Vector4f(sx, 0, 0, 0), new Vector4f(0, 0, sz, 0));
			m_YTexLoaded = true;
		}
		else {
			zTextures = tex;
			texCoordGenZ = texGen(new Vector4f(sx, 0, 0, 0), new Vector4f(0, sy, 0, 0));
			m_ZTexLoaded = true;
		}
		Volume.m_TextureDataChanged = false;
	}

	static TexCoordGeneration texGen(Vector4f s, Vector4f t) {
		return new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2, s, t);
	}
}
