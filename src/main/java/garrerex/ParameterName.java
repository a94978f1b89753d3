package garrerex;

/** The name of a unit parameter, as DentalUnit.getParameterInfo and setInstrumentParameter take it. */
public class ParameterName {
}
