/*
 * Turns a 32-bit tooth mask into a comma-separated list of tooth numbers.
 */
package romexis_lib_imaging.types;

/**
 * The teeth an image shows, one bit a tooth: bits 0 to 7 the teeth 11 to 18 (FDI), 8 to 15 the
 * teeth 21 to 28, 16 to 23 the teeth 31 to 38 and 24 to 31 the teeth 41 to 48.
 */
public class ToothMask {
	private final int m_Mask;

	public ToothMask(int mask) {
		m_Mask = mask;
	}

	/**
	 * The teeth as a list, e.g. "11, 12, 21" in FDI numbering (0), "8, 7, 9" in universal
	 * numbering (1).
	 */
	public String makeQuadString(int numbering) {
		StringBuilder sb = new StringBuilder();
		for (int bit = 0; bit < 32; bit++) {
			if ((m_Mask & (1 << bit)) == 0) continue;
			// Eight bits per quadrant, e.g. bit 10 gives quadrant 2, tooth 3, which is FDI 23.
			int quadrant = bit / 8 + 1, tooth = bit % 8 + 1;
			int number = quadrant * 10 + tooth;
			// E.g. 23 becomes 8+3 = 11 and 38 becomes 25-8 = 17; any numbering other than 1 keeps
			// the FDI numbers.
			if (numbering == 1)
				number = quadrant == 1 ? 9 - tooth : quadrant == 2 ? 8 + tooth : quadrant == 3 ? 25 - tooth : 24 + tooth;
			if (sb.length() > 0) sb.append(", ");
			sb.append(number);
		}
		return sb.toString();
	}
}
