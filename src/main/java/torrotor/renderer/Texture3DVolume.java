/*
 * Replaces the per-slice textures with one 3D texture and one three-coordinate texgen, using the
 * same color mapping as the base class. The inherited update calls this overridden reset, so a
 * changed volume also drops m_Texture, and the next loadTexture rebuilds it.
 */
package torrotor.renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture3D;
import javax.vecmath.Vector4f;

/**
 * The whole volume as one 3D texture (high quality): every slice quad takes its texels from it.
 */
public class Texture3DVolume extends Texture2DVolume {

	private Texture3D m_Texture;
	private TexCoordGeneration m_TexGen;

	public Texture3DVolume(Volume volume, Axis2DRenderer renderer) {
		super(volume, renderer);
	}

	public void reset() {
		super.reset();
		m_Texture = null;
	}

	/** builds the 3D texture once for all axes. */
	void loadTexture(int axis, boolean now) {
		Volume v = m_Volume;
		if (!v.hasData()) {
			return;
		}
		// The texture is built only once until reset; later calls for other axes just set the
		// loaded flags.
		if (m_Texture == null) {
			ImageComponent3D ic = new ImageComponent3D(ImageComponent.FORMAT_RGBA, v.xTexSize, v.yTexSize, v.zTexSize);
			for (int z = 0; z < v.zTexSize; z++) {
				BufferedImage bi = new BufferedImage(v.xTexSize, v.yTexSize, BufferedImage.TYPE_INT_ARGB);
				// Only the region x < xVox, y < yVox, z < zVox is written; all other texels stay 0
				// and transparent.
				for (int y = 0; z < v.zVox && y < v.yVox; y++) {
					for (int x = 0; x < v.xVox; x++) {
						bi.setRGB(x, y, color(v.value(x, y, z)));
					}
				}
				ic.set(z, bi);
			}
			m_Texture = new Texture3D(Texture.BASE_LEVEL, Texture.RGBA, v.xTexSize, v.yTexSize, v.zTexSize);
			m_Texture.setImage(0, ic);
			m_Texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
			m_Texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
			// The scales map object coordinates 0..1 onto the filled share of each texture
			// dimension, e.g. 0.78125 for zVox 200 in a texture 256 deep.
			m_TexGen = new TexCoordGeneration(TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_3,
					new Vector4f(v.xTexGenScale, 0, 0, 0), new Vector4f(0, v.yTexGenScale, 0, 0),
					new Vector4f(0, 0, v.zTexGenScale, 0));
		}
		m_XTexLoaded = m_YTexLoaded = m_ZTexLoaded = true;
		Volume.m_TextureDataChanged = false;
	}

	public Texture3D getTexture() {
		return m_Texture;
	}

	public TexCoordGeneration getTexGen() {
		return m_TexGen;
	}
}
