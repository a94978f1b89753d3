package romexis_lib_imaging.typesg;

public class ImplantLib {
}
