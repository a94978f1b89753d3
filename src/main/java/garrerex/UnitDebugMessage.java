package garrerex;

/** A debug message of the unit, as DentalUnit.getDebugMessage returns it. */
public class UnitDebugMessage {
}
