package romexis_lib_resource.iclient;

/**
 * The dental record's patient service; no module offers it yet.
 */
public interface IDRPatient {
}
