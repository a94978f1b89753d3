/*
 * handle serves every request under the object's lock. It refuses requests without matching Basic
 * credentials, then makes a command from the first path segment and the HTTP method. It finds the
 * case named in the path: the sender may write it, and the receiver may also read it. It answers
 * from the in-memory maps with a fixed-length body or none. A case's status changes with its
 * uploads, downloads and deletion.
 */
package cloudserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the cloud case server (an outside service that can't be had here). It answers the
 * paths under /rmxcloud/app that HttpClientTools and CloudServices build, for the users given at
 * start (Basic credentials), and keeps cases, parts, texts and keys in memory.
 * Start: CloudServer PORT USER:PASSWORD [USER:PASSWORD ...]
 */
public class CloudServer implements HttpHandler
{
	static final String APP = "/rmxcloud/app/";
	static final long QUOTA = 1L << 30;

	static class Case
	{
		String name, sender, receiver, patient, desc;
		int type, status, createDate, createTime, downloadDate, downloadTime;
		byte[] content;
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		Set<String> downloaded = new HashSet<String>();
	}

	private final Map<String, String> m_Users = new LinkedHashMap<String, String>();
	private final Map<String, String> m_Keys = new HashMap<String, String>();
	private final Map<String, Case> m_Cases = new LinkedHashMap<String, Case>();
	private final HttpServer m_Server;

	public CloudServer(int port, String[] users) throws IOException
	{
		for (String u : users)
			m_Users.put(u.substring(0, u.indexOf(':')), u.substring(u.indexOf(':') + 1));
		m_Server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		m_Server.createContext(APP, this);
		m_Server.start();
	}

	public int getPort()
	{
		return m_Server.getAddress().getPort();
	}

	public void stop()
	{
		m_Server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		List<String> users = new ArrayList<String>(List.of(args));
		int port = Integer.parseInt(users.remove(0));
		new CloudServer(port, users.toArray(new String[0]));
		System.out.println("Cloud server stand-in on http://localhost:" + port + APP);
	}

	public synchronized void handle(HttpExchange ex) throws IOException
	{
		byte[] body = ex.getRequestBody().readAllBytes();
		String user = user(ex);
		if (user == null)
		{
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cloud\"");
			reply(ex, 401, "Unauthorized".getBytes());
			return;
		}
		String[] p = ex.getRequestURI().getPath().substring(APP.length()).split("/");
		boolean get = ex.getRequestMethod().equals("GET");
		String cmd = p[0] + (get ? ":GET" : ":POST");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		Case c = p.length > 1 ? find(caseName(p[p.length > 3 ? 2 : 1]), user, !get) : null;
		byte[] out = null;
		int code = 200;
		switch (cmd)
		{
			case "test:GET": case "test:POST": case "containerTest:POST":
				out = "OK".getBytes();
				break;
			case "createCase:POST":
				if (p.length < 4)
					code = 400;
				else if (m_Cases.containsKey(p[1]) && !user.equals(m_Cases.get(p[1]).sender))
					code = 409;
				else
				{
					c = new Case();
					c.name = p[1];
					c.sender = user;
					c.receiver = p[2];
					c.type = Integer.parseInt(p[3]);
					c.createDate = date();
					c.createTime = time();
					m_Cases.put(c.name, c);
				}
				break;
			case "fileupload:POST":
				if (c == null)
					code = 404;
				else
				{
					c.parts.put(p[2], body);
					c.status = c.parts.size() > c.type % 100 ? 2 : 1;
				}
				break;
			case "filedownload:GET":
				out = c == null ? null : c.parts.get(p[2]);
				if (out == null)
					code = 404;
				else if (user.equals(c.receiver))
				{
					c.downloaded.add(p[2]);
					c.status = c.downloaded.containsAll(c.parts.keySet()) ? 4 : 3;
					if (c.status == 4)
					{
						c.downloadDate = date();
						c.downloadTime = time();
					}
				}
				break;
			case "getSentFilesData:GET": case "getReceiverFilesData:GET":
				out = list(user, p[0].startsWith("getSent")).getBytes(StandardCharsets.UTF_8);
				break;
			case "setDescription:POST": case "setPatientName:POST": case "setContentXML:POST": case "filedelete:POST":
				if (c == null)
					code = 404;
				else if (p[0].equals("setDescription"))
					c.desc = text;
				else if (p[0].equals("setPatientName"))
					c.patient = text;
				else if (p[0].equals("setContentXML"))
					c.content = body;
				else
				{
					c.status = 5;
					c.parts.clear();
					c.content = null;
				}
				break;
			case "getDescription:GET":
				out = c == null || c.desc == null ? null : c.desc.getBytes(StandardCharsets.ISO_8859_1);
				code = c == null ? 404 : 200;
				break;
			case "getContentXML:GET":
				out = c == null ? null : c.content;
				code = out == null ? 404 : 200;
				break;
			case "getAccountSizeUsed:GET":
				long used = 0;
				for (Case k : m_Cases.values())
					if (user.equals(k.sender))
						for (byte[] b : k.parts.values())
							used += b.length;
				out = (used + ";" + QUOTA).getBytes();
				break;
			case "getCurrentKKId:GET":
				out = Integer.toString(new ArrayList<String>(m_Users.keySet()).indexOf(user) + 1).getBytes();
				break;
			case "setPublicKey:POST":
				m_Keys.put(user, text);
				break;
			case "getPublicKey:GET":
				String key = p.length > 1 ? m_Keys.get(p[1]) : null;
				out = key == null ? null : key.getBytes(StandardCharsets.ISO_8859_1);
				code = key == null ? 404 : 200;
				break;
			default:
				code = 404;
		}
		reply(ex, code, out);
	}

	/** The user of valid Basic credentials, else null. */
	private String user(HttpExchange ex)
	{
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.startsWith("Basic "))
			return null;
		String[] up = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return up.length == 2 && up[1].equals(m_Users.get(up[0])) ? up[0] : null;
	}

	/** The case a part file (name.zip, name.z01 ...) belongs to. */
	private static String caseName(String part)
	{
		int dot = part.lastIndexOf('.');
		return dot < 0 ? part : part.substring(0, dot) + ".zip";
	}

	/** The case if the user sent it, or (to read) receives it. */
	private Case find(String name, String user, boolean write)
	{
		Case c = m_Cases.get(name);
		return c != null && (user.equals(c.sender) || !write && user.equals(c.receiver)) ? c : null;
	}

	/** The user's sent or received cases as the XML that CloudFilesInventoryXML reads. */
	private String list(String user, boolean sent)
	{
		StringBuilder x = new StringBuilder("<CloudFiles>");
		el(x, "User", user);
		for (Case c : m_Cases.values())
		{
			if (!user.equals(sent ? c.sender : c.receiver))
				continue;
			long size = 0;
			for (byte[] b : c.parts.values())
				size += b.length;
			x.append("<CloudFile>");
			el(x, "URLpath", APP + "filedownload/" + c.sender + "/" + c.name);
			el(x, "FileName", c.name);
			el(x, "FileType", c.type);
			el(x, "FileStatus", c.status);
			el(x, "FileSize", size);
			el(x, "ReceiverEmail", sent ? c.receiver : c.sender);
			el(x, "PatientName", c.patient == null ? "None" : c.patient);
			el(x, "CaseDescription", c.desc == null ? "None" : c.desc);
			el(x, "CreateDate", c.createDate);
			el(x, "CreateTime", c.createTime);
			el(x, "DownloadDate", c.downloadDate);
			el(x, "DownloadTime", c.downloadTime);
			x.append("</CloudFile>");
		}
		return x.append("</CloudFiles>").toString();
	}

	private static void el(StringBuilder x, String tag, Object value)
	{
		String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		x.append('<').append(tag).append('>').append(v).append("</").append(tag).append('>');
	}

	private static int date()
	{
		LocalDateTime t = LocalDateTime.now();
		return t.getYear() * 10000 + t.getMonthValue() * 100 + t.getDayOfMonth();
	}

	private static int time()
	{
		LocalDateTime t = LocalDateTime.now();
		return t.getHour() * 10000000 + t.getMinute() * 100000 + t.getSecond() * 1000 + t.getNano() / 1000000;
	}

	/** Bodies go with a fixed length (the client reads only those). */
	private static void reply(HttpExchange ex, int code, byte[] out) throws IOException
	{
		boolean none = out == null || out.length == 0;
		ex.sendResponseHeaders(code, none ? -1 : out.length);
		if (!none)
		{
			OutputStream os = ex.getResponseBody();
			os.write(out);
		}
		ex.close();
	}
}
