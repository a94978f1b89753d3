/*
 * Renders a volume as stacks of textured quads, one stack per axis and view direction. The
 * context's m_HQ flag chooses between a 2D texture per slice and a single 3D texture. The
 * constructor and reset pick the texture volume and keep one instance of each kind, so switching
 * modes again reuses it. update reacts to changes in the Transparency and Pseudo attributes, and
 * reload rebuilds every axis through loadQuads and loadAxis. setWhichChild rebuilds only the
 * current axis after a reset, then shows the switch child for that axis and view direction.
 */
package torrotor.renderer;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture2D;
import javax.vecmath.Point3d;

import torrotor.renderer.attributes.Context;
import torrotor.renderer.attributes.DoubleAttr;
import torrotor.renderer.attributes.ToggleAttr;

public class Axis2DRenderer extends AxisRenderer{

  DoubleAttr m_TransparencyAttr;

  Context m_Context;
  /**
   * Last transparency value applied to m_TransparencyAttribs; update compares the context value
   * against it to detect a change.
   */
  float m_Transparency = 1.0f;

  /**
   * Last seen state of the Pseudo toggle; a change forces a full reload in update.
   */
  boolean m_Pseudo = false;

  /**
   * Per-axis flags telling whether the quads for X, Y and Z have been built since the last reset;
   * setWhichChild builds an axis only while its flag is false.
   */
  boolean m_XAxisLoaded = false;
  boolean m_YAxisLoaded = false;
  boolean m_ZAxisLoaded = false;

  /**
   * One cached texture volume of each kind, so reset can switch between quality modes without
   * building a new one each time.
   */
  Texture2DVolume m_2DTVol = null;
  Texture3DVolume m_3DTVol = null;

  public Axis2DRenderer(Context context, Volume vol){
    super(context, vol);
    m_Context = context;

    // High-quality mode uses a single 3D texture; otherwise each slice gets its own 2D texture.
    if (context.m_HQ){
      m_TextureVolume = new Texture3DVolume(vol, this);
      m_3DTVol = (Texture3DVolume)m_TextureVolume;
    } else {
      m_TextureVolume = new Texture2DVolume(vol, this);
      m_2DTVol = m_TextureVolume;
    }

    // Capturing the current attribute values here means the first update sees no change unless
    // they are altered afterwards.
    m_Transparency = (float) ( (DoubleAttr) m_Context.getAttr("Transparency")).
        getValue();
    m_Pseudo = ( (ToggleAttr) m_Context.getAttr("Pseudo")).getValue();

  }
  
  protected int m_First = 0;
  
  public void reset(){
    if (m_TextureVolume != null){
      m_TextureVolume.reset();
    }

    // Switch to the texture volume that matches the current m_HQ flag, creating it only on the
    // first switch to that mode and reusing the cached one afterwards.
    if (m_Context.m_HQ && ((m_TextureVolume instanceof Texture2DVolume))){
      if (m_3DTVol == null){
        m_TextureVolume = new Texture3DVolume(volume, this);
        m_3DTVol = (Texture3DVolume)m_TextureVolume;
      } else {
        m_TextureVolume = m_3DTVol;
      }
    } else if (!m_Context.m_HQ && ((m_TextureVolume instanceof Texture3DVolume))){
      if (m_2DTVol == null){
        m_TextureVolume = new Texture2DVolume(volume, this);
        m_2DTVol = m_TextureVolume;
      } else {
        m_TextureVolume = m_2DTVol;
      }
    }

    // Clearing these makes the next setWhichChild rebuild the axis it shows.
    m_XAxisLoaded = false;
    m_YAxisLoaded = false;
    m_ZAxisLoaded = false;
  }
  
  /**
   * Set for the duration of update; a reentrant call only prints a warning and still runs.
   */
  private volatile boolean updating = false;

  @Override
  void update(){
    if (updating){
      System.out.println("Axis2DRenderer:update already in progress!!!");
    }

    updating = true;

    boolean textchange = Volume.m_TextureDataChanged;
    float currTrans = (float) ( (DoubleAttr) m_Context.getAttr("Transparency")).getValue();
    // A transparency change only updates the shared TransparencyAttributes that every slice
    // appearance refers to, so no geometry is rebuilt. The edit ids are set to 1, and the method
    // returns without checking Pseudo or the texture volume on this call.
    if (currTrans != m_Transparency){
      m_TextureVolume.volEditId = 1;
      m_TextureVolume.m_Volume.editId = 1;
      m_TransparencyAttribs.setTransparency(currTrans);
      m_Transparency = currTrans;
      updating = false;
      return;
    } else {

      boolean currPseudo = ( (ToggleAttr) m_Context.getAttr("Pseudo")).
          getValue();
      // A texture update forces a reload only for the 3D texture; reloadNeeded may also have been
      // set before this call.
      if (m_TextureVolume.update()){
        if (m_TextureVolume instanceof Texture3DVolume)
          reloadNeeded = true;
      }

      if (currPseudo != m_Pseudo){
        m_Pseudo = currPseudo;
        reloadNeeded = true;
      }

      if (reloadNeeded){
        reload();
      }
    }
    
    updating = false;
  }

