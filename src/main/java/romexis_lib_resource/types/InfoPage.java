package romexis_lib_resource.types;

import java.io.Serializable;

/**
  * A help page for a device type in one language; no caller reads its fields yet.
  */
public class InfoPage implements Serializable {
}
