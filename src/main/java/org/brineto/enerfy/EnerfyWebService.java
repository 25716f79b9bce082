/*
 * Runs the app's HTTP calls to the API and image hosts on a shared cached thread pool, and reports
 * each result to a listener callback on that pool thread. loadJsonFeed, postJsonFeed and postForm
 * all follow the same steps: build the URL from the API host, attach the auth token as a query
 * parameter or as an X-AuthToken header, add the app headers, and send. A 200 response goes to
 * onSuccess unless its JSON object carries a non-empty "errors" array. GET bodies are stored in a
 * DiskLruCache whose key is an MD5 of user id and URL, and each entry holds its creation time,
 * lifetime and body. Resources from the image host are downloaded once into a cache directory that
 * mirrors the URL path. The typed login, notification and template methods wrap the generic calls
 * and turn the JSON into model objects.
 */
package org.brineto.enerfy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.jakewharton.disklrucache.DiskLruCache;

public class EnerfyWebService
{
	/**
	 * The json argument is whatever JSONTokener produced, usually a JSONObject or JSONArray, and
	 * jsonString is the raw body. The code is the HTTP status, or 1000 with the exception message
	 * for an IOException, or 1001 for any other exception.
	 */
	public static interface JsonRequestListener
	{
		public void onSuccess(Object json, String jsonString) throws JSONException;
		public void onError(int code, String errorMessage) throws JSONException;
	}

	/**
	 * The path passed to onSuccess is the absolute local file path of the downloaded or already
	 * present resource.
	 */
	public static interface ResourceListener
	{
		public void onSuccess(String path) throws JSONException;
		public void onError(int code, String errorMessage) throws JSONException;
	}

	public static interface LoginListener
	{
		public void onSuccess(String authToken, JSONObject user) throws JSONException;
		public void onError(int code, String errorMessage) throws JSONException;
	}

	public static interface NotificationListener
	{
		public void onSuccess(List<EnerfyNotification> notifications) throws JSONException;
		public void onError(int code, String errorMessage) throws JSONException;
	}

	public static interface TemplateListener
	{
		public void onSuccess(List<AppPackage> packages) throws JSONException;
		public void onError(int code, String errorMessage) throws JSONException;
	}

	/**
	 * onProgress receives the fraction of the fixed content length written so far, and that length
	 * includes the multipart framing bytes.
	 */
	public static interface FileUploadListener
	{
		public void onSuccess() throws JSONException;
		public void onError(int code, String errorMessage) throws JSONException;
		public void onProgress(float progress) throws JSONException;
	}

	private static final String TAG = "EnerfyWebService";

	/**
	 * Stays null if the first open fails, because openCache only logs the IOException.
	 */
	private DiskLruCache mDiskCache;
	/**
	 * DiskLruCache discards stored entries when it is opened with a different app version, so
	 * changing this number empties the cache.
	 */
	private static final int CACHE_VERSION = 3;
	/**
	 * 10*1024*1024 = 10,485,760 bytes; past this total, least recently used entries are evicted.
	 */
	private static final int CACHE_SIZE = 10*1024*1024; // 10 MB
	
	private static EnerfyWebService singleton;
	/**
	 * The instance is created on the first call only. Later calls ignore the context argument and
	 * return the same instance.
	 */
	public static EnerfyWebService getSingleton(Context activity)
	{
		if (singleton == null)
		{
			singleton = new EnerfyWebService(activity);
		}
		return singleton;
	}

	/**
	 * A cached pool starts a new thread whenever no idle thread is free, so requests run
	 * concurrently with no queue limit.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	private Context mContext;
	private EnerfyApp mApp;
	private SharedPreferences mPrefs;
	/**
	 * Absolute root for downloaded resources; loadResource rejects any path that does not resolve
	 * inside it.
	 */
	private String mImageCacheDir;
	private LocationManager mLocation;
	private SimpleDateFormat mDateFormat;

	private EnerfyWebService(Context context)
	{
		// Holding the application context keeps the long-lived singleton from keeping the passed
		// activity alive.
		mContext = context.getApplicationContext();
		mApp = EnerfyApp.getSingleton(context);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		mLocation = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		// SimpleDateFormat is not thread-safe, and this one instance is used from every pool
		// thread, so addAppHeaders formats under synchronized (mDateFormat).
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		mImageCacheDir = String.format("%s/%s", mContext.getCacheDir().getAbsolutePath(), IMAGE_CACHE_DIRECTORY);
		// mkdir creates only the last level, which is enough because the app cache directory
		// already exists.
		new File(mImageCacheDir).mkdir();

		openCache();
	}

