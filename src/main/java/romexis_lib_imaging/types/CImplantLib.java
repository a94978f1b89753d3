package romexis_lib_imaging.types;

public class CImplantLib {
}
