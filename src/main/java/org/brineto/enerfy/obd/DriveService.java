/*
 * Wraps the app's calls to its backend: uploading a recorded drive file, fetching the last partial
 * drive or last travel id, posting travel records in bulk, listing and choosing OBD computers, and
 * saving a computer list and a firmware binary to files. The constructor builds two base URLs from
 * a string resource and keeps the context, auth token, location service and app singleton that
 * every request reads. Upload and last-partial calls use HttpURLConnection, while the other calls
 * use an Apache DefaultHttpClient that setupHttp recreates into the shared mHttpClient field just
 * before each request. Both transports stamp the same identification headers through the two
 * addAppHeaders overloads, and the connection variant also adds GPS fields. IO errors are wrapped
 * in WebServiceException, and most non-200 statuses are thrown with their status code.
 */
package org.brineto.enerfy.obd;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.brineto.enerfy.EnerfyApp;
import org.brineto.enerfy.R;

public class DriveService
{
    public static final String EmulatorToWcfAddress = "http://10.0.2.2:8080/API.GreaterThan/";
    public static final String HostLoopbackIp = "10.0.2.2:8080";
    public static final String RealServerIp192 = "192.168.1.11:80";
    public static final String RealServerIp10 = "10.253.147.83:80";
    public static final String EmulatorToAzureEmulatorAddress = "http://10.0.2.2:8080/";
    public static final String DeviceToWcfAddress = "http://192.168.1.11:80/API.GreaterThan/";
    public static final String DeviceToAzureEmulatorAddress = "http://192.168.1.11:80/";
    public static final String TAG = "DriveService";
    /**
     * Applied to both the connect and the socket timeout of each Apache client; the
     * HttpURLConnection calls set their own, shorter or longer, timeouts.
     */
    public static final int CONNECTION_TIMEOUT_MS = 30000; // 30 seconds
    /**
     * Base for the drive upload call, built in the constructor as the host resource plus
     * "/DriveService.svc/"; only uploadFile reads it.
     */
    private String DRIVE_URL = "";
    /**
     * Base for every other call: the host resource plus "/", so paths appended to it start without
     * a slash.
     */
    private String API_URL = "";
    private Context mContext;
    private String mAuthToken;
    private EnerfyApp mApp;
    private LocationManager mLocation;
    /**
     * One instance formats gps_time for every request, using the device's default locale and time
     * zone.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * Replaced by setupHttp at the start of each Apache-based call, so no connection state carries
     * over between calls.
     */
    private DefaultHttpClient mHttpClient;
    private String mLastResponse;
    /**
     * The token is stored raw; each call encodes it for where it goes: URL-encoded in a query,
     * HTML-encoded in the upload header, or unchanged in X-AuthToken.
     */
    public DriveService(Context context, String authToken)
    {
        mContext = context;

        mApp = EnerfyApp.getSingleton(context);

        String baseHost = mContext.getString(R.string.app_api_host);

        DRIVE_URL = baseHost.concat("/DriveService.svc/");
        API_URL = baseHost.concat("/");

        mLocation = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mAuthToken = authToken;
    }

