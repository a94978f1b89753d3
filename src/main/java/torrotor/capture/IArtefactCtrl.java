/*
 * Lets an artefact-removal capture switch volume generation on or off in a view and set a stored
 * 3D view on it, optionally changing the generation state and the sliders too.
 */
package torrotor.capture;

import romexis_lib_imaging.types.CView3d;

/**
 * The view that an artefact-removal capture drives while it replaces the volume: generation on
 * or off, and the stored view to restore.
 */
public interface IArtefactCtrl {

	public void setGenerationState(boolean state);

	public void setView(CView3d cview, boolean adjustGenerationState, boolean setsliders);
}
