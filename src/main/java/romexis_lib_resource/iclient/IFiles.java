package romexis_lib_resource.iclient;

/**
 * The files service of a files module; no module offers it yet.
 */
public interface IFiles {
}