    /**
     * Encodes a query value as UTF-8 form data, so "a b&c" becomes "a+b%26c". UTF-8 support is
     * required of every Java platform, so the fallback of returning the input unchanged is not
     * reached in practice.
     */
    private String urlEncode(String part)
    {
        String ret = part;
        try
        {
            ret = URLEncoder.encode(part, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    public String getLastResponse()
    {
        return mLastResponse;
    }

    /**
     * Sets standard HTTP params for cloud requests.
     */
    protected DefaultHttpClient createHttpClient()
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        final HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_MS);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        return httpClient;
    }

    /**
     * Reads the installed package's versionName for the appVersion2 header, and returns "1.0" when
     * the package manager cannot find this package.
     */
    private String getAppVersionName(Context context)
    {
        String versionName = "1.0";

        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {

        }

        return versionName;
    }

    /**
     * Sets the app identification headers for cloud requests.
     */
    protected void addAppHeaders(final HttpRequestBase request)
    {
        // Same identification headers as the HttpURLConnection overload below, minus the GPS
        // fields.
        final int appId = mContext.getResources().getInteger(R.integer.app_id);

        request.setHeader("appName", mContext.getString(R.string.app_name));
        request.setHeader("appVersion", mContext.getString(R.string.app_api_version));
        request.setHeader("appVersion2", getAppVersionName(mContext));
        request.setHeader("os", mContext.getString(R.string.app_os));
        request.setHeader("osVersion", Build.VERSION.RELEASE);
        request.setHeader("licenseKey", mContext.getString(R.string.app_license_key));
        request.setHeader("languageCode", Locale.getDefault().getLanguage());
        request.setHeader("appId", String.valueOf(appId));

        String agentLicenseKey = mContext.getString(R.string.agent_license_key);

        String malk = mApp.getMalk();
        String salk = mApp.getSalk();

        // License header rule: a non-empty stored malk is sent together with salk when salk is
        // non-empty; otherwise the agent_license_key resource is sent as malk if non-empty. salk
        // is therefore never sent without the stored malk.
        if (!malk.equals(""))
        {
            request.setHeader("malk", malk);

            if (!salk.equals(""))
                request.setHeader("salk", salk);
        }
        else
        {
            if (!agentLicenseKey.equals(""))
            {
                request.setHeader("malk", agentLicenseKey);
            }
        }
    }

    /**
     * Copy of the Apache-request overload for HttpURLConnection. It also attaches the last GPS
     * fix, so only the upload and last-partial calls carry location headers.
     */
    private void addAppHeaders(final HttpURLConnection request)
    {
        final int appId = mContext.getResources().getInteger(R.integer.app_id);

        request.setRequestProperty("appName", mContext.getString(R.string.app_name));
        request.setRequestProperty("appVersion", mContext.getString(R.string.app_api_version));
        request.setRequestProperty("appVersion2", getAppVersionName(mContext));
        request.setRequestProperty("os", mContext.getString(R.string.app_os));
        request.setRequestProperty("osVersion", Build.VERSION.RELEASE);
        request.setRequestProperty("licenseKey", mContext.getString(R.string.app_license_key));
        request.setRequestProperty("languageCode", Locale.getDefault().getLanguage());
        request.setRequestProperty("appId", String.valueOf(appId));

        String agentLicenseKey = mContext.getString(R.string.agent_license_key);

        String malk = mApp.getMalk();
        String salk = mApp.getSalk();

        if (!malk.equals(""))
        {
            request.setRequestProperty("malk", malk);

            if (!salk.equals(""))
                request.setRequestProperty("salk", salk);
        }
        else
        {
            if (!agentLicenseKey.equals(""))
            {
                request.setRequestProperty("malk", agentLicenseKey);
            }
        }

        // getLastKnownLocation throws SecurityException when location permission is missing and
        // IllegalArgumentException for an unknown provider. Both are logged and the request goes
        // on without GPS headers.
        try
        {
            Location loc = mLocation.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // With no cached GPS fix all six gps_ headers are left out rather than sent empty.
            if (loc != null)
            {
                Date lastKnownGpsTime = new Date(loc.getTime());
                request.setRequestProperty("gps_time", mDateFormat.format(lastKnownGpsTime));
                // Locale.US keeps a dot as the decimal separator whatever the device language, and
                // %f gives six decimals, e.g. a latitude of 59.3293235 is sent as "59.329324".
                request.setRequestProperty("gps_lat", String.format(Locale.US, "%f", loc.getLatitude()));
                request.setRequestProperty("gps_long", String.format(Locale.US, "%f", loc.getLongitude()));
                request.setRequestProperty("gps_speed", String.format(Locale.US, "%f", loc.getSpeed()));
                request.setRequestProperty("gps_course", String.format(Locale.US, "%f", loc.getBearing()));
                request.setRequestProperty("gps_alt", String.format(Locale.US, "%f", loc.getAltitude()));
            }
        } catch (SecurityException ex)
        {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Must run before mHttpClient.execute in each Apache-based method; it is the only place the
     * field is assigned.
     */
    private void setupHttp()
    {
        mHttpClient = createHttpClient();
    }

    /**
     * Byte-for-byte copy in 1 KB blocks; dst is created or overwritten.
     */
    public void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try
        {
            // Opening the output inside the try means the input is still closed if dst cannot be
            // created.
            out = new FileOutputStream(dst);

// Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;

            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
        } finally
        {
            in.close();
            if (out != null)
                out.close();
        }
    }

    /**
     * Shifts an epoch-millisecond value by the current zone and DST offsets, e.g. at UTC+1 with
     * summer time active it adds 3,600,000 + 3,600,000 = 7,200,000 ms. The offsets are those in
     * force now, not at the given time.
     */
    private long toLocalTime(long value)
    {
        Calendar local = Calendar.getInstance();
        int offset = local.get(Calendar.ZONE_OFFSET) + local.get(Calendar.DST_OFFSET);
        return value + offset;
    }

    /**
     * Reads the whole stream as UTF-8 text, line by line, and closes the stream. Each line gets a
     * trailing "\n", so "\r\n" endings become "\n" and any non-empty result ends with a newline.
     */
    private String convertStreamToString(InputStream is) throws IOException
    {
        // An answer without a body, such as an error status, has no stream.
        if (is == null)
            return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        } finally
        {
            try
            {
                is.close();
            } catch (IOException e)
            {
            }
        }
        return sb.toString();
    }

    /**
     * Streams the file at filePath as the raw POST body of AddDrive4 and returns the parsed JSON
     * reply. If the reply is not valid JSON an empty object is returned instead of an error.
     * callback may be null; when given it receives the percentage sent after each 4096-byte block.
     */
    public JSONObject uploadFile(final String filePath, Date fileDate, boolean finalChunk, UploadCallback callback)
            throws WebServiceException
    {
        JSONObject result = new JSONObject();
        // Unlike the X-AuthToken calls, this call sends the token HTML-encoded in an Auth-token
        // header.
        String authTokenEnc = TextUtils.htmlEncode(mAuthToken);

        File uploadFile = new File(filePath);
        long fileSize = uploadFile.length();

        StringBuilder sbUrl = new StringBuilder();
        // Builds, e.g., "...AddDrive4?driveStartTime=<local ms>&finalChunk=1" when finalChunk is
        // true; the start time is shifted by toLocalTime first.
        sbUrl.append(DRIVE_URL)
                .append("AddDrive4?")
                .append(String.format("%s=%d&", "driveStartTime", toLocalTime(fileDate.getTime())))
                .append(String.format("%s=%d", "finalChunk", finalChunk ? 1 : 0));

        try
        {

            final URL url = new URL(sbUrl.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("Auth-token", authTokenEnc);
            connection.setConnectTimeout(15000);
            // The two-minute read timeout leaves time for the server to process a whole drive file
            // after the body is sent.
            connection.setReadTimeout(120000);
            addAppHeaders(connection);

            // With redirects off, a 3xx reply reaches the non-200 branch below and is thrown with
            // its status instead of being followed.
            connection.setInstanceFollowRedirects(false);

            long totalBytesWritten = 0;

            FileInputStream inp = new FileInputStream(filePath);
            OutputStream op = null;

            try
            {
                op = connection.getOutputStream();

                byte[] chunk = new byte[4096];
                int bytes = 0;

                // An empty file ends this loop at once, so the callback is never called and
                // fileSize is never a divisor. Example: with fileSize 10,000, the first block
                // reports 4096*100/10000 = 40 and the third reports 100.
                while ((bytes = inp.read(chunk, 0, chunk.length)) != -1)
                {
                    totalBytesWritten += bytes;

                    op.write(chunk, 0, bytes);

                    if (callback != null)
                        callback.onProgress((int) (totalBytesWritten * 100 / fileSize));
                }

                op.close();
            } catch (IOException e)
            {
                // The connection is dropped before the error goes on to the outer catch, which
                // logs it and wraps it.
                connection.disconnect();
                throw e;
            } finally
            {
                inp.close();
                if (op != null)
                    op.close();
            }

            // getResponseCode is what sends the finished body and waits for the reply.
            int status = connection.getResponseCode();

            String data = "";

            if (status == 200)
            {
                data = convertStreamToString(connection.getInputStream());
            }
            else
            {
                // The error body, or "" when there is none, becomes the exception message next to
                // the status.
                data = convertStreamToString(connection.getErrorStream());
                throw new WebServiceException(data, status);
            }

            // A parse failure here is ignored and the empty object made above is returned, unlike
            // getLastPartial, which throws.
            try
            {
                result = new JSONObject(data);
            } catch (JSONException je)
            {
            }

            return result;

        } catch (IOException e)
        {
            Log.d(TAG, e.toString());
            throw new WebServiceException(e);
        }
    }

    /**
     * GETs v2/drive/lastpartial for the URL-encoded boxId and returns the JSON reply. A non-200
     * status, a reply that is not JSON, and any IO error all leave as WebServiceException.
     */
    public JSONObject getLastPartial(String boxId) throws WebServiceException
    {
        JSONObject result = new JSONObject();
        String boxIdEnc = urlEncode(boxId);

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(API_URL);
        sbUrl.append("v2/drive/lastpartial?");
        sbUrl.append(String.format("%s=%s", "boxId", boxIdEnc));

        Log.i(TAG, "getLastPartial");

        try
        {
            final URL url = new URL(sbUrl.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-AuthToken", mAuthToken);
            // Both timeouts are 15 s, far shorter than the upload's read timeout, because only a
            // small JSON reply is expected.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            addAppHeaders(connection);

            connection.setInstanceFollowRedirects(false);

            int status = connection.getResponseCode();

            String data = "";

            if (status == 200)
            {
                data = convertStreamToString(connection.getInputStream());
            }
            else
            {
                data = convertStreamToString(connection.getErrorStream());
                throw new WebServiceException(data, status);
            }

            try
            {
                result = new JSONObject(data);
            } catch (JSONException je)
            {
                throw new WebServiceException(je);
            }

            return result;

        } catch (IOException e)
        {
            Log.d(TAG, e.toString());
            throw new WebServiceException(e);
        }
    }

    /**
     * Same request and error handling as getLastPartial, but against lastpartial2 with a
     * networkNames parameter that is always sent empty ("networkNames=").
     */
    public JSONObject getLastPartial2() throws WebServiceException
    {
        JSONObject result = new JSONObject();

        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(API_URL);
        sbUrl.append("v2/drive/lastpartial2?");
        sbUrl.append(String.format("%s=%s", "networkNames", ""));

        Log.i(TAG, "getLastPartial");

        try
        {
            final URL url = new URL(sbUrl.toString());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-AuthToken", mAuthToken);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            addAppHeaders(connection);

            connection.setInstanceFollowRedirects(false);

            int status = connection.getResponseCode();

            String data = "";

            if (status == 200)
            {
                data = convertStreamToString(connection.getInputStream());
            }
            else
            {
                data = convertStreamToString(connection.getErrorStream());
                throw new WebServiceException(data, status);
            }

            try
            {
                result = new JSONObject(data);
            } catch (JSONException je)
            {
                throw new WebServiceException(je);
            }

            return result;

        } catch (IOException e)
        {
            Log.d(TAG, e.toString());
            throw new WebServiceException(e);
        }
    }

    /**
     * Receives upload progress as an integer percentage, 0 to 100 for a file whose size does not
     * change while it is sent.
     */
    public interface UploadCallback
    {
        void onProgress(int progress);

    }

    /**
     * InputStream wrapper that counts bytes read one at a time and reports progress to the
     * callback every 4096 bytes.
     */
    public class MyHttpFileStream extends InputStream
    {
        private InputStream mInputStream;
        private long mPosition;
        private long mFileSize;
        private UploadCallback mCallback;

        public MyHttpFileStream(InputStream is, long fileSize, UploadCallback callback)
        {
            mInputStream = is;
            mFileSize = fileSize;
            mPosition = 0;
            mCallback = callback;
        }

        @Override
        public int read() throws IOException
        {
            int b = mInputStream.read();

            // The count also grows on the final -1 read, so the position can end one past the file
            // size.
            mPosition += 1;

            // Report progress every 4096 bytes
            if (mPosition % 4096 == 0)
            {
                // Example: after 4096 bytes of an 8192-byte file this gives (4096/8192)*100 = 50.
                int perc = (int) (((float) mPosition / (float) mFileSize) * 100);

                mCallback.onProgress(perc);
            }

            return b;
        }
    }

    /**
     * Returns the lastTravelId the server holds for serialNo, or -1 when the server answers 404.
     * Any other non-200 status, an IO error, or a reply lacking an integer lastTravelId throws
     * WebServiceException.
     */
    public int getTravelData(String serialNo) throws WebServiceException
    {
        String serialNoEnc = urlEncode(serialNo);

        setupHttp();

        String url = API_URL.concat("v2/drive/mini?serialNo=" + serialNoEnc);
        HttpGet httpGet = new HttpGet(url);

        try
        {
            httpGet.setHeader("Accept", "application/json");

            addAppHeaders(httpGet);

            httpGet.setHeader("X-AuthToken", mAuthToken);

            HttpResponse response = mHttpClient.execute(httpGet);

            int responseStatus = response.getStatusLine().getStatusCode();

            if (responseStatus == 404)
            {
                return -1;
            }

            if (responseStatus != 200)
            {
                throw new WebServiceException("HTTP error " + new Integer(responseStatus), responseStatus);
            }

            InputStream is = response.getEntity().getContent();

            String temp = convertStreamToString(is);
            JSONObject jObject = new JSONObject(temp);

            is.close();

            // getInt throws JSONException when the key is missing, which is wrapped below.
            return jObject.getInt("lastTravelId");
        } catch (IOException e)
        {
            throw new WebServiceException(e);
        } catch (JSONException e)
        {
            throw new WebServiceException(e);
        }
    }

    // Bulk posting
    public void postTravelData(String serialNo, JSONArray jArray) throws WebServiceException
    {
        setupHttp();

        // serialNo goes in the body, so unlike getTravelData it is not URL-encoded.
        String url = API_URL.concat("v2/drive/mini");
        HttpPost httpPost = new HttpPost(url);

        try
        {
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-Type", "application/json");

            addAppHeaders(httpPost);

            httpPost.setHeader("X-AuthToken", mAuthToken);

            JSONObject jObject = new JSONObject();
            jObject.put("serialNo", serialNo);
            jObject.put("travels", jArray);

            StringEntity se = new StringEntity(jObject.toString());

            httpPost.setEntity(se);

            HttpResponse response = mHttpClient.execute(httpPost);

            int responseStatus = response.getStatusLine().getStatusCode();

            if (responseStatus != 200)
            {
                throw new WebServiceException("HTTP error " + new Integer(responseStatus), responseStatus);
            }
        } catch (IOException e)
        {
            throw new WebServiceException(e);
        } catch (JSONException e)
        {
            throw new WebServiceException(e);
        }
    }

    /**
     * Builds a DeviceItem from one computer object. Every key is required, and getString or getInt
     * throws JSONException when one is missing.
     */
    private DeviceItem parseComputer(JSONObject jObject) throws JSONException
    {
        final int computerId = jObject.getInt("computerId");
        final String descriptiveName = jObject.getString("descriptiveName");
        final DeviceItem.NetworkType networkType = DeviceItem.NetworkType.valueOf(jObject.getInt("networkType"));
        final String networkName = jObject.getString("networkName");
        final String friendlyNetworkName = jObject.getString("friendlyNetworkName");
        final String pinCode = jObject.getString("pinCode");

        // ELM is the default: only the exact string "GoPoint" changes it, so any other or unknown
        // value is treated as ELM.
        DeviceItem.ProtocolType protocolType = DeviceItem.ProtocolType.ELM;
        final String protocolTypeString = jObject.getString("protocolType");

        if (protocolTypeString.equals("ELM"))
        {
            protocolType = DeviceItem.ProtocolType.ELM;
        }
        if (protocolTypeString.equals("GoPoint"))
        {
            protocolType = DeviceItem.ProtocolType.GoPoint;
        }

        final String imageUrl = jObject.getString("imageUrl");
        final String description = jObject.getString("description");
        final boolean computerUsed = jObject.getBoolean("computerUsed");
        final int obdTimeout = jObject.getInt("obdTimeout");

        return new DeviceItem(
                computerId,
                descriptiveName,
                networkType,
                networkName,
                friendlyNetworkName,
                pinCode,
                protocolType,
                imageUrl,
                description,
                computerUsed,
                obdTimeout);
    }

    /**
     * Keeps array order; each element is turned into an item by the DeviceItem constructor that
     * takes the JSON object. An empty array gives an empty list.
     */
    private ArrayList<DeviceItem> parseComputers(JSONArray jArray) throws JSONException
    {
        ArrayList<DeviceItem> result = new ArrayList<DeviceItem>();

        for (int i = 0; i < jArray.length(); i++)
        {
            JSONObject child = jArray.getJSONObject(i);

            DeviceItem item = new DeviceItem(child);

            result.add(item);
        }

        return result;
    }

    /**
     * POSTs getOBDComputers with the token and phoneBrand in the query, then returns the parsed
     * "computers" list. The reply must contain an "errors" array: if it is non-empty, its first
     * entry is thrown with status 0. If it is missing, the resulting JSONException is wrapped.
     */
    public ArrayList<DeviceItem> getDeviceItems() throws WebServiceException
    {
        String authTokenEnc = urlEncode(mAuthToken);
        ArrayList<DeviceItem> result = new ArrayList<DeviceItem>();

        setupHttp();

        int phoneBrand = 0x02;

        // The integer becomes its decimal text, so the query ends "&phoneBrand=2".
        String url = API_URL.concat("getOBDComputers?" +
                "authToken=" + authTokenEnc +
                "&phoneBrand=" + new Integer(phoneBrand).toString());

        HttpPost httpPost = new HttpPost(url);

        try
        {
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            addAppHeaders(httpPost);

            HttpResponse response = mHttpClient.execute(httpPost);

            int responseStatus = response.getStatusLine().getStatusCode();

            if (responseStatus != 200)
            {
                throw new WebServiceException("HTTP error " + new Integer(responseStatus), responseStatus);
            }

            HttpEntity resultEntity = response.getEntity();

            // A reply without an entity returns the empty list made above instead of failing.
            if (resultEntity != null)
            {
                String temp = convertStreamToString(resultEntity.getContent());
                final JSONObject responseJson = new JSONObject(temp);

                final JSONArray errorsJArray = responseJson.getJSONArray("errors");

                if (errorsJArray.length() > 0)
                {
                    String error = errorsJArray.getString(0);
                    throw new WebServiceException(error, 0);
                }

                final JSONArray computersJArray = responseJson.getJSONArray("computers");

                result = parseComputers(computersJArray);
            }

            return result;

        } catch (IOException e)
        {
            throw new WebServiceException(e);
        } catch (JSONException e)
        {
            throw new WebServiceException(e);
        }
    }

    /**
     * Sends the same getOBDComputers request as getDeviceItems, but after the errors check writes
     * the raw reply text, not a parsed list, to outputPath as UTF-8, replacing any existing file.
     * Nothing is written when the reply has no entity or reports an error.
     */
    public void loadObdExecToFile(String outputPath) throws WebServiceException
    {
        String authTokenEnc = urlEncode(mAuthToken);
        int phoneBrand = 0x02;

        setupHttp();

        String url = API_URL.concat("getOBDComputers?" +
                "authToken=" + authTokenEnc +
                "&phoneBrand=" + new Integer(phoneBrand).toString());

        HttpPost httpPost = new HttpPost(url);

        try
        {
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            addAppHeaders(httpPost);

            HttpResponse response = mHttpClient.execute(httpPost);

            int responseStatus = response.getStatusLine().getStatusCode();

            if (responseStatus != 200)
            {
                throw new WebServiceException("HTTP error " + new Integer(responseStatus), responseStatus);
            }

            HttpEntity resultEntity = response.getEntity();

            if (resultEntity != null)
            {
                String temp = convertStreamToString(resultEntity.getContent());
                final JSONObject responseJson = new JSONObject(temp);

                final JSONArray errorsJArray = responseJson.getJSONArray("errors");

                if (errorsJArray.length() > 0)
                {
                    String error = errorsJArray.getString(0);
                    throw new WebServiceException(error, 0);
                }

                FileOutputStream fos = new FileOutputStream(outputPath);
                BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));

                try
                {
                    // The text is written as received, plus the trailing newline added by
                    // convertStreamToString.
                    w.write(temp);
                } finally
                {
                    w.close();
                    fos.close();
                }
            }
        } catch (IOException e)
        {
            throw new WebServiceException(e);
        } catch (JSONException e)
        {
            throw new WebServiceException(e);
        }
    }

    /**
     * Downloads a fixed binary from the image host resource to outputPath. The bytes go to
     * outputPath + ".tmp" first, so an interrupted download never leaves a partial file under the
     * final name.
     */
    public void loadObd2FirmwareToFile(String outputPath) throws WebServiceException
    {
        setupHttp();

        String urlImages = String.format("%s/obdsource/iOBD2_android_1.bin",
                mContext.getResources().getString(R.string.app_image_host));

        HttpGet httpGet = new HttpGet(urlImages);

        try
        {
            // These JSON headers go out with the binary request as well; the body is copied byte
            // for byte, whatever its type.
            httpGet.setHeader("Accept", "application/json");
            httpGet.setHeader("Content-type", "application/json");

            addAppHeaders(httpGet);

            HttpResponse response = mHttpClient.execute(httpGet);

            int responseStatus = response.getStatusLine().getStatusCode();

            if (responseStatus != 200)
            {
                throw new WebServiceException("HTTP error " + new Integer(responseStatus), responseStatus);
            }

            HttpEntity resultEntity = response.getEntity();

            if (resultEntity != null)
            {
                InputStream input = resultEntity.getContent();

                File tempFile = new File(outputPath + ".tmp");

                FileOutputStream fos = new FileOutputStream(tempFile);

                byte[] chunk = new byte[1024];
                int bytesRead;

                try
                {
                    while ((bytesRead = input.read(chunk)) != -1)
                    {
                        fos.write(chunk, 0, bytesRead);
                    }
                } finally
                {
                    fos.close();
                }

                // renameTo's boolean result only decides whether a debug line is logged; it does
                // not change the outcome of the call.
                if ((new File(outputPath + ".tmp")).renameTo(new File(outputPath))) {
                    Log.d(TAG, "Yes");
                }

            }
        } catch (IOException e)
        {
            throw new WebServiceException(e);
        }
    }

    /**
     * Tells the server which computer was chosen, by id in the query, alongside the URL-encoded
     * token. Success means a 200 status and, when there is a body, an empty "errors" array.
     * Otherwise the first error is thrown with status 0.
     */
    public void updateDeviceItem(int computerId) throws WebServiceException
    {
        String authTokenEnc = urlEncode(mAuthToken);

        setupHttp();

        String url = API_URL.concat("setLatestOBDComputer?" +
                "authToken=" + authTokenEnc +
                "&computerId=" + new Integer(computerId).toString());

        HttpPost httpPost = new HttpPost(url);

        try
        {
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            addAppHeaders(httpPost);

            HttpResponse response = mHttpClient.execute(httpPost);

            int responseStatus = response.getStatusLine().getStatusCode();

            if (responseStatus != 200)
            {
                throw new WebServiceException("HTTP error " + new Integer(responseStatus), responseStatus);
            }

            HttpEntity resultEntity = response.getEntity();

            if (resultEntity != null)
            {
                String temp = convertStreamToString(resultEntity.getContent());
                final JSONObject responseJson = new JSONObject(temp);

                final JSONArray errorsJArray = responseJson.getJSONArray("errors");

                if (errorsJArray.length() > 0)
                {
                    String error = errorsJArray.getString(0);
                    throw new WebServiceException(error, 0);
                }
            }
        } catch (IOException e)
        {
            throw new WebServiceException(e);
        } catch (JSONException e)
        {
            throw new WebServiceException(e);
        }
    }
}
