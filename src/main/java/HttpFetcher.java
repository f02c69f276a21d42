/*
 * Runs HTTP GET requests one at a time on a background thread started by the constructor and
 * reports each body or error to the caller's callback. enqueue appends to three parallel vectors
 * under the object lock and wakes the thread. run takes the head of all three together, releases
 * the lock and calls fetch, which invokes handleSuccess or handleFailure on the fetching thread. A
 * response header can replace the base URL for later requests.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable 
{
	private volatile String baseUrl;
	private volatile boolean stopped = false;
	/**
	 * queries, callbacks and requestIds stay index-aligned: element i of each belongs to the same
	 * request, so they are only changed together under the lock.
	 */
	private Vector queries = new Vector();
	private Vector callbacks = new Vector();
	private Vector requestIds = new Vector();

	public HttpFetcher(String url) 
	{
		baseUrl = url;
		Thread thread = new Thread(this);
		thread.start();
	}

	public final void setBaseUrl(String url)
	{
		baseUrl = url;
	}

	public synchronized final void enqueue(String query, String list, sgMIDlet callback, int requestOp) throws IOException 
	{
		// The URL is baseUrl + "/" + query + "?" + list, so query "score" with list "a=1" requests
		// baseUrl/score?a=1; list is not encoded here.
		queries.addElement("/"+query+"?"+list);
		callbacks.addElement(callback);
		requestIds.addElement(""+requestOp);
		notify();
	}

	public final void run() 
	{
		while(!stopped)
		{
			String query;
			sgMIDlet callback;
			int requestId;
			synchronized(this)
			{
				// Loops rather than waiting once, so a wake-up with an empty queue waits again.
				while (queries.size() == 0) 
				{
					try 
					{
						wait();
					}
					catch (InterruptedException e) 
					{
					}
					if (stopped) 
						return;
				}
				query = (String) queries.elementAt(0);
				callback = (sgMIDlet) callbacks.elementAt(0);
				requestId = Integer.parseInt((String)requestIds.elementAt(0));
				queries.removeElementAt(0);
				callbacks.removeElementAt(0);
				requestIds.removeElementAt(0);
			}
			// Runs outside the lock so enqueue can add requests while a fetch is in progress.
			fetch(query, callback, requestId);
		}
	}

	private void fetch(String query, sgMIDlet callback, int requestId)
	{
		HttpConnection connection = null;
		InputStream is = null;
		StringBuffer b;
		String result = null;
		String failMsg = null;
		boolean failed = false;
		long contentLength;
		int ch;
		int rc;
		try
		{
			connection = (HttpConnection) Connector.open(baseUrl+query, Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.GET);
			connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("IF-Modified-Since", "20 Jan 2001 16:19:14 GMT");
			connection.setRequestProperty("Content-Language", "en-US");
			connection.setRequestProperty("Accept", "text/plain");
			connection.setRequestProperty("Connection", "close");
			rc = connection.getResponseCode();
			if (rc == HttpConnection.HTTP_OK)
			{
				is = connection.openInputStream();
			}
			// With a known length, the body is read in chunks of up to 512 bytes until that many
			// bytes arrive, then decoded with the platform default charset. Otherwise each byte is
			// appended as one char until end of stream.
			contentLength = connection.getLength();
			if (contentLength > 0)
			{
				b = new StringBuffer();
				ByteArrayOutputStream raw = new ByteArrayOutputStream();
				byte[] chunk = new byte[512];
				// a single read may return only part of the body
				long remaining = contentLength;
				int count;
				while (remaining > 0 && (count = is.read(chunk, 0, (int)Math.min((long)chunk.length, remaining))) != -1)
				{
					raw.write(chunk, 0, count);
					remaining -= count;
				}
				b.append(new String(raw.toByteArray()));
			}
			else
			{
				b = new StringBuffer();
				while ((ch = is.read()) != -1)
				{
					b.append((char)ch);
				}
			}
			result = new String(b.toString());
			// Later requests use this header's value as the new base URL.
			String locationURL = connection.getHeaderField("X-RewrittenURL");
			if(locationURL != null)
			{
				baseUrl = locationURL;
			}
		}
		catch (IOException e)
		{
			failed = true;
			failMsg = e.getMessage();
		}
		catch (SecurityException e)
		{
			failed = true;
			failMsg = e.getMessage();
		}
		catch (Exception e)
		{
			failed = true;
			failMsg = e.getMessage();
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ioe){}
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (IOException e){}
			}
		}
		// Each dequeued request gets exactly one callback; the failure message is the exception's
		// message and may be null.
		if (failed)
		{
			callback.handleFailure(failMsg,requestId);
		}
		else
		{
			callback.handleSuccess(result,requestId);
		}
	}

	/**
	 * Maps '+' to 'p' and both '|' and '^' to spaces, then turns every space into '+', so "a+b|c
	 * d" becomes "apb+c+d".
	 */
	public static String encodeQuery(String item)
	{
		String retval;
		retval = new String(item.replace('+','p'));
		retval = new String(retval.replace('|', ' '));
		retval = new String(retval.replace('^', ' '));
		retval = new String(retval.replace(' ', '+'));
		return retval;
	}
}
