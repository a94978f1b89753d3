/*
 * Wraps one Apache HttpClient for a single server: the constructor picks http or https from the
 * port and an optional proxy, authenticate stores credentials on the client and probes a fixed
 * test path, and the execute methods send GET or POST requests to full URLs given by the caller.
 * Results come back as HTTP status codes or negative local error codes, downloads are streamed
 * into files, and uploads can report progress through a listener. Each execute method shuts down
 * the connection manager after a completed request, so an instance normally serves authenticate
 * followed by one request, and main builds a new instance for each further one. Static helpers
 * convert between byte arrays and hex strings, and main drives the methods from command-line
 * flags.
 */
package ralradex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class HttpClientTools 
{  
	/**
	 * Created only by the four-argument constructor; the no-argument constructor leaves it null,
	 * so every request method needs an instance built the other way. Credentials stored by
	 * authenticate live in this client's credentials provider and are applied to later requests
	 * made through it.
	 */
	private DefaultHttpClient m_httpclient;
	/**
	 * Scheme, host and port of the server; authenticate builds its credential scope from this host
	 * and port.
	 */
	private HttpHost m_targetHost;
	/**
	 * Host and port are also kept on their own to build the test URL in authenticate.
	 */
	private String m_hostName;
	private int m_hostPort;

//---------------------------------------------------------------------------------
	public HttpClientTools(){}
	/**
	 * The negative codes mark failures on this side (an exception while sending, a stream or file
	 * error) and cannot collide with HTTP status codes. The OK code equals 200, so it matches
	 * HttpStatus.SC_OK.
	 */
	public static int E_HTTPCLIENT_OK = 200;
	public static int E_HTTPCLIENT_EXCEPTION = -1;
	public static int E_HTTPCLIENT_RESPONSE = -2;
	public static int E_HTTPCLIENT_STREAM = -99;
	
	private int m_retCode = E_HTTPCLIENT_OK;
	
//--------------------------------------------------------------------------------	
	public HttpClientTools( String strHostName, int nPort, String strProxyServer, int nProxyPort) 
	{		
		m_httpclient = null; 
		m_hostName = strHostName;
		m_hostPort = nPort;
		m_httpclient = new DefaultHttpClient();
		List authPrefs = new ArrayList(2);
		authPrefs.add("Digest");
		authPrefs.add("Basic");
		m_httpclient.getParams().setParameter("Digest", authPrefs);
		boolean bUseSSL = false;
		if(m_hostPort == 8443 || m_hostPort == 433)
			bUseSSL = true;
		if(bUseSSL)
			m_targetHost =  new HttpHost(m_hostName, m_hostPort, "https");
		else
			m_targetHost =  new HttpHost(m_hostName, m_hostPort, "http");
		// Use proxy server if it is set, otherwise not
		if(strProxyServer != null && nProxyPort > 0 )
		{
			// The proxy is used only when a name is given and its port is positive; otherwise
			// requests go out directly. Once set, it is the client's default route for every later
			// request.
			HttpHost proxy = new HttpHost(strProxyServer, nProxyPort);
			m_httpclient.getParams().setParameter( ConnRoutePNames.DEFAULT_PROXY, proxy);		
		}
	}
//--------------------------------------------------------------------------------	
	public void TestNonSignedCertificacation()		
	{
		// The default trust managers: the platform's certificates, or the trust store that
		// javax.net.ssl.trustStore names (where a test server's own certificate goes)
		SSLContext sc = null;
		try 
		{
		 // If getInstance throws, the message is printed and sc stays null.
		 sc = SSLContext.getInstance("SSL");
		 sc.init(null, null, new SecureRandom());
		 sc.init(null, null, null);
		 } catch (Exception e) 
		 {
			 System.out.print("Could not use test cert");
		 }
		@SuppressWarnings("static-access")
		SSLSocketFactory sf = new SSLSocketFactory(sc);
		// Registers the factory for https in this client's scheme registry, with 8443 as the
		// default port for https URLs that give none. It affects only this client, so it must run
		// before that client's https requests.
		Scheme sch = new Scheme("https", 8443, sf);
		m_httpclient.getConnectionManager().getSchemeRegistry().register(sch);
	}
//--------------------------------------------------------------------------------		
	public void closeConnection()
	{
		// Shuts down the client's connection manager and releases its connections. Afterwards the
		// same client cannot run further requests, which is why a new HttpClientTools is created
		// for each request after the first.
		m_httpclient.getConnectionManager().shutdown();
	}
//--------------------------------------------------------------------------------	
	public int authenticate(String username, String password) 
	{
		// Stores the credentials for the target host and port, then sends one GET to a fixed test
		// path so the server's answer shows whether they are accepted. The result is the HTTP
		// status, with these exceptions: 403 leaves the initial 0, and -1 or -2 mark a missing
		// host or a failed request. The credentials stay in the client, so later execute calls on
		// this instance send them too. The connection is not shut down here.
		int nRetCode = 0;
        // Only possible for an instance built with the no-argument constructor.
        if (m_targetHost == null) 
        {
            System.out.println("Target host not set!");
            return E_HTTPCLIENT_EXCEPTION;
        }
		        
        int nPort = m_targetHost.getPort();
        String hostName = m_targetHost.getHostName();                
        // This scope matches only this host and port, for any realm and scheme, so the credentials
        // are offered to no other server.
        AuthScope authScope = new AuthScope(hostName, nPort);
        try{            
        	m_httpclient.getCredentialsProvider().setCredentials(authScope, new UsernamePasswordCredentials(username, password));
        } catch( Exception ex ) {
        	nRetCode = E_HTTPCLIENT_EXCEPTION;
        	return nRetCode;
        }
        BasicHttpContext localContext = new BasicHttpContext();                
        String Protocol = "http://";
        if(m_hostPort == 8443 || m_hostPort == 443)
        	Protocol = "https://";
        String command = Protocol + m_hostName + ":" + Integer.toString(m_hostPort) + "/rmxcloud/app/test";
        
        HttpGet httpget = new HttpGet(command);            
        HttpResponse response = null;
        try{
            response = m_httpclient.execute(httpget);
        } catch(Exception ex)
        {
        	// Exception occured e.g. Server  not responding
        	ex.printStackTrace(System.out);
        	System.out.println("Response failed. Is the 'Cloud server'on and running?");
        	nRetCode = E_HTTPCLIENT_RESPONSE;
        	return nRetCode;
        }
        
        System.out.println(response.getProtocolVersion());
        System.out.println(response.getStatusLine().getStatusCode());
        System.out.println(response.getStatusLine().getReasonPhrase());
        System.out.println(response.getStatusLine().toString());
        // Worked cases: 200 sets SC_OK; 401 and 407 return themselves; 403 only prints and leaves
        // 0; any other status is returned unchanged.
        int sc = response.getStatusLine().getStatusCode();
		// If the statuscode is 401 = UNAUTHORIZED ..  
        AuthState authState = null;
        if (sc != 200)
         {
             if( sc == HttpStatus.SC_UNAUTHORIZED) 
             {
                 // Target host Authentication required
                 authState = (AuthState) localContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
                 System.out.println("UNAUTHORIZED");
                 nRetCode = HttpStatus.SC_UNAUTHORIZED;
             }
             if (sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED )
             {
                 // Proxy authentication required
                 authState = (AuthState)localContext.getAttribute( ClientContext.PROXY_AUTH_STATE);
                 System.out.println("PROXY AUTHENTICATION REQUIRED");
                 nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
             }
             else if( sc == HttpStatus.SC_FORBIDDEN )
             {
                 // Forbidden 403
                 System.out.println("403 FORBIDDEN");
             }	             
             else
             {
	             nRetCode = sc; 
            }
         }
         else
         {
        	 nRetCode = HttpStatus.SC_OK;
         }
	        	        	        

         // With an auth state present, the body is drained and the scope the credentials were
         // stored for is printed.
         if (authState != null) 
         {
                HttpEntity entity = response.getEntity();
                try {
                    EntityUtils.consume(entity);
                } catch (IOException ex) {}
               
                System.out.println("----------------------------------------");
                System.out.println("Please provide credentials");
                System.out.println(" Host: "  + authScope.getHost()  + ':' + authScope.getPort());
                System.out.println(" Realm: " + authScope.getRealm());

        }
        else
        {
        	 HttpEntity entity = response.getEntity();
             // A missing entity counts as length 0. A body is read only when Content-Length is
             // positive; a chunked response reports -1 and is left unread.
             long l = entity != null ? entity.getContentLength() : 0;
             String readStr = null;
             // The body is read only to print it; it does not change the return value.
             if( entity != null && l > 0 ) {
                 // getContentLength() returns long, not int
                 readStr = readEntity2String(entity, l);
                 if( readStr != null ) 
                 {
                	 System.out.println("(DEBUG) read string: " + readStr);
                 }
                 else
                 {
                	 System.out.println("(DEBUG) read string EMPTY!!"); 
                 }
             }
        }
         return nRetCode;
	}
	
//--------------------------------------------------------------------------------	
	public String readEntity2String(HttpEntity entity, long nLen)
	{		
		// Reads up to nLen + 1 bytes of the entity into a buffer, keeps only the bytes actually
		// read, and decodes them with the charset from the Content-Type header, or ISO-8859-1 when
		// none is given. Returns null only when decoding throws. Read or close errors are printed,
		// and the bytes read before the error (possibly none) are still decoded.
		String strRet = null;
		String charsetServer = null;
		charsetServer = EntityUtils.getContentCharSet(entity);
		InputStream instream = null;
		
		// The buffer holds one byte more than nLen. For example, nLen 5 gives 6 slots: a 5-byte
		// body ends at end of stream, and a longer one stops after 6 bytes.
		byte[] tmp = new byte[(int)nLen + 1];		
		int nR = 0;
		int lRead = 0;
		try
		{
			instream = entity.getContent(); 			
			// Append each chunk after the bytes already read
			while (lRead < tmp.length && (nR = instream.read(tmp, lRead, tmp.length - lRead)) != -1) 
			{
				// read may return fewer bytes than requested, so several passes can be needed. The
				// loop stops at end of stream or when the buffer is full.
				lRead += nR;
			}
		}
		catch (Exception ex) 
		{
			System.out.println("Failure while reading HttpEntity ");
		}
		finally
		{
			try
			{
				instream.close();
			}
			catch (Exception ex) 
			{
				System.out.println("Failure while closing InputStream ");
			}
		}
		// Copies only the lRead bytes actually received, so a short body decodes without trailing
		// zero bytes. For example, 3 bytes read into a 6-byte buffer give a 3-byte array.
		byte[] readByte = new byte[lRead];
		System.arraycopy(tmp, 0, readByte, 0, lRead);
		try
		{
			// ISO-8859-1 maps every byte value to one character, so decoding without a declared
			// charset cannot fail on the data.
			if(charsetServer == null)
			{
				strRet = new String(readByte, "ISO-8859-1");
				System.out.println("(DEBUG)" + strRet + ": ISO-8859-1");
			}
			else
			{
				strRet = new String(readByte, charsetServer);
				System.out.println("(DEBUG)" + charsetServer + ": " + strRet);
			}
		}
		catch ( Exception ex2)
		{
			System.out.println("Failure while converting byte to string");			
		}
		return strRet;
	}
	
	//--------------------------------------------------------------------------------		
		public String executeGetString(String serviceString)
		{
			// Sends a GET to the full URL and returns the body decoded by readEntity2String. It
			// returns null when the request throws, or when the response has no entity or no
			// positive Content-Length. Non-200 statuses are only printed, never returned. On the
			// normal path the connection manager is shut down before returning, which ends this
			// instance's use for requests.
			String strRet = null;
			BasicHttpContext localContext = new BasicHttpContext();
			HttpGet httpget = new HttpGet(serviceString);
			
			HttpResponse response = null;
			try{
				// Passing localContext lets the client record its target and proxy auth state
				// there, which the status checks read after a 401 or 407.
				response = m_httpclient.execute(httpget, localContext);
			} 
			catch(Exception ex)
			{
				// Exception occured e.g. Server  not responding
				System.out.println("Response failed. Is the 'Cloud server'on and running?");
				// Returns without shutting down the connection manager, so the client can still be
				// used after a failed request.
				return strRet;
			}
			//  Get status code
			int sc = response.getStatusLine().getStatusCode();
			
			// If the statuscode is 401 = UNAUTHORIZED ..  
	        AuthState authState = null;
	        // These branches only print a reason; the caller never sees the status itself.
	        if (sc != 200)
	        {
	            if( sc == HttpStatus.SC_UNAUTHORIZED) 
	            {
	                // Target host Authentication required
	                authState = (AuthState) localContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
	                System.out.println("UNAUTHORIZED");
	            }
	            else if (sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED )
	            {
	                // Proxy authentication required
	                authState = (AuthState)localContext.getAttribute( ClientContext.PROXY_AUTH_STATE);
	                System.out.println("PROXY AUTHENTICATION REQUIRED");
	            }
	            else if ( sc == HttpStatus.SC_NOT_FOUND)
	            {
	            	System.out.println("Service requested NOT FOUND");
	            }
	            else
	            {
	            	System.out.println("HTTP error: " + Integer.toString(sc));
	            }
	            strRet = null;
	        }
	        // For an auth failure or any other non-200 status, the body is drained first.
	        if( authState != null || sc != HttpStatus.SC_OK)
	        {
	        	// Consume the entity
	        	HttpEntity entity = response.getEntity();
                try {
                    EntityUtils.consume(entity);
                } catch (IOException ex) {}
	        }
	        
	        HttpEntity entity = response.getEntity();
            long l = entity != null ? entity.getContentLength() : 0;
            // Only a body with a positive Content-Length is read; a chunked answer (length -1)
            // leaves strRet null.
            if( entity != null && l > 0 ) 
            {
                strRet = readEntity2String(entity, l);
                if( strRet == null ) 
                {
               	 System.out.println("(DEBUG) read EMPTY string!!"); 
                }
            }
            
            closeConnection();
            return strRet;
		}
			
//--------------------------------------------------------------------------------		
	public int executeGetFile(String serviceString, String saveFileName, ICloudProgressCounter listener)
	{
		// Streams the GET response body into saveFileName, creating or overwriting it. Returns 200
		// on success, the HTTP status otherwise, 204 when there is no entity or zero bytes arrive,
		// -2 if the request throws, and -99 on a stream or file error. A non-200 status with no
		// recorded auth state still writes the body, such as an error page, to the file. A
		// non-null listener receives the running byte count.
		int nRetCode = E_HTTPCLIENT_OK; 
		BasicHttpContext localContext = new BasicHttpContext();
		HttpGet httpget = new HttpGet(serviceString);
		
		HttpResponse response = null;
		try{
			response = m_httpclient.execute(httpget, localContext);
		} 
		catch(Exception ex)
		{
			// Exception occured e.g. Server  not responding
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			nRetCode = E_HTTPCLIENT_RESPONSE;
			closeConnection();
			return nRetCode;
		}
		//  Get status code
		int sc = response.getStatusLine().getStatusCode();
		
		// If the statuscode is 401 = UNAUTHORIZED ..  
        AuthState authState = null;
        // Cases: 200 gives SC_OK; 401 is set and then set to 401 again by the else below; 407
        // gives 407; any other status is returned unchanged.
        if (sc != 200)
        {
            if( sc == HttpStatus.SC_UNAUTHORIZED) 
            {
                // Target host Authentication required
                authState = (AuthState) localContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
                System.out.println("UNAUTHORIZED");
                nRetCode = HttpStatus.SC_UNAUTHORIZED;
            }
            if (sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED )
            {
                // Proxy authentication required
                authState = (AuthState)localContext.getAttribute( ClientContext.PROXY_AUTH_STATE);
                System.out.println("PROXY AUTHENTICATION REQUIRED");
                nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
            }
            else
            {
            	nRetCode = sc;
            }
        }
        else
        {
       	 nRetCode = HttpStatus.SC_OK;
        }
        
        HttpEntity entity = null; 
        // A recorded auth state means the server asked for credentials. The body is drained and
        // the status returned without writing the file or shutting down the connection manager, so
        // the instance stays usable.
        if (authState != null) 
        {
               entity = response.getEntity();
               try {
                   EntityUtils.consume(entity);
               } catch (IOException ex) {}
               // Return error  
               return nRetCode;
        }
        entity = response.getEntity();
        // A response without an entity returns 204, and no file is created.
        if (entity != null) 
        {
        	FileOutputStream outstream = null;
        	InputStream instream = null;        	
        	int nReadBytes = 0;
        	// The file is opened only after getContent succeeds, so a failure there leaves an
        	// existing file untouched.
        	File saveFile = new File(saveFileName);
        	try
        	{
        		instream = entity.getContent();
        		@SuppressWarnings("unused")
        		long lSize = entity.getContentLength();        		
        		int l;
        		// Copies in 2048-byte chunks; read may return fewer bytes, and only the count
        		// returned is written.
        		byte[] tmp = new byte[2048];
        		outstream = new FileOutputStream(saveFile);
        		int nCount = 0;
        		while ((l = instream.read(tmp)) != -1) 
        		{
        			nReadBytes += l;
        			nCount++;
        			// Progress is reported on every third chunk with the running total; for
        			// example, after the 3rd and 6th full chunks it reports 6144 and 12288 bytes.
        			// The final total is reported only if the last chunk falls on such a count.
        			if(listener != null && nCount % 3 == 0 )
        				listener.downloaded(nReadBytes);
        			outstream.write(tmp, 0, l);
        		}
        		// On the success path, flush and close run after the loop; the catch below does
        		// the closing on errors.
        		outstream.flush();
        		outstream.close();
        		instream.close();
        		// An empty body replaces the status with 204, even when the server answered 200.
        		if(nReadBytes == 0 )
        		{
        			nRetCode = HttpStatus.SC_NO_CONTENT;
        		}
        	}
        	catch ( Exception ex )
        	{
        		System.out.println("File or InputStream or FileOutputStream error");
        		try
        		{
        			// Failures while closing, including a stream that was never opened, are
        			// ignored. This path returns -99 without shutting down the connection manager.
        			outstream.close();
        			instream.close();
        		}
        		catch( Exception exfl)
        		{}
        		return E_HTTPCLIENT_STREAM;
        	}
        }
        else
        {
        	nRetCode = HttpStatus.SC_NO_CONTENT;
        }        	
             
        closeConnection();
        return nRetCode;
	}
	//--------------------------------------------------------------------------------	
	public int executePostString(String serviceString, String strSend)
	{
	    // Posts strSend as the request body and returns the response status. It returns 204 if the
	    // body entity cannot be built, or -2 if the request throws. The response body is not read,
	    // and the connection manager is shut down on both the completed and the failed request
	    // paths.
	    int nRetCode = HttpStatus.SC_OK;
          
        HttpPost httppost = new HttpPost(serviceString);
        try 
        {
        	httppost.setEntity(new StringEntity(strSend));
        }
        catch(Exception ex)
        {
        	System.out.println("Could not set Sting entity");
        	return HttpStatus.SC_NO_CONTENT;
        }
        HttpResponse response = null;	            
        BasicHttpContext localContext = new BasicHttpContext();
        try 
        {
            response = m_httpclient.execute(httppost, localContext);                
        } 
        catch (Exception ex){
            System.out.println("Response failed. Is the 'Cloud server'on and running?");
            nRetCode = E_HTTPCLIENT_RESPONSE;
            closeConnection();
            return nRetCode;
        }
        int sc = response.getStatusLine().getStatusCode();

        // A 415 is only printed; the status is returned like any other.
        if (sc == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE)
        {
        	System.out.println("Unsupported media type. Send string ");            	
        }
        nRetCode = sc;
        closeConnection();
        return nRetCode;
	}		
	//--------------------------------------------------------------------------------	
	public int executePostCommand(String serviceString)
	{
	    // Sends a POST with no body, so the URL alone carries the command. Returns the status or
	    // -2, and shuts down the connection manager either way.
	    int nRetCode = HttpStatus.SC_OK;          
        HttpPost httppost = new HttpPost(serviceString);        
        HttpResponse response = null;	            
        BasicHttpContext localContext = new BasicHttpContext();
        try 
        {
            response = m_httpclient.execute(httppost, localContext);                
        } 
        catch (Exception ex){
            System.out.println("Response failed. Is the 'Cloud server'on and running?");
            nRetCode = E_HTTPCLIENT_RESPONSE;
            closeConnection();
            return nRetCode;
        }
        int sc = response.getStatusLine().getStatusCode();
        nRetCode = sc;
        closeConnection();
        return nRetCode;
	}
	//--------------------------------------------------------------------------------		
	public int executePostFile(String serviceString, String fileName, int fileNum, ICloudProgressCounter listener)
	{
	    // Uploads the file as the POST body with progress reporting, after appending the file's
	    // URL-encoded name and fileNum to serviceString. Returns the status code, or -2 when
	    // encoding or the request fails. The connection manager is shut down after the request,
	    // whether it completed or threw.
	    int nRetCode = HttpStatus.SC_OK;
	    
		File file = new File(fileName);
		if( file == null) 
		{
			System.out.println("Can not find file: " + fileName );
			return E_HTTPCLIENT_RESPONSE;
		}
		// The counting entity reports bytes to listener while HttpClient writes the body; a null
		// listener just turns reporting off.
		CountingFileEntity entity = new CountingFileEntity(file, "binary/octed-stream",listener);
		try
		{
			// URLEncoder uses form encoding, which turns spaces into '+', so '+' is replaced by
			// %20 for a path segment. A literal '+' in the name is already %2B and is not
			// affected. Example: "/app/upload", "my file.dat" and 3 give
			// "/app/upload/my%20file.dat/3".
			serviceString = serviceString + "/" + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20") + "/" + fileNum;
		}
		catch (UnsupportedEncodingException ex)
		{
			return E_HTTPCLIENT_RESPONSE;
		}
		
        HttpPost httppost = new HttpPost(serviceString);
        httppost.setEntity(entity);
        
        HttpResponse response = null;	            
        BasicHttpContext localContext = new BasicHttpContext();
        try 
        {
            response = m_httpclient.execute(httppost, localContext);                
        } 
        catch (Exception ex){
            System.out.println("Response failed. Is the 'Cloud server'on and running?");
            nRetCode = E_HTTPCLIENT_RESPONSE;
            closeConnection();
            return nRetCode;
        }
        int sc = response.getStatusLine().getStatusCode();
        nRetCode = sc;
        closeConnection();
        return nRetCode;
	}
	
	/**
	 * An inner class, so each instance belongs to an enclosing HttpClientTools. Its writeTo routes
	 * the file's bytes through a counting stream, so upload progress is reported while HttpClient
	 * sends the body.
	 */
	public class CountingFileEntity extends FileEntity{
		  
	     private final ICloudProgressCounter listener;	  
	     public CountingFileEntity(File file, String contentType, ICloudProgressCounter listener) {
	         super(file, contentType);
	         this.listener = listener;
	     }


	     /**
	      * Each call wraps the given stream anew, so a repeated write starts counting from zero.
	      */
	     @Override
	     public void writeTo(OutputStream outstream) throws IOException 
	     {
	         // call super to write file output stream and or proxy
	         super.writeTo(new CountingOutputStream(outstream, listener));
	     }

	     /**
	      * Counts the bytes written and passes the running total to the listener after every
	      * write.
	      */
	     public class CountingOutputStream extends FilterOutputStream {

	         private final ICloudProgressCounter listener;
	         private int transferred;

	         public CountingOutputStream(OutputStream out, ICloudProgressCounter listener) {
	             super(out);
	             this.listener = listener;
	             this.transferred = 0;
	         }

	         @Override
	         public void write(byte[] b, int off, int len) throws IOException {
	             // Writes the array slice directly to the wrapped stream. The inherited
	             // FilterOutputStream version would instead loop through write(int) one byte at a
	             // time, which would also run the count and the listener once per byte.
	             out.write(b, off, len);
	             this.transferred += len;
	             if(listener != null)
	            	 this.listener.transferred(this.transferred);
	         }

	         @Override
	         public void write(int b) throws IOException {
	             // The single-byte path counts as one byte.
	             out.write(b);
	             this.transferred++;
	             if(listener != null)
	            	 this.listener.transferred(this.transferred);
	         }
	     }
	}
	
	//--------------------------------------------------------------------------------		
	public int executePostXMLFile(String serviceString, String fileName)
	{
	    // Posts the file as the body, without progress reporting or URL changes. Returns the
	    // status code, or -2 if the request throws; the connection manager is shut down in both
	    // cases.
	    int nRetCode = HttpStatus.SC_OK;
	    
		File file = new File(fileName);
		if( file == null) 
		{
			System.out.println("Can not find file: " + fileName );
			return E_HTTPCLIENT_RESPONSE;
		}
		// Uses the same content type string as executePostFile.
		FileEntity entity = new FileEntity(file, "binary/octed-stream");
		
        HttpPost httppost = new HttpPost(serviceString);
        httppost.setEntity(entity);
        
        HttpResponse response = null;	            
        BasicHttpContext localContext = new BasicHttpContext();
        try 
        {
            response = m_httpclient.execute(httppost, localContext);                
        } 
        catch (Exception ex){
            System.out.println("Response failed. Is the 'Cloud server'on and running?");
            nRetCode = E_HTTPCLIENT_RESPONSE;
            closeConnection();
            return nRetCode;
        }
        int sc = response.getStatusLine().getStatusCode();
        closeConnection();
        return sc;
	}
	//--------------------------------------------------------------------------------		
	public int executeGetXMLFile(String serviceString, String saveFileName)
	{
		// Same download flow and return codes as executeGetFile, without progress reporting. The
		// body is written to saveFileName, 204 replaces the status for an empty body, and -99
		// marks a stream or file error.
		int nRetCode = E_HTTPCLIENT_OK; 
		BasicHttpContext localContext = new BasicHttpContext();
		HttpGet httpget = new HttpGet(serviceString);
		
		HttpResponse response = null;
		try{
			response = m_httpclient.execute(httpget, localContext);
		} 
		catch(Exception ex)
		{
			// Exception occured e.g. Server  not responding
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			nRetCode = E_HTTPCLIENT_RESPONSE;
			closeConnection();
			return nRetCode;
		}
		//  Get status code				
		int sc = response.getStatusLine().getStatusCode();
		
		// If the statuscode is 401 = UNAUTHORIZED ..  
        AuthState authState = null;
        if (sc != 200)
        {
            if( sc == HttpStatus.SC_UNAUTHORIZED) 
            {
                // Target host Authentication required
                authState = (AuthState) localContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
                System.out.println("UNAUTHORIZED");
                nRetCode = HttpStatus.SC_UNAUTHORIZED;
            }
            if (sc == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED )
            {
                // Proxy authentication required
                authState = (AuthState)localContext.getAttribute( ClientContext.PROXY_AUTH_STATE);
                System.out.println("PROXY AUTHENTICATION REQUIRED");
                nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
            }
            else
            {
            	nRetCode = sc;
            }
        }
        else
        {
       	 nRetCode = HttpStatus.SC_OK;
        }
        
        HttpEntity entity = null; 
        if (authState != null) 
        {
               entity = response.getEntity();
               try {
                   EntityUtils.consume(entity);
               } catch (IOException ex) {}
               // Return error  
               return nRetCode;
        }
        entity = response.getEntity();
        if (entity != null) 
        {
        	FileOutputStream outstream = null;
        	InputStream instream = null;        	
        	int nReadBytes = 0;
        	File saveFile = new File(saveFileName);
        	try
        	{
        		instream = entity.getContent();
        		@SuppressWarnings("unused")
        		long lSize = entity.getContentLength();        		
        		int l;
        		byte[] tmp = new byte[2048];
        		outstream = new FileOutputStream(saveFile);
        		int nCount = 0;
        		while ((l = instream.read(tmp)) != -1) 
        		{
        			nReadBytes += l;
        			nCount++;
        			outstream.write(tmp, 0, l);
        		}
        		outstream.flush();
        		outstream.close();
        		instream.close();
        		if(nReadBytes == 0 )
        		{
        			nRetCode = HttpStatus.SC_NO_CONTENT;
        		}
        	}
        	catch ( Exception ex )
        	{
        		System.out.println("File or InputStream or FileOutputStream error");
        		try
        		{
        			outstream.close();
        			instream.close();
        		}
        		catch( Exception exfl)
        		{}
        		return E_HTTPCLIENT_STREAM;
        	}
        }
        else
        {
        	nRetCode = HttpStatus.SC_NO_CONTENT;
        }
        closeConnection();
        return nRetCode;
	}
	
	//--------------------------------------------------------------------------------		
	static final String HEXES = "0123456789ABCDEF";
	/**
	 * Turns each byte into two uppercase hex digits, high nibble first. Null gives null, and an
	 * empty array gives an empty string.
	 */
	public static String byteToHex( byte [] raw )
    {
        if ( raw == null ) {
          return null;
        }
        final StringBuilder hex = new StringBuilder( 2 * raw.length );
        for ( final byte b : raw ) {
          // Masking before shifting keeps the index in 0..15 even though b is sign-extended to an
          // int. Byte -1 becomes 0xFFFFFFFF, which is masked to 0xF0 and shifted to 15, giving
          // "FF"; byte 10 gives "0A".
          hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
      } 
	
	/**
	 * Parses pairs of hex digits, upper or lower case, into bytes, the inverse of byteToHex. An
	 * odd length throws StringIndexOutOfBoundsException at the last unpaired digit, and a null
	 * string throws NullPointerException.
	 */
	public static byte[] hexToByte(String hexString) 
	{
		int len = hexString.length();
		byte[] ba = new byte[len / 2];
		for (int i = 0; i < len; i += 2) 
		{
			// The first digit is the high nibble: "1F" gives (1 << 4) + 15 = 31, and "FF" gives
			// 255, which the cast stores as -1.
			ba[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1),16));
		}
		return ba;
	}
	
