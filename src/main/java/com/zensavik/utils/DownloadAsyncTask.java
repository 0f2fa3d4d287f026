/*
 * Fetches one URL on a background thread with a GET request and passes the body text to a callback
 * on the UI thread. On failure it passes null or an error message instead. For https URLs,
 * downloadUrl first builds a TLS context from the certificate the callback supplies and installs
 * it as the default socket factory for the whole process. The response is read line by line into
 * one string. onPostExecute logs a short start of that string before handing on the full result.
 */
package com.zensavik.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*  Perform server request in background */
public class DownloadAsyncTask extends AsyncTask<String, Void, String> {
	private final static String TAG = "DownloadAsyncTask";

	/**
	 * Implemented by the caller. It receives the downloaded text and supplies the certificate used
	 * to trust https servers. getCertificate is only called when an https URL is fetched and no
	 * context has been built yet.
	 */
	public interface IDownloadResultCallback
	{	void onDownloadResult(String result);
		Certificate getCertificate();
	}

	private IDownloadResultCallback callback = null;
	/**
	 * Built on the first https fetch of this task. It stays null if the certificate could not be
	 * obtained.
	 */
	private SSLContext ssl_ctx = null;

	public DownloadAsyncTask()
	{}

	public DownloadAsyncTask(IDownloadResultCallback callback)
	{	this.callback = callback;
	}
	
	@Override
	protected String doInBackground(String... urls) {
		try 
		{	return downloadUrl(urls[0]);
		}catch (IOException e) {
			Log.d(TAG, e.getMessage());
	           return "Unable to retrieve web page. URL may be invalid.";
	    }
	}

	/* Call the connection callback */
	protected void onPostExecute(String result) {
		// Cuts the logged text to 30 characters plus "[...]". For example, a 45-character result
		// logs its first 30 characters followed by [...], and null logs as the word null. The
		// callback still gets the full result.
		String toLog = "";

		if(result == null)
		{	toLog = result;
		}else if(result.length()>30)
		{	toLog = result.substring(0, 30);
			toLog = toLog.concat("[...]");
		}else
		{	toLog = result;
		}
		Log.d(TAG, "finished download: " + toLog);
		if(callback!=null)
		{	callback.onDownloadResult(result);
		}
    }
	
	private String downloadUrl(String urlString) throws IOException {
		
		InputStream is = null;

		if(urlString.startsWith("https://"))
		{	
			// If the context cannot be prepared, the method returns null without opening a
			// connection. The factory set below applies to every later HttpsURLConnection in the
			// process, not only to this request.
			if(this.ssl_ctx == null) {
				prepareTrustManager();
				if(this.ssl_ctx == null) {
					Log.d(TAG, "Unable to prepare SSLContext!!!");
					return null;
				}				
				HttpsURLConnection.setDefaultSSLSocketFactory(ssl_ctx.getSocketFactory());
			}
		}
		
		try {
			HttpURLConnection  conn;
			URL url = new URL(urlString);

			if(urlString.startsWith("https://"))
			{	conn = (HttpsURLConnection ) url.openConnection();
			}else 
			{	conn = (HttpURLConnection) url.openConnection();
			}
			/* Timeout for reading InputStream set to 10 seconds */
			conn.setReadTimeout(10000);
			/* Timeout for connection.connect() set to 15 seconds */
			conn.setConnectTimeout(15000);
			
			/* Initiate the request */
			conn.setRequestMethod("GET");   
			conn.connect();
			// getResponseCode sends the request. A status of 400 or higher makes getInputStream
			// throw, and the catch below turns that into a null result.
			int response = conn.getResponseCode();

			Log.d(TAG, "The response is: " + response);
			is = conn.getInputStream();

			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings, so each line gets a newline added back. The result
				// therefore ends with a newline even if the body did not, and CRLF endings come
				// out as plain newlines.
				builder.append(line.concat("\n"));
			}
			return builder.toString();
		} catch(IOException e) {
			Log.d(TAG, "Exception occurred connecting to server: " + e.getMessage());
			return null;
		} finally {
			// The stream stays null when the failure happened before it opened, and then close is
			// skipped.
			if (is != null) {
			    is.close();
			}
		}
	}

	/**
	 * Puts the callback's certificate into an empty in-memory KeyStore under the alias "ca". It
	 * then builds a TLS SSLContext whose trust managers accept only server chains that lead to
	 * that certificate. Each checked failure is only logged, and a null certificate returns early
	 * with ssl_ctx still null.
	 */
	private void prepareTrustManager() {
		try
		{ Certificate ca = callback.getCertificate();
		  if(ca==null)
		  { Log.d(TAG, "Cannot get certificate from server!");
		    return;
		  }
		  Log.d(TAG, "ca=" + ((X509Certificate) ca).getSubjectDN());
		  // Create a KeyStore containing our trusted CAs
		  String keyStoreType = KeyStore.getDefaultType();
		  KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		  // load(null, null) initializes an empty keystore. Without it, setCertificateEntry throws
		  // KeyStoreException.
		  keyStore.load(null, null);
		  keyStore.setCertificateEntry("ca", ca);

		  // Create a TrustManager that trusts the CAs in our KeyStore
		  String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		  TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		  tmf.init(keyStore);

		 // Trust only the CAs in our KeyStore
		 this.ssl_ctx = SSLContext.getInstance("TLS");
		 TrustManager[] tmArray = tmf.getTrustManagers();
		 this.ssl_ctx.init(null, tmArray, new SecureRandom());

		}catch(CertificateException e)
		{	Log.d(TAG, "CertificateException: " + e.getMessage());
		}catch(KeyStoreException e)
		{	Log.d(TAG, "KeyStoreException: " + e.getMessage());
		}catch(NoSuchAlgorithmException e)
		{	Log.d(TAG, "NoSuchAlgorithmException: " + e.getMessage());
		}catch(IOException e) 
		{	Log.d(TAG, "IOException: " + e.getMessage());
		}catch(KeyManagementException e) 
		{	Log.d(TAG, "KeyManagementException: " + e.getMessage());
		}
	}

	public class NullHostNameVerifier implements HostnameVerifier {

	    public boolean verify(String hostname, SSLSession session) {
	        Log.i("RestUtilImpl", "Approving certificate for " + hostname);
	        return true;
	    }

	}

	public class NullX509TrustManager implements X509TrustManager {
		public void	checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{}

		public void	checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
		{
		}

		public X509Certificate[] getAcceptedIssuers() 
		{ // just return a size-zero array of the expected type
			return(new X509Certificate[0]);
		}
	}

}
