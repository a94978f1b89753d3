/*
 * Stand-in for the native mail library wrapper: no mail client can be had here. A mail is written
 * as a message file (MIME, the files attached in base64) into the folder the system property
 * mail.dir names; sending fails with code 2 (mail failure) when there is no such folder or it
 * can't be written.
 */
package didapiconfigj.datamodel;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Base64;

public class CEmail {
	public static boolean InitLib() {
		return true;
	}

	public static int SendMmail(String subject, String[] fileNames) {
		String dir = System.getProperty("mail.dir");
		if (dir == null)
			return 2;
		String boundary = "part" + System.nanoTime();
		try (PrintWriter out = new PrintWriter(new File(dir, "mail" + System.currentTimeMillis() + ".eml"), "US-ASCII")) {
			out.print("Subject: " + subject + "\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n");
			for (String name : fileNames) {
				File file = new File(name);
				out.print("\r\n--" + boundary + "\r\nContent-Type: application/octet-stream; name=\"" + file.getName()
						+ "\"\r\nContent-Disposition: attachment; filename=\"" + file.getName() + "\"\r\nContent-Transfer-Encoding: base64\r\n\r\n");
				out.print(Base64.getMimeEncoder().encodeToString(Files.readAllBytes(file.toPath())) + "\r\n");
			}
			out.print("\r\n--" + boundary + "--\r\n");
			return out.checkError() ? 2 : 0;
		} catch (Exception e) {
			return 2;
		}
	}
}
