/*
 * Fetches a page body as text by two routes. getData uses an Apache client built per call by
 * getClient and returns the body, or "" when the request or read fails. fetch and fetch2 go
 * through fetch_withUserAgent, which uses URLConnection, trims each line and appends a chosen
 * separator, and returns the literal "exception" on any failure. fetch keeps line breaks and sends
 * no user agent; fetch2 sends a desktop browser user agent and joins all lines into one.
 */
package image.pro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class FetchHttpData
{
	public static String getData(String url)
    {
		HttpResponse response = null;
		DefaultHttpClient client = getClient();
		
		try
		{
			HttpGet httpGet = new HttpGet(url);

			// Any failure here is swallowed and leaves response null, so the method returns "".
			response = client.execute(httpGet);
		} 
		catch (Exception e1)
		{
		}
		
		String endResult = "";
		
		try
		{
			if (response != null)
				endResult = EntityUtils.toString(response.getEntity());
		} catch (HttpResponseException e) {
			endResult = "";
		} catch (IOException e) {
			endResult = "";
		}
		
		// Each call has its own client, so its connections are released here.
		client.getConnectionManager().shutdown();
		
		return endResult;
		
    }
	
    /**
     * Get a thread safe client. 
     * @return a client backed by a thread safe connection manager
     */
    public static DefaultHttpClient getClient()
    {
        // HTTP/1.1 with UTF-8 content charset; turning off expect-continue makes request bodies go
        // out without waiting for an interim 100 response.
        HttpParams params = new BasicHttpParams();
        
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        params.setBooleanParameter("http.protocol.expect-continue", false);
        
        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
    	schemeRegistry.register(
            new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

    	// The thread-safe manager lets one client serve requests from several threads; ports 80
    	// and 443 are the defaults for the two schemes registered above.
    	ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        
        return new DefaultHttpClient(cm, params);
        
    }
 
    // Installs a TLS socket factory using the platform's default trust managers for HttpsURLConnection.
    public static void useDefaultTrustManagers() { 
        try {
                SSLContext context = SSLContext.getInstance("TLS"); 
                
                context.init(null, null, new SecureRandom()); 
                
                HttpsURLConnection.setDefaultSSLSocketFactory( 
                                context.getSocketFactory());
        } 
        catch (Exception e) { 
                e.printStackTrace();
        }
    }    
    
	public static String fetch(String s1)
	{ 
		return fetch_withUserAgent(s1, "", "\n");
	}
	
	public static String fetch2(String s1)
	{
		String USER_AGENT = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_7; en-us) AppleWebKit/533.4 (KHTML, like Gecko) Version/4.1 Safari/533.4";

		return fetch_withUserAgent(s1, USER_AGENT, "");
	}
	
	public static String fetch_withUserAgent(String s1, String useragent, String line_closure)
	{
	    URL url = null;
	   
	    // Runs on every fetch and replaces the default socket factory for every later
	    // HttpsURLConnection in the process.
	    useDefaultTrustManagers(); 
	    
	    try 
	    { 
	       // A malformed URL leaves url null, so openConnection below throws, which the inner
	       // catch turns into "exception".
	       url = new URL(s1);
	    }
	    catch (MalformedURLException e) 
	    {
	       e.printStackTrace();
	     }
	    
	    BufferedReader reader = null;
	    StringBuilder sb = new StringBuilder();
	    try
	    {
	    	URLConnection connection = null;
	    	
	    	try
	    	{
	    		connection = url.openConnection();
	    		// An empty string means no user-agent header is sent.
	    		if (useragent.compareTo("") != 0)
					connection.addRequestProperty("user-agent", useragent);
	   	    	// Waits up to 30 seconds to connect and 90 seconds per read.
	   	    	connection.setConnectTimeout(30000);
	   	    	connection.setReadTimeout(90000);
	    		
	   	    	// Decodes as UTF-8 whatever charset the response declares.
	   	    	reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"), 8192);
	   	    	
	   	    	// Reconnect with '+' in place of spaces if the resolved URL contains any
	   	    	String ts = connection.getURL().toString();
	   	    	// Checks the URL the connection ended up at. A space in it causes a second request
	   	    	// with '+' in its place, once the first reader is closed.
	   	    	if (ts.contains(" ") == true)
	   	    	{
	   	    		reader.close();
	   			   	ts = ts.replace(" ", "+");
	   			   	try
	   			   	{
	   				   // If the rebuilt URL is malformed, url keeps its earlier value and that
	   				   // address is requested again.
	   				   url = new URL(ts);
	   			   	}
	   			   	catch (Exception e1)
	   			   	{
	   			   	}
	   			   	
		    		connection = url.openConnection();
		    		if (useragent.compareTo("") != 0)
						connection.addRequestProperty("user-agent", useragent);
		   	    	connection.setConnectTimeout(30000);
		   	    	connection.setReadTimeout(90000);
		    		
		   	    	reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"), 8192);
	   	    	}
	    	}
		   	catch (Exception e1)
		   	{
		   		e1.printStackTrace();
		   		// The sentinel text is returned as the body, so callers cannot tell it from a page
		   		// that reads exactly "exception".
		   		return "exception";
		    }

	         String line;

	         while ((line = reader.readLine()) != null)
	         {
	            // With "\n" the page keeps one line per source line; with "" all trimmed lines run
	            // together into one.
	            sb.append(line.trim() + line_closure);
	         }
	     }
	     catch (Exception e)
	     {
	    	 	e.printStackTrace();
	    	 	return "exception";
	     }
	    finally
	    {
	      // Closes whichever reader was opened last, including the second one after a reconnect.
	      if (reader!= null)
	         try 
	         {
	            reader.close();
	         }
	         catch (IOException ex)
	         {
	         }
	    }
	    
	    return sb.toString();
	}
}