  void reload(){

    // Old geometry is cleared first, and all three axes are rebuilt only when the volume has data;
    // setWhichChild then picks the visible stack, and reloadNeeded is cleared last.
    clearData();

    if (volume.hasData()){
      if (m_TextureVolume instanceof Texture3DVolume){
        loadQuads();
      } else {
        loadQuads();

      }
    }

    setWhichChild();

    reloadNeeded = false;
  }

  @Override
  public void eyePtChanged(Point3d eyePt){
    super.eyePtChanged(eyePt);
  }
  
  @Override
  protected void setWhichChild(){

    if (debug){
      System.out.println("Displaying axis: " + dirStrings[curDir] +
                         axisStrings[curAxis]);
    }

    // Only the current axis is checked. Its texture and quads are built here if a reset cleared
    // them.
    if (curAxis == 0){
      if (!m_TextureVolume.m_XTexLoaded){
        m_TextureVolume.loadTexture(0, true);
      }
      if (!m_XAxisLoaded){
        loadAxis(0);
      }
    }

    if (curAxis == 1){
      if (!m_TextureVolume.m_YTexLoaded){
        m_TextureVolume.loadTexture(1, true);
      }
      if (!m_YAxisLoaded){
        loadAxis(1);
      }
    }

    if (curAxis == 2){
      if (!m_TextureVolume.m_ZTexLoaded){
        m_TextureVolume.loadTexture(2, true);
      }
      if (!m_ZAxisLoaded){
        loadAxis(2);
      }
    }

    axisSwitch.setWhichChild(axisIndex[curAxis][curDir]);
  }

  void loadQuads(){
    // Builds the Z, Y, then X stacks, advancing the shared progress bar from 90 to 96 between
    // them.
    RendererPanel.m_Progress.setValue(90);
    loadAxis(2);

    RendererPanel.m_Progress.setValue(93);
    loadAxis(1);

    RendererPanel.m_Progress.setValue(96);
    loadAxis(0);
  }

  Texture2D texture2D = null;
  int[][] texColorMap;

  private void loadAxis(int axis){

    // While xTexSize is 0, no quads are built and the axis flag stays false, so a later
    // setWhichChild tries again.
    if (volume.xTexSize == 0){
      return;
    }
    fitVolume();

    int rSize = 0;
    OrderedGroup frontGroup = null;
    OrderedGroup backGroup = null;
    int i;
    Texture2D[] textures = null;
    TexCoordGeneration tg = null;

    // Each case picks the front and back OrderedGroups for the axis and uses the volume dimension
    // along that axis as the slice count. It loads the axis textures if they are missing and marks
    // the axis loaded.
    switch (axis){
      case 0:
        frontGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[0][0]);
        backGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[0][1]);
        rSize = volume.xDim;

        if (!m_TextureVolume.m_XTexLoaded){
          m_TextureVolume.loadTexture(0, false);
        }
        textures = m_TextureVolume.xTextures;
        tg = m_TextureVolume.texCoordGenX;
        setCoordsX();
        m_XAxisLoaded = true;
        break;

