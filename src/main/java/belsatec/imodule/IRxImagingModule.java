package belsatec.imodule;

/**
 * A module that shows and captures images (the 2D and 3D imaging modules).
 */
public interface IRxImagingModule extends IRxModule {
}
