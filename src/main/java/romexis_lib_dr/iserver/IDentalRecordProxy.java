package romexis_lib_dr.iserver;

/**
 * The server's dental records; the client has no dental record module yet.
 */
public interface IDentalRecordProxy {
}