	private void openCache()
	{
		File cacheDir = new File(mContext.getCacheDir(), "webcache");
		try
		{
			if (!cacheDir.exists())
			{
				cacheDir.mkdirs();
			}
			// The value count of 3 matches the indexes 0 to 2 that putCache writes and tryCache
			// reads.
			mDiskCache = DiskLruCache.open(cacheDir, CACHE_VERSION, 3, CACHE_SIZE);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * delete() removes every entry and closes the cache, so it must be reopened afterwards, or
	 * later cache calls would work on a closed instance.
	 */
	public void deleteCache()
	{
		try
		{
			mDiskCache.delete();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		openCache();
	}

	/**
	 * Returns 32 lowercase hex characters for the MD5 of the content's bytes in the platform
	 * default charset, or null when MD5 is unavailable.
	 */
	public String toHash(String content)
	{
		MessageDigest digest = getDigest();
		if (digest != null)
		{
			digest.update(content.getBytes());
			return formatDigest(digest.digest());
		}
		else
		{
			return null;
		}
	}

	public String formatDigest(byte[] digest)
	{
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < digest.length; i++)
		{
			// Masking with 0xFF maps a negative byte to 0..255 before hex conversion; for example
			// byte -1 becomes 255 and "ff", and byte 10 becomes "a", padded to "0a".
			String hex = Integer.toHexString(0xFF & digest[i]);
			while (hex.length() < 2) hex = "0" + hex;
			hexString.append(hex);
		}
		return hexString.toString();
	}

	public MessageDigest getDigest()
	{
		MessageDigest digest = null;
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			digest = null;
		}
		return digest;
	}

	/**
	 * The user id goes into the key, or 0 when logged out, so each user has separate entries; for
	 * example user 42 and URL "h/feed" hash "42-h/feed". The lowercase hex result fits
	 * DiskLruCache's key pattern.
	 */
	private String getCacheKey(String url)
	{
		return toHash(String.format("%d-%s", (mApp.isLoggedIn() ? mApp.getUserId() : 0), url));
	}

	/**
	 * Returns the parsed cached value, or null when the entry is missing, expired, or cannot be
	 * read or parsed.
	 */
	private Object tryCache(String url)
	{
		Object result = null;

		String key = getCacheKey(url);
		try
		{
			DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
			if (snapshot != null)
			{
				Date creationDate = new Date(Long.valueOf(snapshot.getString(0)));
				int cacheSeconds = Integer.valueOf(snapshot.getString(1));
				String jsonString = snapshot.getString(2);
				// Parsing happens before the expiry check, so a corrupt body yields null through
				// the JSONException handler even when it has not expired.
				result = new JSONTokener(jsonString).nextValue();

				Date currentDate = new Date();

				// An entry created at time t with cacheSeconds 60 is discarded once the current
				// time is more than 60 seconds past t; with cacheSeconds 0 it expires as soon as a
				// millisecond has passed.
				Calendar c = Calendar.getInstance();
				c.setTime(creationDate);
				c.add(Calendar.SECOND, cacheSeconds);
				if (currentDate.getTime() > c.getTime().getTime())
				{
					result = null;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = null;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	private void putCache(String url, String body, int cacheSeconds)
	{
		// Writing to an existing key replaces all three values of that entry.
		String key = getCacheKey(url);
		try
		{
			DiskLruCache.Editor editor = mDiskCache.edit(key);
			if (editor == null) // another request is writing this entry
			{
				return;
			}
			editor.set(0, String.valueOf(new Date().getTime())); // 0 = date created
			editor.set(1, String.valueOf(cacheSeconds)); // 1 = duration to cache in seconds
			editor.set(2, body); // 2 = content
			// commit publishes the three values together, and the entry becomes readable through
			// get() only after this.
			editor.commit();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private static final int MAX_BUFFER_SIZE = 16384;
	private static final String IMAGE_CACHE_DIRECTORY = "images";
	
	/**
	 * Maps a URL path to a file under mImageCacheDir. For example, path "/img/a/b.png" with query
	 * "w=100&h=50" gives directory "img/a", file "b.png" and stripped query "w100h50", so the
	 * result is "<images>/img/a/w100h50_b.png".
	 */
	private String createResourcePath(URL url)
	{
		String directory = null;
		String fileName = null;
		
		int lastSlash = url.getPath().lastIndexOf("/");
		
		if (lastSlash != -1)
		{
			// substring starts at 1 to drop the leading slash of the URL path, so the directory is
			// relative to the image cache root.
			directory = url.getPath().substring(1, lastSlash);
			fileName = url.getPath().substring(lastSlash + 1);
		}
		else
		{
			fileName = url.getPath().substring(1);
		}
		
		String finalDirectory = mImageCacheDir;
		if (directory != null)
		{
			finalDirectory = String.format("%s/%s", mImageCacheDir, directory);
		}
		
		String resourcePath = null;
		if (url.getQuery() != null && !url.getQuery().equals(""))
		{
			// Every character other than letters, digits, dots and dashes is removed so the query
			// can form part of a file name.
			String modifiedQuery = url.getQuery().replaceAll("[^a-zA-Z0-9\\.\\-]", "");
			resourcePath = String.format("%s/%s_%s", finalDirectory, modifiedQuery, fileName);
		}
		else
		{
			resourcePath = String.format("%s/%s", finalDirectory, fileName);
		}
		// Creates the whole subdirectory tree so that the caller can open a FileOutputStream on
		// the returned path.
		new File(finalDirectory).mkdirs();
		return resourcePath;
	}

	/**
	 * Adds app identity, license and locale headers to every API request, and adds the last known
	 * GPS fix when one exists.
	 */
	private void addAppHeaders(HttpURLConnection c)
	{
		int appId = mContext.getResources().getInteger(R.integer.app_id);

		c.setRequestProperty("appName"		, mContext.getString(R.string.app_name));
		c.setRequestProperty("appVersion"	, mContext.getString(R.string.app_api_version));
		c.setRequestProperty("appVersion2"	, getAppVersionName(mContext));
		c.setRequestProperty("os"			, mContext.getString(R.string.app_os));
		c.setRequestProperty("osVersion"	, Build.VERSION.RELEASE);
		c.setRequestProperty("licenseKey"	, mContext.getString(R.string.app_license_key));
		c.setRequestProperty("licenseKey"	, mContext.getString(R.string.app_license_key));
		c.setRequestProperty("languageCode"	, Locale.getDefault().getLanguage());
		c.setRequestProperty("appId"		, String.valueOf(appId));

		String deviceLicenseKey	= mContext.getString(R.string.agent_license_key);
		String malk				= mApp.getMalk();
		String salk				= mApp.getSalk();

		// The app's malk takes priority, and salk is sent only together with it; when the app's
		// malk is empty, the agent_license_key resource is sent as malk if it is non-empty.
		if (!malk.equals(""))
		{
			c.setRequestProperty("malk", malk);

			if (!salk.equals(""))
			{
				c.setRequestProperty("salk", salk);
			}
		}
		else
		{
			if (!deviceLicenseKey.equals(""))
			{
				c.setRequestProperty("malk", deviceLicenseKey);
			}
		}

		try
		{
			// getLastKnownLocation returns a stored fix without starting GPS, or null. It throws
			// SecurityException without location permission and IllegalArgumentException for an
			// unknown provider, and both are caught so the other headers are still sent.
			Location location = mLocation.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (location != null)
			{
				Date date = new Date(location.getTime());
				synchronized (mDateFormat)
				{
					c.setRequestProperty("gps_time"		, mDateFormat.format(date));
				}
				// %f writes six decimal places using the default locale.
				c.setRequestProperty("gps_lat"		, String.format("%f", location.getLatitude()));
				c.setRequestProperty("gps_long"		, String.format("%f", location.getLongitude()));
				c.setRequestProperty("gps_speed"	, String.format("%f", location.getSpeed()));
				c.setRequestProperty("gps_course"	, String.format("%f", location.getBearing()));
				c.setRequestProperty("gps_alt"		, String.format("%f", location.getAltitude()));
			}
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * null becomes the empty string; otherwise the string is form-encoded as UTF-8, so "a b&c"
	 * becomes "a+b%26c".
	 */
	private String urlEncode(String str)
	{
		String result = str;
		
		if (str == null)
		{
			result = "";
		}
		else
		{
			try
			{
				result = URLEncoder.encode(str, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * Reads UTF-8 lines and appends "\n" after each one, so "1\r\n" comes back as "1\n", which is
	 * why callers trim before comparing. The input stream is closed in finally even when reading
	 * fails.
	 */
	protected String convertStreamToString(InputStream in) throws IOException
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	    StringBuilder total = new StringBuilder();
	    String line;
	    try
	    {
		    while ((line = r.readLine()) != null)
		    {
		        total.append(line + "\n");
		    }
	    }
	    finally
	    {
	    	try
	    	{
	    		in.close();
	    	}
	    	catch (IOException e) {}
	    }

	    return total.toString();
	}

	/**
	 * Performs a GET. When cache is true, a stored fresh entry is returned without any network
	 * call. useNewAuthMethod chooses between the X-AuthToken header and the authToken query
	 * parameter, and addToken decides whether either is used.
	 */
	public void loadJsonFeed(final String feed, final boolean useNewAuthMethod, final boolean cache, final int cacheSeconds, 
			final boolean addToken, final JsonRequestListener listener)
	{
		final EnerfyWebService service = this;
		threadPool.execute(new Runnable()
		{
			public void run()
			{
				String authToken = mApp.getAuthToken();
				String apiHost = mContext.getString(R.string.app_api_host);
				String url;

				// The separator depends on whether the feed already has a query; for example feed
				// "trips?id=5" becomes "<host>/trips?id=5&authToken=<token>".
				if (addToken && !useNewAuthMethod)
				{
					if (feed.indexOf("?") == -1)
					{
						url = String.format("%s/%s?authToken=%s", apiHost, feed, urlEncode(authToken));
					}
					else
					{
						url = String.format("%s/%s&authToken=%s", apiHost, feed, urlEncode(authToken));
					}
				}
				else
				{
					url = String.format("%s/%s", apiHost, feed);
				}

				URL u;
				HttpURLConnection c;
				InputStream is;

				try
				{
					Object json = null;
					// Only reading depends on cache. A 200 response without errors is written
					// below regardless of this flag, with cacheSeconds as its lifetime. The key is
					// the full URL, including any token in the query.
					if (cache)
					{
						// get from cache
						json = tryCache(url);
						if (json != null)
						{
							listener.onSuccess(json, json.toString()); // we could pass a null here, however, in case they need the json string for something
							return;
						}
					}

					u = new URL(url);
					c = (HttpURLConnection)u.openConnection();
					if (addToken && useNewAuthMethod)
					{
						c.setRequestProperty("X-AuthToken", authToken);
					}
					addAppHeaders(c);
					// Redirects are not followed, so a 3xx status takes the error branch and its
					// error stream.
					c.setInstanceFollowRedirects(false);

					int statusCode = c.getResponseCode();

					if (statusCode == 200)
					{
						is = c.getInputStream();
						String jsonString = convertStreamToString(is);

						// An empty body or a bare "1" becomes an empty JSONObject, but the
						// original string is what gets cached and passed on.
						if (jsonString.equals("") || jsonString.trim().equals("1")) // some API routines return empty string or 1 instead of proper JSON
						{
							json = new JSONObject();
						}
						else
						{
							json = new JSONTokener(jsonString).nextValue();
						}
						is.close();

						// A 200 whose object has a non-empty "errors" array is reported as onError
						// with status 200 and the first message, and it returns before putCache,
						// so it is never cached.
						if (json instanceof JSONObject)
						{
							JSONArray errorArray = ((JSONObject)json).optJSONArray("errors");
							if (errorArray != null && errorArray.length() > 0)
							{
								String errorMessage = errorArray.getString(0);
								listener.onError(statusCode, errorMessage);
								return;
							}
						}

						// save it to cache
						service.putCache(url, jsonString, cacheSeconds);

						listener.onSuccess(json, jsonString);
					}
					else
					{
						is = c.getErrorStream();
						String errorMessage = convertStreamToString(is);
						is.close();

						// The raw error body text becomes the error message.
						listener.onError(statusCode, errorMessage);
					}
				}
				catch (IOException e)
				{
					// MalformedURLException and network failures arrive here as 1000.
					// JSONException and ClassCastException, including any thrown by the listener's
					// own onSuccess, fall to the generic handler and are reported again through
					// onError as 1001.
					e.printStackTrace();
					try
					{
						listener.onError(1000, e.getMessage());
					}
					catch (JSONException e1) {}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					try
					{
						listener.onError(1001, "Exception detected during network request.");
					}
					catch (JSONException e1) {}
				}
			}
		});
	}

	/**
	 * Same URL, token and response handling as loadJsonFeed, but it sends a POST with requestBody
	 * written as UTF-8 under the given content type, and it never reads or writes the cache.
	 */
	public void postJsonFeed(final String feed, final boolean useNewAuthMethod, final boolean addToken, 
			final String contentType, final String requestBody, final JsonRequestListener listener)
	{
		threadPool.execute(new Runnable()
		{
			public void run()
			{
				String authToken = mApp.getAuthToken();
				String apiHost = mContext.getString(R.string.app_api_host);
				String url;

				if (addToken && !useNewAuthMethod)
				{
					if (feed.indexOf("?") == -1)
					{
						url = String.format("%s/%s?authToken=%s", apiHost, feed, urlEncode(authToken));
					}
					else
					{
						url = String.format("%s/%s&authToken=%s", apiHost, feed, urlEncode(authToken));
					}
				}
				else
				{
					url = String.format("%s/%s", apiHost, feed);
				}

				URL u;
				HttpURLConnection c;
				InputStream is;

				try
				{
					u = new URL(url);
					c = (HttpURLConnection)u.openConnection();
					if (addToken && useNewAuthMethod)
					{
						c.setRequestProperty("X-AuthToken", authToken);
					}
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", contentType);
					addAppHeaders(c);
					c.setInstanceFollowRedirects(false);

					// getOutputStream connects, so every request header must be set before this
					// line. Closing the writer also closes the stream, and getResponseCode then
					// reads the reply.
					OutputStream os = c.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(requestBody);
					writer.close();

					int statusCode = c.getResponseCode();

					if (statusCode == 200)
					{
						is = c.getInputStream();
						String jsonString = convertStreamToString(is);
						is.close();

						Object json;
						if (jsonString.equals("") || jsonString.trim().equals("1")) // some API routines return empty string or 1 instead of proper JSON
						{
							json = new JSONObject();
						}
						else
						{
							json = new JSONTokener(jsonString).nextValue();
						}

						if (json instanceof JSONObject)
						{
							JSONArray errorArray = ((JSONObject)json).optJSONArray("errors");
							if (errorArray != null && errorArray.length() > 0)
							{
								String errorMessage = errorArray.getString(0);
								listener.onError(statusCode, errorMessage);
								return;
							}
						}

						listener.onSuccess(json, jsonString);
					}
					else
					{
						is = c.getErrorStream();
						String errorMessage = convertStreamToString(is);
						is.close();

						listener.onError(statusCode, errorMessage);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					try
					{
						listener.onError(1000, e.getMessage());
					} 
					catch (JSONException e1) {}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					try
					{
						listener.onError(1001, "Exception detected during network request.");
					} 
					catch (JSONException e1) {}
				}
			}
		});
	}

	/**
	 * These three constants frame uploadFile's multipart body; postForm builds its own time-based
	 * boundary but reuses LINE_START and LINE_END.
	 */
	private static final String BOUNDARY = "+++++";
	private static final String LINE_START = "--";
	private static final String LINE_END = "\r\n";
	/**
	 * Sends each key of data as one multipart form part. Values are base64. Keys starting with
	 * "storage-" carry a base64 file name under files/Templates/Storage, and that file's contents
	 * are sent instead of the value.
	 */
	public void postForm(final String feed, final boolean useNewAuthMethod, final boolean addToken, 
			final JSONObject data, final JsonRequestListener listener)
	{
		threadPool.execute(new Runnable()
		{
			public void run()
			{
				String authToken = mApp.getAuthToken();
				String apiHost = mContext.getString(R.string.app_api_host);
				String url;

				if (addToken && !useNewAuthMethod)
				{
					if (feed.indexOf("?") == -1)
					{
						url = String.format("%s/%s?authToken=%s", apiHost, feed, urlEncode(authToken));
					}
					else
					{
						url = String.format("%s/%s&authToken=%s", apiHost, feed, urlEncode(authToken));
					}
				}
				else
				{
					url = String.format("%s/%s", apiHost, feed);
				}

				URL u;
				HttpURLConnection c;
				InputStream is;
				// A new boundary for each request, built from the current time in milliseconds
				// after six dashes.
				String boundary =  "------" + Long.toString(System.currentTimeMillis());
				String storageDir = String.format("%s/%s", String.format("%s/%s", 
						mContext.getFilesDir().getAbsolutePath(), "Templates"), "Storage");

				try
				{
					u = new URL(url);
					c = (HttpURLConnection)u.openConnection();
					if (addToken && useNewAuthMethod)
					{
						c.setRequestProperty("X-AuthToken", authToken);
					}
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					addAppHeaders(c);
					c.setInstanceFollowRedirects(false);

					DataOutputStream request = new DataOutputStream(c.getOutputStream());

					@SuppressWarnings("rawtypes")
					Iterator keys = data.keys();
					while (keys.hasNext())
					{
						String fieldName = (String)keys.next();
						String value64 = data.getString(fieldName);
						
						byte[] bytes;
						
						// "storage-" fields hold a base64 file name inside the storage directory; the file content is sent
						if (fieldName.startsWith("storage-"))
						{
							// substring(8) removes the 8-character "storage-" prefix, so
							// "storage-photo" is sent as the part name "photo".
							fieldName = fieldName.substring(8);
							
							byte[] valueBytes = Base64.decode(value64, Base64.DEFAULT);
							String filePath = String.format("%s/%s", storageDir, new String(valueBytes, "UTF-8"));
							File file = new File(filePath);
							// The decoded name must resolve strictly inside storageDir; for
							// example "../x" canonicalizes to files/Templates/x, so the
							// IOException is reported as code 1000.
							if (!isInsideDirectory(storageDir, file))
							{
								throw new IOException("Invalid storage file name");
							}
							// The array is sized from the file length, cast to int.
							bytes = new byte[(int)file.length()];
							FileInputStream fis = new FileInputStream(filePath);
							try
							{
								fis.read(bytes, 0, bytes.length);
							}
							finally
							{
								fis.close();
							}
						}
						else
						{
							bytes = Base64.decode(value64, Base64.DEFAULT);
						}
						
						// Each part is "--boundary", CRLF, the Content-Disposition line, a blank
						// line, the raw bytes and a CRLF; no per-part Content-Type is written.
						request.writeBytes(LINE_START + boundary + LINE_END);
						request.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"");
						request.writeBytes(LINE_END + LINE_END);
						request.write(bytes);
						request.writeBytes(LINE_END);
					}

					// The closing delimiter "--boundary--" ends the body; getResponseCode below
					// then sends the request.
					request.writeBytes(LINE_START + boundary + LINE_START + LINE_END);

					int statusCode = c.getResponseCode();

					if (statusCode == 200)
					{
						is = c.getInputStream();
						String jsonString = convertStreamToString(is);
						// The response must be a JSON object, so an array or a bare "1" throws
						// JSONException and is reported as 1001.
						JSONObject json = new JSONObject(jsonString);
						is.close();

						JSONArray errorArray = json.optJSONArray("errors");
						if (errorArray != null && errorArray.length() > 0)
						{
							String errorMessage = errorArray.getString(0);
							listener.onError(statusCode, errorMessage);
							return;
						}

						listener.onSuccess(json, jsonString);
					}
					else
					{
						is = c.getErrorStream();
						String errorMessage = convertStreamToString(is);
						is.close();

						listener.onError(statusCode, errorMessage);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					try
					{
						listener.onError(1000, e.getMessage());
					} 
					catch (JSONException e1) {}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					try
					{
						listener.onError(1001, "Exception detected during network request.");
					} 
					catch (JSONException e1) {}
				}
			}
		});
	}

	/**
	 * POSTs to createLogin with the token in the query. The reply must hold a "user" object and an
	 * "authToken" string; a missing key throws JSONException, which loadJsonFeed's handler reports
	 * as 1001.
	 */
	public void createLogin(String postBody, String contentType, final LoginListener listener)
	{
		postJsonFeed("createLogin", false, true, contentType, postBody, new JsonRequestListener()
		{
			public void onSuccess(Object json, String jsonString) throws JSONException
			{
				JSONObject jsonObject = (JSONObject)json;

				JSONObject userObject = jsonObject.getJSONObject("user");
				String authToken = jsonObject.getString("authToken");

				listener.onSuccess(authToken, userObject);
			}
			public void onError(int code, String errorMessage) throws JSONException
			{
				listener.onError(code, errorMessage);
			}
		});
	}

	public void login(final String username, String encPassword, final LoginListener listener)
	{
		// The final "%s" receives an empty string and adds nothing to the feed.
		String feed = String.format("login?username=%s&password=%s%s", 
				urlEncode(username),
				urlEncode(encPassword),
				"");
		
		// Plain GET with no token and no cache read; username and encPassword travel URL-encoded
		// in the query.
		loadJsonFeed(feed, false, false, 0, false, new JsonRequestListener()
		{
			public void onSuccess(Object json, String jsonString) throws JSONException
			{
				JSONObject jsonObject = (JSONObject)json;

				String authToken = jsonObject.getString("authToken");
				JSONObject userObject = jsonObject.getJSONObject("user");

				listener.onSuccess(authToken, userObject);
			}
			public void onError(int code, String errorMessage) throws JSONException
			{
				listener.onError(code, errorMessage);
			}
		});
	}

	public void loginVia(int userType, String authToken, String authTokenSecret, boolean createIfNotExists, final LoginListener listener)
	{
		// createIfNotExists is sent as 1 or 0, and both tokens are URL-encoded.
		String feed = String.format("loginVia?userType=%d&authToken=%s&authTokenSecret=%s&createIfNotExists=%d", 
				userType,
				urlEncode(authToken),
				urlEncode(authTokenSecret),
				createIfNotExists ? 1 : 0);
		
		loadJsonFeed(feed, false, false, 0, false, new JsonRequestListener()
		{
			public void onSuccess(Object json, String jsonString) throws JSONException
			{
				JSONObject jsonObject = (JSONObject)json;

				String authToken = jsonObject.getString("authToken");
				JSONObject userObject = jsonObject.getJSONObject("user");

				listener.onSuccess(authToken, userObject);
			}
			public void onError(int code, String errorMessage) throws JSONException
			{
				listener.onError(code, errorMessage);
			}
		});
	}

	public void getNotifications(final NotificationListener listener)
	{
		// Uses the v2 route with the X-AuthToken header. The reply must be a top-level JSON array;
		// an object causes a ClassCastException that is reported as 1001.
		loadJsonFeed("v2/Notifications", true, false, 0, true, new JsonRequestListener()
		{
			public void onSuccess(Object json, String jsonString) throws JSONException
			{
				JSONArray jsonArray = (JSONArray)json;
				List<EnerfyNotification> notifications = loadNotificationsFromJson(jsonArray);
				listener.onSuccess(notifications);
			}
			public void onError(int code, String errorMessage) throws JSONException
			{
				listener.onError(code, errorMessage);
			}
		});
	}

	/**
	 * Downloads a resource from the image host into the image cache once, and returns the local
	 * path on each later call.
	 */
	public void loadResource(final String externalUrl, final ResourceListener listener)
	{
		threadPool.execute(new Runnable()
		{
			public void run()
			{
				URL url;
				HttpURLConnection c;
				InputStream is;
				
				try
				{
					String imageHost = mContext.getString(R.string.app_image_host);
					
					String urlString;

					// A leading slash is kept as it is, and otherwise one is inserted, so both
					// "/a/b.png" and "a/b.png" become "<imageHost>/a/b.png".
					if (externalUrl.indexOf("/") == 0)
					{
						urlString = String.format("%s%s", imageHost, externalUrl);
					}
					else
					{
						urlString = String.format("%s/%s", imageHost, externalUrl);
					}

					url = new URL(urlString);
					String resourcePath = createResourcePath(url);
					if (!isInsideDirectory(mImageCacheDir, new File(resourcePath)))
					{
						throw new IOException("Invalid resource path");
					}
					
					// An existing file is returned with no network call and no expiry check.
					if (new File(resourcePath).exists())
					{
						listener.onSuccess(resourcePath);
					}
					else
					{
						// No app headers or token are added to resource downloads.
						c = (HttpURLConnection)url.openConnection();
						int statusCode = c.getResponseCode();
						is = c.getInputStream();
						
						// HttpURLConnection's getInputStream throws for 4xx and 5xx statuses
						// before this check, so those statuses reach the IOException handler as
						// 1000.
						if (statusCode == 200 && is != null)
						{
							FileOutputStream fos = new FileOutputStream(resourcePath);
							try
							{
								copyStream(is, fos);
							}
							catch (IOException e)
							{
								// Deleting the partial file keeps a failed download from being
								// served later by the exists() check.
								new File(resourcePath).delete();
								throw e;
							}
							finally
							{
								fos.close();
								is.close();
							}

							listener.onSuccess(resourcePath);
						}
						else
						{
							listener.onError(statusCode, "");
						}
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					try
					{
						listener.onError(1000, e.getMessage());
					} 
					catch (JSONException e1) {}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					try
					{
						listener.onError(1001, "Exception detected during network request.");
					} 
					catch (JSONException e1) {}
				}
			}
		});
	}

	/**
	 * Expects {"packages":[{"packageId":n,"templates":[...]}]} and builds one AppPackage per
	 * element, in order; each template object is read by AppTemplate.readFromJson.
	 */
	private List<AppPackage> loadPackagesFromJson(JSONObject json) throws JSONException
	{
		List<AppPackage> packages = new ArrayList<AppPackage>();

		JSONArray packageArray = json.getJSONArray("packages");
		for (int p = 0; p < packageArray.length(); ++p)
		{
			JSONObject singlePackage = packageArray.getJSONObject(p);

			AppPackage newPackage = new AppPackage();
			List<AppTemplate> templates = new ArrayList<AppTemplate>();

			newPackage.setPackageId(singlePackage.getInt("packageId"));
			newPackage.setTemplates(templates);
			packages.add(newPackage);

			JSONArray singleTemplateArray = singlePackage.getJSONArray("templates");
			for (int k = 0; k < singleTemplateArray.length(); ++k)
			{
				JSONObject jsonObject = singleTemplateArray.getJSONObject(k);

				AppTemplate template = new AppTemplate();
				template.readFromJson(jsonObject);

				templates.add(template);
			}
		}

		return packages;
	}

	/**
	 * Builds one notification per array element, in array order; an element that is not an object
	 * throws JSONException.
	 */
	private List<EnerfyNotification> loadNotificationsFromJson(JSONArray json) throws JSONException
	{
		List<EnerfyNotification> notifications = new ArrayList<EnerfyNotification>();

		for (int k = 0; k < json.length(); ++k)
		{
			JSONObject jsonObject = json.getJSONObject(k);

			EnerfyNotification notification = new EnerfyNotification();
			notification.readFromJson(jsonObject);

			notifications.add(notification);
		}

		return notifications;
	}

	/**
	 * Sends a form-encoded body; for example appId 7, a live build and versions "a:1" give
	 * "isLive=1&appId=7&templateVersions=a%3A1". isLive is 1 only when the app is not a test
	 * version.
	 */
	public void loadAppViews(String templateVersions, final TemplateListener listener)
	{
		int appId = mContext.getResources().getInteger(R.integer.app_id);
		boolean isLive = !mApp.isTestVersion();

		String postBody = 
				String.format("isLive=%d", isLive ? 1 : 0) 
				+ String.format("&appId=%d", appId) 
				+ "&templateVersions=" + urlEncode(templateVersions);
		
		postJsonFeed("appTemplates", false, true, "application/x-www-form-urlencoded", postBody, new JsonRequestListener()
		{
			public void onSuccess(Object json, String jsonString) throws JSONException
			{
				JSONObject jsonObject = (JSONObject)json;

				List<AppPackage> packages = loadPackagesFromJson(jsonObject);

				listener.onSuccess(packages);
			}
			public void onError(int code, String errorMessage) throws JSONException
			{
				listener.onError(code, errorMessage);
			}
		});
	}

	/**
	 * Looks up the MIME type from the path's extension; the result is null when the platform has
	 * no mapping for that extension.
	 */
	public static String getMimeType(String filePath)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
		if (extension != null)
		{
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return null;
	}

	/**
	 * Streams one file as a single multipart part named "file", using fixed-length streaming. The
	 * token always goes in the query, and type and category are query parameters too.
	 */
	public void uploadFile(final String filePath, final int uploadType, final String focus, final FileUploadListener listener)
			throws JSONException
	{
		threadPool.execute(new Runnable()
		{
			public void run()
			{
				FileInputStream fileStream = null;
				OutputStream out = null;

				try
				{
					String authToken = mApp.getAuthToken();

					String url = String.format("%s/uploadFile?authToken=%s&type=%d&category=%s", 
							mContext.getString(R.string.app_api_host), 
							urlEncode(authToken),
							uploadType,
							urlEncode(focus));

					HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					// Waits 15 seconds to connect and 120 seconds between reads of the reply.
					c.setConnectTimeout(15000);
					c.setReadTimeout(120000);
					c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					addAppHeaders(c);
					c.setInstanceFollowRedirects(false);
					
					String contentType = getMimeType(filePath);
					File file = new File(filePath);
					int intContentLength;
					int intNumberOfBuffersSent = 0;
					
					String strContentDispositionHeader = 
							LINE_START + BOUNDARY + LINE_END
							+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
							+ "Content-Type: " + contentType + LINE_END
							+ LINE_END;

					byte[] b = strContentDispositionHeader.getBytes("UTF-8");
					
					String strEndOfFile = LINE_END + LINE_START + BOUNDARY + LINE_START + LINE_END;
					byte[] bEndOfFile = strEndOfFile.getBytes("UTF-8");

					int intFileSize = (int)file.length();
					fileStream = new FileInputStream(filePath);

					// Must equal the exact byte count written. The trailer is CRLF, "--", "+++++",
					// "--", CRLF = 13 bytes, so a 150-byte header and a 10000-byte file give
					// 10163.
					intContentLength = intFileSize + (b.length + bEndOfFile.length);
					
					Log.d(TAG, "Content Length: " + intContentLength);
					
					int chunkLength = 0;
					byte[] readBytes = new byte[MAX_BUFFER_SIZE];
					
					// Fixed-length mode streams the body without buffering it all in memory; it
					// must be set before connect, and writing more or fewer bytes than this length
					// fails the request.
					c.setFixedLengthStreamingMode(intContentLength);
					c.connect();
					out = c.getOutputStream();
					
					out.write(b, 0, b.length);
					intNumberOfBuffersSent += b.length;
					
					chunkLength = fileStream.read(readBytes, 0, MAX_BUFFER_SIZE);
					while (chunkLength > 0)
					{
						out.write(readBytes, 0, chunkLength);
						intNumberOfBuffersSent += chunkLength;
						chunkLength = fileStream.read(readBytes, 0, MAX_BUFFER_SIZE);
						// Reported after each chunk is written; with a 150-byte header, a first
						// chunk of 16384 bytes and a total of 20000, this gives (150+16384)/20000
						// ≈ 0.83. The last report excludes the trailer, so it stays below 1, and
						// an empty file gives no report.
						listener.onProgress((float)intNumberOfBuffersSent / (float)intContentLength);
					}

					out.write(bEndOfFile, 0, bEndOfFile.length);
					intNumberOfBuffersSent += bEndOfFile.length;

					out.flush();
					Log.d(TAG, "Sent " + intNumberOfBuffersSent + " of " + intContentLength);
					
					int statusCode = c.getResponseCode();
					// For error statuses getInputStream throws here, so those responses are
					// reported through the IOException handler as 1000.
					InputStream is = c.getInputStream();

					if (statusCode == 200)
					{
						String jsonString = convertStreamToString(is);
						JSONObject json = new JSONObject(jsonString);
						is.close();

						JSONArray errorArray = json.optJSONArray("errors");
						if (errorArray != null && errorArray.length() > 0)
						{
							String errorMessage = errorArray.getString(0);
							listener.onError(statusCode, errorMessage);
						}
						else
						{
							listener.onSuccess();
						}
					}
					else
					{
						listener.onError(statusCode, "");
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					try
					{
						listener.onError(1000, e.getMessage());
					} 
					catch (JSONException e1) {}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					try
					{
						listener.onError(1001, "Exception detected during network request.");
					} 
					catch (JSONException e1) {}
				}
				finally
				{
					// Both streams are closed whether the upload succeeded or failed; null checks
					// cover a failure before they were opened.
					try
					{
						if (fileStream != null)
						{
							fileStream.close();
						}
						if (out != null)
						{
							out.close();
						}
					}
					catch (IOException e) {}
				}
			}
		});
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator suffix requires a strict
	 * child, so the base itself is rejected, and so is "/c/images2/x" for base "/c/images".
	 */
	static boolean isInsideDirectory(String baseDir, File file) throws IOException
	{
		String basePath = new File(baseDir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Copies through a 1 KB buffer until read returns -1 and returns the byte total; neither
	 * stream is closed here.
	 */
	static int copyStream(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int totalBytes = 0;
		for (int bytes = in.read(buffer); bytes != -1; bytes = in.read(buffer))
		{
			out.write(buffer, 0, bytes);
			totalBytes += bytes;
		}
		return totalBytes;
	}

	/**
	 * Returns the installed package's versionName, or "1.0" when the package lookup fails.
	 */
	private String getAppVersionName(Context context)
	{
		String versionName = "1.0";
		
		try
		{
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		
		return versionName;
	}
}
