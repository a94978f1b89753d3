package romexis_lib_resource.typesg;

import java.io.Serializable;

/**
 * Row of the clinic table; no caller reads its columns yet.
 */
public class Clinic implements Serializable {
}