//------------------------------------------------------------------------------------
// Just for testing
public static void main(String[] args) 
{	
	// These defaults are replaced by flags written as the flag and its value with no space, such
	// as -sp8080 or -tt3; each value is the argument from its fourth character on. nTestType picks
	// the scenario: 0 GET into a file, 1 file upload, 2 POST command, 3 and 4 GET and parse an XML
	// inventory, 5 GET a string, 6 description round trip, 7 public key exchange.
	String proxyAddress = null;
	int nProxyPort = 8080;
	String serverAddress = "localhost";
	int nHttpPort = 80;
	int nTestType = 1;
	String executeString = "http://localhost:8080/rmxcloud/index.html";
	String strFileName = "httpGetFile.type";
	String strUser = "test.user@mail.example";
	String strUserPW = "PASSWORD";
	for(int i = 0; i < args.length; i++)
	{
		if(args[i].contains("-sa"))
		{	
			serverAddress = args[i].substring(3, args[i].length());
			serverAddress = serverAddress.trim();
		}
		if(args[i].contains("-pa"))
		{	
			proxyAddress = args[i].substring(3, args[i].length());
			proxyAddress = proxyAddress.trim();
		}
		if(args[i].contains("-es"))
		{	
			executeString = args[i].substring(3, args[i].length());
			executeString = executeString.trim();
		}
		
		if(args[i].contains("-sp"))
		{	
			String strPort = args[i].substring(3, args[i].length());
			// A non-numeric port makes Integer.valueOf throw NumberFormatException, which ends
			// main.
			Integer nP = Integer.valueOf(strPort);
			nHttpPort = nP.intValue();
		}
		if(args[i].contains("-tt"))
		{	
			String strTestType = args[i].substring(3, args[i].length());
			Integer nTT = Integer.valueOf(strTestType);
			nTestType = nTT.intValue();
		}
		if(args[i].contains("-pp"))
		{	
			String strPort = args[i].substring(3, args[i].length());
			Integer nP = Integer.valueOf(strPort);
			nProxyPort = nP.intValue();
		}
		if(args[i].contains("-fl"))
		{	
			strFileName = args[i].substring(3, args[i].length());
			strFileName = strFileName.trim();
		}
		if(args[i].contains("-us"))
		{	
			strUser = args[i].substring(3, args[i].length());
			strUser = strUser.trim();
		}
		if(args[i].contains("-pw"))
		{	
			strUserPW = args[i].substring(3, args[i].length());
			strUserPW = strUserPW.trim();
		}
	}
	
	boolean bSLLTest = false;
	if(bSLLTest)
	{
		serverAddress = "localhost";
		nHttpPort = 8443;
	}

	// A null proxyAddress (no -pa flag) means a direct connection.
	HttpClientTools tools = new HttpClientTools( serverAddress, nHttpPort, proxyAddress, nProxyPort);
	if(bSLLTest)
	{
		tools.TestNonSignedCertificacation();
		tools.authenticate( strUser, strUserPW );	        
		tools.executeGetString("https://localhost:8443/rmxcloud/app/test");
	}
	if( tools != null)
	{
		if( nTestType == 0)
		{
			// Each scenario authenticates first, so the client carries the credentials into the
			// single request that follows.
			int nRet = tools.authenticate( strUser, strUserPW );
			if( nRet == HttpStatus.SC_UNAUTHORIZED)
			{
				System.out.println("Unauthorized. Please log in.");	            
			}
			// In test 0, a 401 from authenticate is reported but the download is still attempted.
			int nRes = tools.executeGetFile(executeString, strFileName, null);
			if(nRes != HttpStatus.SC_OK)
			{
				System.out.println("FAILED to load file " + Integer.toString(nRes));
			}
		}
		else if (nTestType == 1)
		{
			System.out.println("Sent file to cloud storage called");
			tools.authenticate( strUser, strUserPW );
			// get the file number
			int fileNum = 1;
			// fileNum becomes the last URL segment, so the upload goes to executeString/<encoded
			// name>/1.
			int nRes = tools.executePostFile( executeString, strFileName, fileNum, null);
			if(nRes != HttpStatus.SC_OK)
			{
				System.out.println("FAILED TO send file.");
				if(nRes == HttpStatus.SC_BAD_REQUEST)
				{
					System.out.print("BAD request");
				}
				if(nRes == HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE)
				{
					System.out.print("Unsupported MEDIA type");
				}
				if(nRes == HttpStatus.SC_UNAUTHORIZED)
				{
					System.out.print("Unauthorized");
				}
			}
            else
               System.out.print("File sent OK to cloud");
		}
		else if (nTestType == 2)
		{						
			tools.authenticate( strUser, strUserPW );
			int nRes = tools.executePostCommand(executeString);
			if( nRes == HttpStatus.SC_UNAUTHORIZED)
			{
				System.out.println("Unauthorized. Please log in.");	            
			}			
		}
		else if( nTestType == 3 )
		{
			System.out.println("Get sent cloud file data called");
			tools.authenticate( strUser, strUserPW );
			try
			{
				int nRes = tools.executeGetFile(executeString, strFileName, null);
				if( nRes == HttpStatus.SC_UNAUTHORIZED)
				{
					System.out.println("Unauthorized. Please log in.");	            
				}
				// The downloaded file is parsed with Simple XML into CloudFilesInventoryXML and
				// each entry is printed. This runs whenever the file exists, whatever the download
				// returned, including a file left from an earlier run.
				Serializer persister = new Persister();
				File source = new File(strFileName);
				if( source.exists() )
				{
					CloudFilesInventoryXML inventory = new CloudFilesInventoryXML();
					try
					{
						inventory = persister.read(CloudFilesInventoryXML.class, source);
						List<CloudFileXML> cloudFiles = inventory.getCloudFiles();
						System.out.println("User = " + inventory.getUser() );
						ListIterator itr = cloudFiles.listIterator();
						CloudFileXML file = null;
						while(itr.hasNext())
						{
							file = ((CloudFileXML)itr.next());
							System.out.println(file.getURLpath() + " " + file.getFileName() + "  " + file.getPatientName() + "  " +
									Integer.toString(file.getCreateDate()) + "  " + Integer.toString(file.getCreateTime()) + "  " + 
									Integer.toString(file.getDownloadDate()) + "  " + Integer.toString(file.getDownloadTime() ));
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						System.out.println("Failed to handle serializer");
					}
				}
				
			}
			catch ( Exception ex )
			{
				System.out.println("Exception when calling executePostXMLFile");
			}
		
		}
		else if( nTestType == 4 )
		{
			System.out.println("GET fileData of receiving cases called");
			tools.authenticate( strUser, strUserPW );
			try
			{
				int nRes = tools.executeGetFile(executeString, strFileName, null);
				if( nRes != HttpStatus.SC_OK )
				{
					if( nRes == HttpStatus.SC_UNAUTHORIZED)
					{
						System.out.println("Unauthorized. Please log in.");	            
					}
					else if( nRes == HttpStatus.SC_NOT_FOUND)
					{
						System.out.println("Service not found.");
					}
					else
					{
						System.out.println("Error code=." + Integer.toString(nRes));
					}
				}
				// Unlike test 3, parsing happens only after a 200.
				if( nRes ==  HttpStatus.SC_OK)
				{
					Serializer persister = new Persister();
					File source = new File(strFileName);
					if( source.exists() )
					{
						CloudFilesInventoryXML inventory = new CloudFilesInventoryXML();
						try
						{
							inventory = persister.read(CloudFilesInventoryXML.class, source);
							List<CloudFileXML> cloudFiles = inventory.getCloudFiles();
							System.out.println("User = " + inventory.getUser() );
							ListIterator itr = cloudFiles.listIterator();
							CloudFileXML file = null;
							while(itr.hasNext())
							{
								file = ((CloudFileXML)itr.next());
								System.out.println(file.getURLpath() + " " + file.getFileName() + "  " + 									
										Integer.toString(file.getCreateDate()) + "  " + Integer.toString(file.getCreateTime()) + "  " + 
										Integer.toString(file.getDownloadDate()) + "  " + Integer.toString(file.getDownloadTime()) + " FileStatus=" + 
										file.getFileStatus() + " FileSize=" + file.getFileSize());
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							System.out.println("Failed to handle serializer");
						}
					}
				}// status 200
			}
			catch(Exception ex)
			{
				System.out.println("Exception when calling ");
			}
		
		} // Get file
		else if( nTestType == 5 )
		{
			tools.authenticate( strUser, strUserPW );
			String strRes = tools.executeGetString(executeString);
			if( strRes == null)
			{
				System.out.println("Failed to read string");
			}
		}
		else if( nTestType == 6 )
		{
			int nRetT = tools.authenticate( strUser, strUserPW );
			if( nRetT == HttpStatus.SC_UNAUTHORIZED)
			{
				System.out.println("Unauthorized. Please log in.");	            
			}
			else
			{
				// Delete file
				String fileName = strFileName;
				executeString = "http://localhost:8080/rmxcloud/app/filedelete/";
				executeString += fileName;
				int nRes = tools.executePostCommand(executeString);
				
				// Encrypts a fixed text and posts it to executeString, which still holds the
				// delete URL.
				String sendStr = "Doe Jane Alice";
				String key = "";
				TxtEncrypter encrypter = new TxtEncrypter(key);
			    String textC = encrypter.encrypt(sendStr);				
				nRes = tools.executePostString(executeString, textC);
				
				// Reconnect and get description
				tools = new HttpClientTools( serverAddress, nHttpPort, proxyAddress, nProxyPort);				
				nRetT = tools.authenticate( strUser, strUserPW );
				executeString = "http://localhost:8080/rmxcloud/app/getDescription/";
				executeString += fileName;
				String textCC = tools.executeGetString(executeString);
				if( textCC != null)
				{
					// A text of two characters or fewer is treated as no description and is not
					// decrypted.
					if( textCC.length() > 2 )
					{
						// Crypt back
						String keyC = "";
						TxtEncrypter encrypterC = new TxtEncrypter(keyC);
						String text = encrypterC.decrypt(textCC);
						System.out.println(text);						
					}
				}
				else					
				{
					System.out.println("Could not get text");
				}
			}
		}
		else if( nTestType == 7 )
		{
			int nRetT = tools.authenticate( strUser, strUserPW );
			if( nRetT == HttpStatus.SC_UNAUTHORIZED)
			{
				System.out.println("Unauthorized. Please log in.");	            
			}
			else
			{
				// Posts this side's new public key, then on a fresh instance fetches another
				// user's public key as hex, encrypts a test text with it, and decrypts the result
				// with this side's own private key.
				executeString = "http://localhost:8080/rmxcloud/app/setPublicKey";
				
				// Generate keys
				KeysGenerator kGen = new KeysGenerator();
				kGen.createKeys();
				String textC = kGen.getPublicKey(); 
				
				String privateKeyStr = kGen.getPrivateKey();		
				// The private key is treated as a hex string and converted to bytes for
				// TxtEncrypter.
				byte[] privateKeyByte = hexToByte(privateKeyStr);
				int nLen = privateKeyByte.length;	
										
				tools.executePostString(executeString, textC);
				
				// A new instance is needed because executePostString shut down the previous
				// client's connection manager.
				tools = new HttpClientTools( serverAddress, nHttpPort, proxyAddress, nProxyPort);				
				nRetT = tools.authenticate( strUser, strUserPW );
				executeString = "http://localhost:8080/rmxcloud/app/getPublicKey/other.user@mail.example/dummy";

				String strRes = tools.executeGetString(executeString);
				if( strRes == null)
				{
					System.out.println("Could not get public key");
					return;
				}
				
				byte[] pubKeyByte = null;
				// An answer of ten characters or fewer is not treated as a key, which leaves
				// pubKeyByte null for the encrypter.
				if(strRes.length() > 10)
				{
					pubKeyByte= hexToByte(strRes);
				}
				TxtEncrypter encrypter = new TxtEncrypter(null, pubKeyByte);
				String cyphertext = null;
				String plaintext = null;
				cyphertext = encrypter.encrypt("SUOJATTU SALASANA");

				System.out.println("Crypted text, length: " + cyphertext.length() + "  " + cyphertext );
				
				encrypter = new TxtEncrypter(privateKeyByte, null);
				plaintext = encrypter.decrypt(cyphertext);
				
				System.out.println(plaintext);
			}
		}
		else
			System.out.println("Failed to initialize tool");
	}
}
}
