/*
 * Stand-in for the native mail library wrapper: no mail client can be had here. Sending always
 * fails with code 2 (mail failure).
 */
package didapiconfigj.datamodel;

public class CEmail {
	public static boolean InitLib() {
		return true;
	}

	public static int SendMmail(String subject, String[] fileNames) {
		return 2;
	}
}
