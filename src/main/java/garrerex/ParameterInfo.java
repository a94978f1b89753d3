package garrerex;

/** Named by DentalUnit; the dental-unit part (issue 15) adds the members its callers call. */
public class ParameterInfo {
}