      case 1:
        frontGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[1][0]);
        backGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[1][1]);
        rSize = volume.yDim;
        if (!m_TextureVolume.m_YTexLoaded){
          m_TextureVolume.loadTexture(1, false);
        }
        textures = m_TextureVolume.yTextures;
        tg = m_TextureVolume.texCoordGenY;
        setCoordsY();
        m_YAxisLoaded = true;
        break;

      case 2:
        frontGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[2][0]);
        backGroup = (OrderedGroup) axisSwitch.getChild(axisIndex[2][1]);
        rSize = volume.zDim;
        if (!m_TextureVolume.m_ZTexLoaded){
          m_TextureVolume.loadTexture(2, false);
        }
        textures = m_TextureVolume.zTextures;
        tg = m_TextureVolume.texCoordGenZ;

        setCoordsZ();
        m_ZAxisLoaded = true;
        break;
    }


    float[] texCoords0 = new float[8];

    float scale;
    switch (axis){
      case 0:
        scale = volume.xTexGenScale;
        texCoords0[0] = 0.0f;
        texCoords0[1] = 0.0f;
        texCoords0[2] = scale;
        texCoords0[3] = 0.0f;
        texCoords0[4] = scale;
        texCoords0[5] = scale;
        texCoords0[6] = 0.0f;
        texCoords0[7] = scale;
        break;

      case 1:
        scale = volume.yTexGenScale;
        texCoords0[0] = 0.0f;
        texCoords0[1] = 0.0f;
        texCoords0[2] = 0.0f;
        texCoords0[3] = scale;
        texCoords0[4] = scale;
        texCoords0[5] = scale;
        texCoords0[6] = scale;
        texCoords0[7] = 0.0f;
        break;

      case 2:
        scale = volume.zTexGenScale;
        texCoords0[0] = 0.0f;
        texCoords0[1] = 0.0f;
        texCoords0[2] = scale;
        texCoords0[3] = 0.0f;
        texCoords0[4] = scale;
        texCoords0[5] = scale;
        texCoords0[6] = 0.0f;
        texCoords0[7] = scale;
        break;
    }

    // Large slice textures halve the slice count: if the middle slice's texture is wider or taller
    // than 256, every second slice is drawn, so 300 slices give 150 quads per stack. Only the
    // middle texture is checked.
    int step = 1;
    if (textures != null && textures.length > 0){

      if (textures[rSize/2] != null){
        int th = textures[rSize/2].getHeight();
        int tw = textures[rSize/2].getWidth();

        if (th > 256 || tw > 256){
          step = 2;
        } else {
          step = 1;
        }
      }
    }

    for (i = 0; i < rSize; i+=step){

      // With texFactor above 1, the slice index is divided down to volume coordinates; for
      // example, i = 10 with texFactor 2 places the quad at 5.0.
      if (volume.texFactor > 1){
        switch (axis){
          case 0:
            setCurCoordX((double)i/volume.texFactor); break;
          case 1:
            setCurCoordY((double)i/volume.texFactor); break;
          case 2:
            setCurCoordZ((double)i/volume.texFactor); break;
        }
      } else {

        switch (axis){
        case 0:
          setCurCoordX(i); break;
        case 1:
          setCurCoordY(i); break;
        case 2:
          setCurCoordZ(i); break;
        }
      }

      // In 2D mode each quad gets slice i's texture. Depth testing stays on but depth writes are
      // off, so overlapping translucent slices blend instead of hiding one another.
      if (!(m_TextureVolume instanceof Texture3DVolume)){

        Texture2D tex = textures[i];

        Appearance appearance = new Appearance();

        appearance.setTransparencyAttributes(m_TransparencyAttribs);
        appearance.setTexture(tex);
        appearance.setTextureAttributes(texAttr);
        appearance.setTexCoordGeneration(tg);

        RenderingAttributes r = new RenderingAttributes();
        r.setDepthBufferEnable(true);
        r.setDepthBufferWriteEnable(false);
        appearance.setRenderingAttributes(r);

        appearance.setPolygonAttributes(polygonAttr);

        // The front and back shapes share one QuadArray and one Appearance; only their position in
        // the groups differs.
        QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES);
        quadArray.setCoordinates(0, quadCoords);

        Shape3D frontShape = new Shape3D(quadArray, appearance);
        BranchGroup frontShapeGroup = new BranchGroup();
        frontShapeGroup.setPickable(false);
        // ALLOW_DETACH lets each slice group be removed from the live scene later.
        frontShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
        frontShapeGroup.addChild(frontShape);
        frontShapeGroup.compile();
        frontGroup.addChild(frontShapeGroup);

        Shape3D backShape = new Shape3D(quadArray, appearance);
        BranchGroup backShapeGroup = new BranchGroup();
        backShapeGroup.setPickable(false);
        backShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
        backShapeGroup.addChild(backShape);
        backShapeGroup.compile();
        // The front group appends each slice while the back group inserts it at index 0, so the
        // two OrderedGroups hold the same slices in opposite order, one for each viewing
        // direction.
        backGroup.insertChild(backShapeGroup, 0);

      } else {

        // In 3D mode every quad samples the one 3D texture through its texture generation, and
        // depth writes are disabled only when dbWriteEnable is false.
        Appearance appearance = new Appearance();
        appearance.setMaterial(m_Material);
        appearance.setTransparencyAttributes(m_TransparencyAttribs);
        appearance.setTextureAttributes(texAttr);

        appearance.setTexture(((Texture3DVolume)m_TextureVolume).getTexture());
        appearance.setTexCoordGeneration( ( (Texture3DVolume) m_TextureVolume).
                                         getTexGen());

        if (!dbWriteEnable){
          RenderingAttributes r = new RenderingAttributes();
          r.setDepthBufferWriteEnable(dbWriteEnable);
          appearance.setRenderingAttributes(r);
        }

        appearance.setPolygonAttributes(polygonAttr);

        QuadArray quadArray = new QuadArray(4, QuadArray.COORDINATES);
        quadArray.setCoordinates(0, quadCoords);

        Shape3D frontShape = new Shape3D(quadArray, appearance);
        BranchGroup frontShapeGroup = new BranchGroup();
        frontShapeGroup.setPickable(false);
        frontShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
        frontShapeGroup.addChild(frontShape);
        frontGroup.addChild(frontShapeGroup);

        Shape3D backShape = new Shape3D(quadArray, appearance);
        BranchGroup backShapeGroup = new BranchGroup();
        backShapeGroup.setPickable(false);
        backShapeGroup.setCapability(BranchGroup.ALLOW_DETACH);
        backShapeGroup.addChild(backShape);
        backGroup.insertChild(backShapeGroup, 0);

      }

    }
  }

}
