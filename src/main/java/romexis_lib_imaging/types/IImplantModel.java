package romexis_lib_imaging.types;

/**
 * An implant of a 3D plan as the imaging types see it; no caller reads it through this type.
 */
public interface IImplantModel {
}
