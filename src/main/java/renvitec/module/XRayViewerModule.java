package renvitec.module;

/**
 * The 2D module of the viewer: images are shown, imported and exported but never captured.
 */
public class XRayViewerModule extends XRayModule {
}
