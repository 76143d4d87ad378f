/*
 * Client side of a mobile app's link to its REST backend, covering data sync, typed JSON calls and
 * file and image uploads. Sync calls go through sendServerRequest to sendServerGetRequest or
 * sendServerPOSTRequest. processServerResponse then applies the reply: it writes models through
 * SQLLiteRecordWriter, updates DataSynchronisationManager, and saves the "authToken" and
 * "lastRecordTimeStamp" settings that every later request reads back. Typed calls use
 * genericJsonGetRequest and genericJsonPostRequest, which map the body with Jackson instead of
 * writing models. Uploads use HttpURLConnection for chunked images and whole files, or Ion for
 * asynchronous multipart posts. The static requestTime and maxChunkSize fields are shared by all
 * instances and tie each sync request to the chunk-size adjustment made after it.
 */
package net.telvelin.forcelink.mobile.service.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.PersistentCookieStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telvelin.forcelink.mobile.ApplicationManager;
import net.telvelin.forcelink.mobile.controller.AbstractController;
import net.telvelin.forcelink.mobile.model.AbstractMobileModel;
import net.telvelin.forcelink.mobile.model.MobileImage;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.model.MobileResource;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.MobileWorkOrder;
import net.telvelin.forcelink.mobile.persistence.DataSynchronisationManager;
import net.telvelin.forcelink.mobile.persistence.JSONModelReader;
import net.telvelin.forcelink.mobile.persistence.PersistenceManager;
import net.telvelin.forcelink.mobile.persistence.PipeDelimitedTableReader;
import net.telvelin.forcelink.mobile.persistence.SQLLiteRecordWriter;
import net.telvelin.forcelink.mobile.security.MD5;
import net.telvelin.forcelink.mobile.service.MobileService;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.URLEncoder;
import net.telvelin.forcelink.service.rest.model.AdvancedAssetSearchRequest;
import net.telvelin.forcelink.service.rest.model.AdvancedWorkDocSearchRequest;
import net.telvelin.forcelink.service.rest.model.DocumentsViewResponse;
import net.telvelin.forcelink.service.rest.model.EquipmentStockEnquiryResponse;
import net.telvelin.forcelink.service.rest.model.GenericJSONResult;
import net.telvelin.forcelink.service.rest.model.ListLabelId;
import net.telvelin.forcelink.service.rest.model.ListLong;
import net.telvelin.forcelink.service.rest.model.MobileImageResponse;
import net.telvelin.forcelink.service.rest.model.MobileManagerAssignResourcesRequest;
import net.telvelin.forcelink.service.rest.model.MobileManagerResources;
import net.telvelin.forcelink.service.rest.model.MobileManagerResourcesViewResponse;
import net.telvelin.forcelink.service.rest.model.MobileManagerSetAvailableRequest;
import net.telvelin.forcelink.service.rest.model.MobileManagerSetNotAvailableRequest;
import net.telvelin.forcelink.service.rest.model.MobileManagerViewRequest;
import net.telvelin.forcelink.service.rest.model.MobileManagerViewResponse;
import net.telvelin.forcelink.service.rest.model.MobileManagerWorkDoc;
import net.telvelin.forcelink.service.rest.model.MobileResponseMessage;
import net.telvelin.forcelink.service.rest.model.MobileSwitchingInstructions;
import net.telvelin.forcelink.service.rest.model.PlannedShift;
import net.telvelin.forcelink.service.rest.model.PlannedShiftsViewResponse;
import net.telvelin.forcelink.service.rest.model.SearchResponse;
import net.telvelin.forcelink.service.rest.model.ServerTime;
import net.telvelin.forcelink.service.rest.model.StockEnquiryResponse;
import net.telvelin.forcelink.service.rest.model.TimesheetEntriesViewResponse;
import net.telvelin.forcelink.service.rest.model.TimesheetEntry;
import net.telvelin.forcelink.service.rest.model.TimesheetsViewResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements MobileService for one ApplicationManager. Its synchronized methods lock on the
 * instance, while the request timing and chunk-size fields they update are static and shared
 * across instances.
 */
public class MobileServiceImpl implements MobileService {
	private final static String TAG = "MobileServiceImpl";

	private ApplicationManager applicationManager;
	/**
	 * Read once from the application manager at construction, so this service keeps using the
	 * manager it saw then.
	 */
	private PersistenceManager persistenceManager;

	public MobileServiceImpl(ApplicationManager applicationManager) {
		this.applicationManager = applicationManager;
		this.persistenceManager = applicationManager.getPersistenceManager();
	}

	/**
	 * Routes the user to a host, then posts the login and returns the user that the response left
	 * current.
	 */
	@Override
	public MobileUser login(MobileUser mobileUser) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		String host = mobileUser.getHost();
		Log.d(TAG, "host=" + host);
		String targetHost = host;
		// Checked before any network call, so a blank subscriber fails fast with
		// UserAuthenticationException.
		if (StringUtils.isBlank(mobileUser.getSubscriber())) {
			throw new UserAuthenticationException("Subscriber cannot be blank");
		}
		// Hosts starting "za.", "za1." or "za2." are resolved by asking an arbitrator service.
		// "dev" and "main" hosts are rewritten locally, and any other host is kept unchanged.
		if (!(host.startsWith("za.") || host.startsWith("za1.") || host.startsWith("za2."))) {
			if (host.startsWith("dev")) {
				// dev hosts numbered above 10 are work order pipeline hosts
				String workOrderNodeStringPart = StringUtils.split(targetHost, '.')[0];

				// For example, "dev12.host" gives the segment "dev12" and the number 12, which is
				// above 10, so the target becomes "dev12.core.pipeline.example". "dev5" and a bare
				// "dev" (an empty remainder is not numeric) keep the host as it is.
				if (StringUtils.isNumeric(workOrderNodeStringPart.replace("dev", "")) && Integer.parseInt(workOrderNodeStringPart.replace("dev", "")) > 10) {
					Log.d(TAG, "This is a work order number, use the pipeline");
					targetHost = workOrderNodeStringPart + ".core.pipeline.example";
				}
			} else if (host.startsWith("main")) {
				targetHost = "main.core.pipeline.example";
			}
		} else {
			String arbitratorHost = "za2.arbitrator.example";
			Log.d(TAG, "arbitratorHost=" + arbitratorHost);
			// The full URL starts with "https", so genericJsonGetRequest uses it as given, and
			// String.class makes it return the raw body as the host name.
			try {
				targetHost = (String) genericJsonGetRequest("https://" + arbitratorHost + "/app/rest/subscriberdatabasemanager/getCurrentHost?subscriber=" + mobileUser.getSubscriber(), String.class);
			} catch (Exception e) {
				Log.d(TAG, "za2 failed, trying za1");
				// Reached only when the first arbitrator call throws. If this second call also
				// fails, its exception goes to the caller of login.
				arbitratorHost = "za1.arbitrator.example";
				targetHost = (String) genericJsonGetRequest("https://" + arbitratorHost + "/app/rest/subscriberdatabasemanager/getCurrentHost?subscriber=" + mobileUser.getSubscriber(), String.class);
			}

		}
		Log.d(TAG, "targetHost=" + targetHost);
		// Stored on the application manager before the login request is sent.
		this.applicationManager.setArbitratorTargetHost(targetHost);
		// The whole MobileUser is serialised as the JSON body and sent to the user's own host. The
		// reply is applied by processServerResponse, which saves any auth token it carries for the
		// Authorization header of later calls.
		sendServerRequest("login", new Param[]{new Param("user", mobileUser.getUsername()), new Param("hpass", mobileUser.getHashPassword()), new Param("subscr", mobileUser.getSubscriber())}, mobileUser, mobileUser.getHost());
		// Returns the user that MobileUser holds as current after the response was applied, not
		// the argument passed in.
		return MobileUser.getCurrentUser();
	}

	@Override
	public void logout() throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// An empty parameter list still sends lastRecordTimeStamp and maxChunkSize on the query
		// string.
		sendServerRequest("logout", new Param[]{});
	}

	/**
	 * Set at the start of every request, then read by processServerResponse to time the fetch and
	 * processing of a chunk.
	 */
	private static long requestTime;

	/**
	 * Uses the host of the current user, so a user must be current before any sync call that goes
	 * through here.
	 */
	private synchronized void sendServerRequest(String method, Param[] params) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		sendServerGetRequest(method, params, MobileUser.getCurrentUser().getHost());
	}

	/**
	 * Issues a sync GET and hands a 200 body to processServerResponse. A 204 returns with nothing
	 * applied, and any other status is mapped to an exception.
	 */
	private synchronized void sendServerGetRequest(String method, Param[] params, String host) throws CommunicationsException, UserAuthenticationException, ServerDataException {

		requestTime = System.currentTimeMillis();
		StringBuilder builder = new StringBuilder();
		HttpParams httpParameters = new BasicHttpParams();
		// Only the connect timeout is set here, at 30 seconds.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		String responseAsString = "";
		List<String> jsonResponseList = new ArrayList<String>();
		String lastRecordTimeStamp = MobileLocalSetting.getSettingValue("lastRecordTimeStamp");

		// A blank watermark is sent as "0".
		if (MobileStringUtils.isBlank(lastRecordTimeStamp)) {
			lastRecordTimeStamp = "0";
		}

		// For example, with no saved watermark and the default chunk size, the URL is base +
		// "/getWorkDoc?lastRecordTimeStamp=0&maxChunkSize=450&docType=…&id=…", with each Param
		// name and value passed through URLEncoder.
		StringBuilder urlStringBuilder = new StringBuilder(applicationManager.getMobileRESTServiceURL(host) + "/" + method + "?lastRecordTimeStamp=" + lastRecordTimeStamp + "&maxChunkSize=" + maxChunkSize);
		for (int i = 0; i < params.length; i++) {
			try {
				urlStringBuilder.append("&");
				urlStringBuilder.append(URLEncoder.encode(params[i].getName(), "UTF-8"));
				urlStringBuilder.append("=");
				urlStringBuilder.append(URLEncoder.encode(params[i].getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "url=" + urlStringBuilder);
		HttpGet getRequest = new HttpGet(urlStringBuilder.toString());
		// The header carries the stored token value exactly as saved, with no scheme prefix.
		getRequest.setHeader("Authorization", getAuthString());
		HttpResponse httpResponse;
		try {
			httpResponse = httpClient.execute(getRequest);

			// This is the string form of the response object, not its body. It is only logged and
			// kept for the error cases below.
			responseAsString = httpResponse.toString();
			Log.d(TAG, "responseAsString=" + responseAsString);
			StatusLine statusLine = httpResponse.getStatusLine();

			int statusCode = statusLine.getStatusCode();
			Log.d(TAG, "statusCode=" + statusCode);

			// Only a 200 has a body to apply. A 204 falls through every branch and the method
			// returns normally.
			if (statusCode == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();
				is = new BufferedInputStream(is);
				// Decoded as one stream, so a character whose bytes straddle two reads stays whole.
				InputStreamReader reader = new InputStreamReader(is, "UTF-8");
				// Reads in blocks of up to 40000 chars, appending each block to the body and
				// updating the progress estimate.
				char[] b = new char[40000];

				int read;
				int count = 0;
				try {
					while ((read = reader.read(b)) != -1) {
						String currentString = new String(b, 0, read);


						builder.append(currentString);

						// Counts reads whose block contains a record boundary "},{", at most once
						// per read, as a rough progress measure. For example, 9 such reads with
						// maxChunkSize 450 report 9*100/450 = 2 percent.
						if (currentString.contains("},{")) {
							count++;
						}

						// Guards the division. maxChunkSize only drops to SMALL_CHUNK_SIZE, but
						// the check also covers any value set to zero.
						if (maxChunkSize > 0) {
							int percent = (int) (count * 100 / maxChunkSize);
							DataSynchronisationManager.setSynchronising(percent);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d(TAG, "builder.toString()=" + builder.toString());
				}
				// The whole decoded body is processed in one go, once the stream is closed.
				processServerResponse(httpResponse, builder.toString(), method);
			} else if (statusCode != 204) {
				if (statusCode == 401) {
					throw new UserAuthenticationException();
				} else if (statusCode == 500) {
					throw new ServerDataException();
				} else if (statusCode == 404) {
					throw new ServerDataException("Application unavailable");
				} else {
					throw new CommunicationsException("Server returned " + statusCode);
				}
			}

		} catch (CommunicationsException e) {
			e.printStackTrace();
			throw e;
		} catch (UserAuthenticationException e) {
			e.printStackTrace();
			throw e;
		} catch (JsonMappingException jme) {
			jsonResponseList.add(responseAsString);
			Log.e(TAG, "sendServerGetRequest: ", jme);
		} catch (ServerDataException e) {
			jsonResponseList.add(responseAsString);
			Log.e(TAG, "sendServerGetRequest: ", e);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServerDataException(e);
		}


	}

	/**
	 * Lower bound for maxChunkSize after each adjustment in processServerResponse.
	 */
	private static final long SMALL_CHUNK_SIZE = 100L;
	private static final long LARGE_CHUNK_SIZE = 500L;
	/**
	 * Starts at 450. It is sent with every sync request and lowered or raised after each chunk
	 * that reports more to follow.
	 */
	private static long maxChunkSize = 450L;

	/**
	 * Serialises the given model with a default ObjectMapper as the POST body. A serialisation
	 * failure becomes ServerDataException before any network call.
	 */
	private synchronized MobileResponseMessage sendServerRequest(String method, Param[] params, AbstractMobileModel mobileUser, String host) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		String jsonContent = "";
		ObjectMapper mapper = new ObjectMapper();


		try {

			jsonContent = mapper.writeValueAsString(mobileUser);


		} catch (JsonProcessingException e) {
			throw new ServerDataException(e);
		}
		return sendServerPOSTRequest(method, params, jsonContent, host);
	}

	/**
	 * POST variant with a JSON body and the same status mapping as the GET. A 400 also logs the
	 * server's body and throws ServerDataException("Unmarshalling error"). A connect timeout or an
	 * unknown host throws CommunicationsException.
	 */
	private synchronized MobileResponseMessage sendServerPOSTRequest(String method, Param[] params, String jsonContent, String host) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// Shares requestTime with the GET path, so chunk timing in processServerResponse covers
		// POSTs too.
		requestTime = System.currentTimeMillis();
		StringBuilder builder = new StringBuilder();
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		MobileResponseMessage mobileResponseMessage = null;
		String lastRecordTimeStamp = MobileLocalSetting.getSettingValue("lastRecordTimeStamp");

		if (MobileStringUtils.isBlank(lastRecordTimeStamp)) {
			lastRecordTimeStamp = "0";
		}
		// The URL carries no query string. The watermark, chunk size and Param values are set as
		// request parameters instead.
		String url = applicationManager.getMobileRESTServiceURL(host) + "/" + method;

		HttpPost postRequest = new HttpPost(url);
		postRequest.setHeader("Authorization", getAuthString());
		HttpParams httpPostParams = new BasicHttpParams();
		httpPostParams.setParameter("lastRecordTimeStamp", lastRecordTimeStamp);
		httpPostParams.setParameter("maxChunkSize", maxChunkSize);
		for (int i = 0; i < params.length; i++) {
			httpPostParams.setParameter(params[i].getName(), params[i].getValue());
		}

		Log.d(TAG, "url=" + url);
		Log.d(TAG, "jsonContent=" + jsonContent);

		HttpResponse httpResponse;
		try {
			postRequest.setParams(httpPostParams);
			// The JSON body is sent as UTF-8 with content type application/json.
			StringEntity se = new StringEntity(jsonContent, "UTF-8");

			se.setContentType("application/json");
			postRequest.setEntity(se);
			httpResponse = httpClient.execute(postRequest);

			StatusLine statusLine = httpResponse.getStatusLine();


			int statusCode = statusLine.getStatusCode();
			Log.d(TAG, "statusCode=" + statusCode);

			if (statusCode == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();
				// readLine drops line breaks, so a multi-line body is joined into one string
				// before parsing.
				BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
				String readLine;
				while (((readLine = bufferReader.readLine()) != null)) {
					builder.append(readLine);
				}
				try {
					// May return null when processServerResponse only logged a parse error, and
					// that null is what this method returns.
					mobileResponseMessage = processServerResponse(httpResponse, builder.toString(), method);
				} catch (ServerDataException e) {
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} else {
				if (statusCode == 401) {
					throw new UserAuthenticationException();
				} else if (statusCode == 500) {
					throw new ServerDataException();
				} else if (statusCode == 404) {
					throw new ServerDataException("Application unavailable");
				} else if (statusCode == 400) {
					// The 400 body is read only so it can be logged. The caller gets a generic
					// "Unmarshalling error".
					InputStream is = httpResponse.getEntity().getContent();
					BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
					String readLine;
					while (((readLine = bufferReader.readLine()) != null)) {
						builder.append(readLine);
					}
					Log.d(TAG, "Server error:" + builder);
					throw new ServerDataException("Unmarshalling error");
				} else {
					throw new CommunicationsException("Server returned " + statusCode);
				}
			}

		} catch (CommunicationsException e) {
			Log.e(TAG, "sendServerPOSTRequest: ", e);
			throw e;
		} catch (UserAuthenticationException e) {
			e.printStackTrace();
			throw e;
		} catch (ServerDataException e) {
			e.printStackTrace();
			throw e;
		} catch (ConnectTimeoutException cte) {
			Log.e(TAG, "sendServerPOSTRequest: ", cte);
			throw new CommunicationsException(cte.getMessage());
		} catch (UnknownHostException ioe) {
			Log.e(TAG, "sendServerPOSTRequest: ", ioe);
			throw new CommunicationsException(ioe.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServerDataException(e);
		}

		return mobileResponseMessage;


	}

	@Override
	public HttpURLConnection getHttpConnection(String url) throws IOException {
		return (HttpURLConnection) getURLConnection(url);
	}

	/**
	 * openConnection only creates the connection object. Nothing is sent until a stream or the
	 * response code is requested.
	 */
	private URLConnection getURLConnection(String url) throws IOException {
		Log.d(TAG, "url=" + url);
		URL requestURL = new URL(url);
		return requestURL.openConnection();
	}

	/**
	 * Immutable name and value pair. The GET path URL-encodes both into the query string, and the
	 * POST path sets them as request parameters.
	 */
	private static class Param {
		private String name;
		private String value;

		public Param(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Parses a sync response and applies it locally in this order: server error flag, auth
	 * failure, auth token, model reset or clear, model writes, then paging state and the timestamp
	 * watermark. ServerDataException and UserAuthenticationException propagate. Parse errors are
	 * only logged, so the method can return null; any other exception, such as a failed model
	 * write, becomes ServerDataException.
	 */
	private synchronized MobileResponseMessage processServerResponse(HttpResponse httpResponse, String jsonResponse, String method) throws Exception {
		MobileResponseMessage mobileResponseMessage = null;
		SQLLiteRecordWriter recordWriter = null;
		try {
			// The MD5 of the whole body is logged next to the server's "checksum" header, or an
			// empty string when the header is missing.
			MD5 md5Digester = new MD5();
			md5Digester.Update(jsonResponse);
			byte[] localChecksum = md5Digester.Final();

			Header checksum = httpResponse.getFirstHeader("checksum");
			Log.d(TAG, "localChecksum=" + MD5.asHex(localChecksum) + ",serverChecksum=" + (checksum == null ? "" : checksum.getValue()));

			System.out.println("processing jsonResponse=" + jsonResponse);
			ObjectMapper mapper = new ObjectMapper();

			// Unknown properties and unresolvable subtypes are tolerated, so a reply with extra
			// fields still parses.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);

			mobileResponseMessage = mapper.readValue(jsonResponse, MobileResponseMessage.class);


			// syncError is set on every parsed response, so a good reply clears an earlier error.
			if (mobileResponseMessage.isServerErrorFlag()) {
				DataSynchronisationManager.syncError = true;
				throw new ServerDataException();
			} else {
				DataSynchronisationManager.syncError = false;
			}

			if (mobileResponseMessage.isAuthFailure()) {
				Log.d(TAG, "response.getAuthFailureMessage()=" + mobileResponseMessage.getAuthFailureMessage());
				Log.d(TAG, "response.getErrorCode()=" + mobileResponseMessage.getErrorCode());
				// Carries the server's message and error code so the caller can tell the reason
				// for the failure.
				throw new UserAuthenticationException(mobileResponseMessage.getAuthFailureMessage(), mobileResponseMessage.getErrorCode());
			}
			// Remaining-record count for the UI. It is zeroed below once no more chunks follow.
			applicationManager.downloadRecordsRemaining = mobileResponseMessage.getTotalRecords();

			int i = 0;
			long lastUpdate = System.currentTimeMillis();
			// Saved only when non-blank, so a reply without a token keeps the previous one.
			if (!StringUtils.isBlank(mobileResponseMessage.getAuthToken())) {
				MobileLocalSetting.saveSetting("authToken", mobileResponseMessage.getAuthToken());
			}

			// Any non-empty batch resets every model before the new records are written.
			if (!mobileResponseMessage.getMessages().isEmpty()) {
				persistenceManager.resetAllModels();
			}

			Log.d(TAG, "response.getMessages().size()=" + mobileResponseMessage.getMessages().size());
			// A server-side clear removes model files after the reset and before the writes.
			if (mobileResponseMessage.isClearClient()) {
				Log.d(TAG, "forcing cache clear from server side");
				persistenceManager.deleteAllModelFiles();
			}
			recordWriter = new SQLLiteRecordWriter();

			for (AbstractMobileModel model : mobileResponseMessage.getMessages()) {
				try {
					if (model != null) {
						// A model joins the cache only when the writer reports it was written.
						if (recordWriter.writeln(model)) {
							model.addToCache();
						}
					} else {
						Log.w(TAG, "model is NULL!");
					}
				} catch (Exception e) {
					Log.d(TAG, "processServerResponse: ", e);
					// Rethrowing leaves the loop, so setTransactionSuccessful is reached only when
					// every model was handled without an exception. The outer catch then logs it
					// and throws ServerDataException, and the writer is still closed in finally.
					throw e;
				}
				// Progress is pushed at most every 500 ms. For example, at i = 150 of 300 messages
				// it reports 150*100/300 = 50 percent.
				if (System.currentTimeMillis() - lastUpdate > 500) {
					int percent = i * 100 / mobileResponseMessage.getMessages().size();
					DataSynchronisationManager.setSynchronising(percent);
					lastUpdate = System.currentTimeMillis();
				}
				i++;
			}
			// Marked successful only after the loop completes, so a thrown write leaves the
			// transaction unmarked.
			recordWriter.setTransactionSuccessful();

			DataSynchronisationManager.setStatus(DataSynchronisationManager.STATUS_ONLINE);
			DataSynchronisationManager.setMoreData(mobileResponseMessage.getMoreCount() > 0);
			if (mobileResponseMessage.getMoreCount() > 0) {

				Log.d(TAG, mobileResponseMessage.getMoreCount() + " more chunks to follow");
				// calculate time taken to fetch & process chunk
				// take off standard 10s
				long timeTaken = (System.currentTimeMillis() - requestTime) - 10000;
				maxChunkSize -= (timeTaken / 10);

				if (maxChunkSize < SMALL_CHUNK_SIZE) {
					maxChunkSize = SMALL_CHUNK_SIZE;
				}


				Log.d(TAG, "maxChunkSize=" + maxChunkSize);

				DataSynchronisationManager.setMoreCount(mobileResponseMessage.getMoreCount());


			} else {
				applicationManager.downloadRecordsRemaining = 0;
				// Only the last chunk stores the server checksum. The remaining-record count is
				// cleared in the line above.
				DataSynchronisationManager.setServerChecksum(mobileResponseMessage.getChecksum());
			}
			Log.d(TAG, "last time stamp:" + mobileResponseMessage.getLastRecordTimestamp());
			// The watermark advances only for a positive timestamp, so a reply without one keeps
			// the previous watermark.
			if (mobileResponseMessage.getLastRecordTimestamp() > 0) {
				MobileLocalSetting.saveSetting("lastRecordTimeStamp", "" + mobileResponseMessage.getLastRecordTimestamp());
			}

		} catch (ServerDataException e) {
			// Rethrown as a new ServerDataException without the original as its cause.
			Log.e(TAG, "processServerResponse: ", e);
			throw new ServerDataException();
		} catch (UserAuthenticationException e) {
			throw e;
		} catch (JsonMappingException e) {
			// Parse failures are logged with the body and not rethrown. The method then returns
			// null, because readValue never assigned a result.
			Log.e(TAG, "processServerResponse: ", e);
			Log.e(TAG, "processServerResponse: " + jsonResponse, e);
			Log.e(TAG, "processServerResponse: ", e);
		} catch (JsonParseException e) {
			Log.e(TAG, "processServerResponse: ", e);
			Log.e(TAG, "processServerResponse: " + jsonResponse, e);
			Log.e(TAG, "processServerResponse: ", e);
		} catch (Exception e) {
			Log.e(TAG, "processServerResponse: ", e);
			throw new ServerDataException(e);
		} finally {
			// The writer is closed on every path, and a failure during close is only logged.
			if (recordWriter != null) {
				try {
					recordWriter.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return mobileResponseMessage;
	}

	/**
	 * Appends '#' after every element and URL-encodes the result. For example, {"hi"} becomes
	 * "hi#" before encoding, and the GET path encodes the parameter value again.
	 */
	private String combineStringArray(String[] stringArray) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < stringArray.length; i++) {
			builder.append(stringArray[i]);
			builder.append('#');
		}
		try {
			builder = new StringBuilder(URLEncoder.encode(builder.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	@Override
	public boolean pleaseCallMe(String note) {
		try {
			sendServerRequest("pleaseCallMe", new Param[]{new Param("message", combineStringArray(new String[]{note}))});
		} catch (CommunicationsException | UserAuthenticationException e) {
			return false;
		} catch (ServerDataException e) {
			Log.e(TAG, "pleaseCallMe: ", e);
		}

		return true;
	}

	@Override
	public boolean pleaseCallMeReWorkDoc(String note, int docType, long id) {
		try {
			sendServerRequest("pleaseCallMeReWorkDoc", new Param[]{new Param("docType", "" + docType), new Param("docId", "" + id), new Param("message", combineStringArray(new String[]{note}))});
		} catch (CommunicationsException | UserAuthenticationException e) {
			return false;
		} catch (ServerDataException e) {
			Log.e(TAG, "pleaseCallMeReWorkDoc: pleaseCallMe", e);
		}

		return true;
	}

	@Override
	public void getAllModelRecords() throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// Downloads changes after the stored watermark. Repeated calls page through the data, and
		// processServerResponse records whether more chunks remain.
		sendServerRequest("getAllModelRecords", new Param[]{});
	}

	@Override
	public void getMore() throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// Requests the same endpoint as getAllModelRecords.
		getAllModelRecords();
	}

	@Override
	public void loadMore() throws CommunicationsException, UserAuthenticationException, ServerDataException {
		sendServerRequest("loadMore", new Param[]{});
	}

	@Override
	public void deleteImage(long imageId) throws ServerDataException, UserAuthenticationException, CommunicationsException {
		sendServerRequest("deleteImage", new Param[]{new Param("imageId", "" + imageId)});
	}

	@Override
	public Bitmap downloadImageHTTP(long imageId, boolean thumbNailQuality) {
		InputStream is = null;
		Bitmap b = null;

		File cachedImage = applicationManager.getTemporaryPhotoFile(imageId);
		if (cachedImage != null) {
			// BitmapFactory returns null when the file cannot be decoded.
			return BitmapFactory.decodeFile(cachedImage.getAbsolutePath());
		}

		try {

			HttpURLConnection httpConnection = null;

			String urlString = applicationManager.getImageUrl(imageId, thumbNailQuality);

			httpConnection = getHttpConnection(urlString);
			httpConnection.setRequestMethod("GET");
			httpConnection.setRequestProperty("Authorization", getAuthString());

			is = httpConnection.getInputStream();

			// Any failure, and any body that does not decode as an image, leaves b null.
			b = BitmapFactory.decodeStream(is);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {

			if (is != null)
				try {
					is.close();
				} catch (Exception e1) {
				}
		}

		return b;
	}

	@Override
	public synchronized boolean uploadImageHTTP(MobileImage imageData, File imageFile, long bytesAlreadyUploaded, long threadTimestamp) throws ImageServletException, ServerDataException, UserAuthenticationException, CommunicationsException {

		InputStream is = null;
		OutputStream os = null;
		InputStream fis = null;

		HttpURLConnection httpConnection = null;
		String serverChecksum = null;

		// An empty file returns false before any network call.
		if (imageFile.length() == 0) {
			Log.d(TAG, "image length is zero, skipping");
			return false;
		}

		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		// Stays 401 unless a response code is read, so an unread code is treated as an auth
		// failure.
		int HttpResultCode = 401;
		int bytesRead = 0;
		long bytesWrote = 0;
		try {
			String urlString = null;

			//check what the server has

			if (bytesAlreadyUploaded == 0) {
				urlString = this.applicationManager.getMobileImageServletUrl() + "?id=" + imageData.getDateStamp() + "&subscriberId=" + MobileUser.getCurrentUser().getSubscriber() + "&checksum=true";


				httpConnection = getHttpConnection(urlString);
				httpConnection.setRequestMethod("GET");
				httpConnection.setRequestProperty("Authorization", getAuthString());

				is = httpConnection.getInputStream();

				byte[] bytes = new byte[100];
				// One read of at most 100 bytes, trimmed and parsed as MobileImageResponse.
				is.read(bytes);

				String jsonResponse = new String(bytes).trim();
				Log.d(TAG, "jsonResponse=" + jsonResponse);

				MobileImageResponse mir = mapper.readValue(jsonResponse, MobileImageResponse.class);
				serverChecksum = mir.getChecksum();
				// The length the server reports becomes the resume offset for this upload.
				bytesAlreadyUploaded = mir.getLength();

				try {
					is.close();
				} catch (Exception e1) {
				}
			}
			int read;

			Log.d(TAG, "imageFile.length()=" + imageFile.length());
			fis = new FileInputStream(imageFile);

			byte[] b = new byte[8192]; //8K
			MD5 md5Digester = new MD5();
			// Hashes the whole file in 8K reads to compare with the server's checksum.
			while ((read = fis.read(b)) > 0) {
				md5Digester.Update(b, 0, read);
			}

			String checkSum = MD5.asHex(md5Digester.Final());
			Log.d(TAG, "imageChecksum=" + checkSum + ",serverChecksum=" + serverChecksum + ",bytesAlreadyUploaded=" + bytesAlreadyUploaded);
			// On recursive calls serverChecksum is null, so this match is only possible on the
			// first call.
			if (StringUtils.equals(checkSum, serverChecksum)) {
				Log.d(TAG, "file fully uploaded, exiting");
				DataSynchronisationManager.setStatus(DataSynchronisationManager.STATUS_ONLINE);
				if (is != null) {
					try {
						is.close();
					} catch (Exception eo) {
					}
				}
				return true; //file fully uploaded, exit
			}
			//kill it, something has changed
			fis.close();
			fis = new FileInputStream(imageFile);

			// Reopened and moved to the resume offset so the next chunk starts where the server's
			// copy ends.
			if (bytesAlreadyUploaded > 0) {
				fis.skip(bytesAlreadyUploaded);
			}

			// 8192 * 8 = 65536 bytes per chunk.
			int chunkSize = b.length * 8;//64K
			byte[] fileBytes = new byte[chunkSize];
			md5Digester = new MD5();
			// A single read, so bytesRead can be less than the chunk size, and it is -1 when the
			// offset is at the end of the file.
			bytesRead = fis.read(fileBytes);
			md5Digester.Update(fileBytes, 0, bytesRead);

			checkSum = MD5.asHex(md5Digester.Final());
			Log.d(TAG, "checksum=" + checkSum + ",bytesRead=" + bytesRead);

			httpConnection = getHttpConnection(this.applicationManager.getMobileImageServletUrl());
			httpConnection.setRequestMethod("POST");
			httpConnection.setDoOutput(true);

			httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			httpConnection.setRequestProperty("Content-Language", "en-US");
			httpConnection.setRequestProperty("Accept", "application/octet-stream");
			httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
			// Content-Length is the size of this chunk, not of the whole image.
			httpConnection.setRequestProperty("Content-Length", "" + bytesRead);
			httpConnection.setRequestProperty("chunkSize", "" + chunkSize);
			httpConnection.setRequestProperty("totalImageSize", "" + imageFile.length());

			httpConnection.setRequestProperty("Connection", "close");
			// The image metadata travels as JSON in a request header, since the body holds only
			// raw bytes.
			httpConnection.setRequestProperty("imageDataJson", mapper.writeValueAsString(imageData));
			httpConnection.setRequestProperty("Authorization", getAuthString());
			httpConnection.setRequestProperty("checksum", checkSum);
			httpConnection.setRequestProperty("subscriberId", MobileUser.getCurrentUser().getSubscriber());
			httpConnection.setRequestProperty("user", MobileUser.getCurrentUser().getUsername());

			Log.d(TAG, "uploadImageHTTP ========================================================");
			Log.d(TAG, "uploadImageHTTP [Image Bytes]: " + imageFile.length());
			Log.d(TAG, "uploadImageHTTP [Bytes Uploaded]: " + bytesAlreadyUploaded);
			Log.d(TAG, "uploadImageHTTP [Bytes Read]: " + bytesRead);
			bytesWrote = bytesRead + bytesAlreadyUploaded;
			Log.d(TAG, "uploadImageHTTP [Next Bytes Size]: " + bytesWrote);
			Log.d(TAG, "uploadImageHTTP [Chunk checksum]: " + checkSum);
			Log.d(TAG, "uploadImageHTTP [Image Checksum]: " + imageData.getChecksum());
			os = httpConnection.getOutputStream();
			if (bytesRead > 0) {
				os.write(fileBytes, 0, bytesRead);
			}
			Log.d(TAG, "before flush and close");
			try {
				fis.close();//close packet stream
			} catch (Exception eo) {
			}
			Log.d(TAG, "after file close");
			os.flush();
			os.close();
			Log.d(TAG, "after flush and close");

			// A failed connection throws here; an error code (401, 500, 406...) is mapped below.
			httpConnection.getResponseCode();

			HttpResultCode = 401;
			try {
				// If reading the code throws, HttpResultCode keeps its default of 401 and the
				// method ends with UserAuthenticationException.
				HttpResultCode = httpConnection.getResponseCode();
			} catch (Exception e) {
			}
			Log.d(TAG, "image upload responseCode=" + HttpResultCode);
			boolean done = false;
			// Only a 200 whose body is exactly "done" ends the chain with true. Any other 200 body
			// moves on to the next chunk.
			if (HttpResultCode == 200) {
				// get data
				is = httpConnection.getInputStream();
				byte[] bytes = new byte[100];
				StringBuilder builder = new StringBuilder();
				int readCount;
				while ((readCount = is.read(bytes)) != -1) {
					Log.d(TAG, "readCount=" + readCount);
					builder.append(new String(bytes, 0, readCount));
				}
				String responseString = builder.toString();
				Log.d(TAG, "image upload response body=" + responseString);
				done = "done".equals(responseString);
			}
			if (done) {
				if (is != null) {
					try {
						is.close();
					} catch (Exception eo) {
					}
				}
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "uploadImageHTTP: ", e);
			try {
				os.close();
			} catch (Exception eo) {
			}

			try {
				fis.close();//close packet stream
			} catch (Exception eo) {
			}

			if (is != null) {
				try {
					is.close();
				} catch (Exception eo) {
				}
			}

			if (httpConnection != null) {
				try {
					httpConnection.disconnect();
				} catch (Exception eo) {
				}
			}
			throw new CommunicationsException();
		}

		if (is != null) {
			try {
				is.close();
			} catch (Exception eo) {
			}
		}

		try {
			os.close();//close packet stream finally
		} catch (Exception eo) {
		}

		try {
			fis.close();
		} catch (Exception eo) {
		}

		if (httpConnection != null) {
			try {
				httpConnection.disconnect();
			} catch (Exception eo) {
			}
		}

		// 401 becomes UserAuthenticationException, 500 becomes ServerDataException, 406 returns
		// false, and any other non-200 code becomes ImageServletException.
		if (HttpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			Log.d(TAG, "uploadImageHTTP responseCode=HTTP_UNAUTHORIZED");
			throw new UserAuthenticationException();
		} else if (HttpResultCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			Log.d(TAG, "uploadImageHTTP responseCode=HTTP_INTERNAL_ERROR");
			throw new ServerDataException();
		} else if (HttpResultCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
			return false;
		} else if (HttpResultCode != HttpURLConnection.HTTP_OK) {
			Log.d(TAG, "uploadImage HTTP Response: " + HttpResultCode);
			throw new ImageServletException("uploadImageHTTP Error " + HttpResultCode);
		}
		// Advances the offset by this chunk. The guard skips the -1 end-of-file result.
		if (bytesRead >= 0) {
			bytesAlreadyUploaded += bytesRead;
		}
		// give up for now once the time limit is reached, otherwise send the next chunk
		if (System.currentTimeMillis() - threadTimestamp >= 10000) {
			return false;
		}
		Log.d(TAG, "more chunks to follow");
		// For example, a 150000-byte file goes out as 65536, 65536 and 18928 bytes over three
		// calls, unless 10 s have passed first.
		return uploadImageHTTP(imageData, imageFile, bytesAlreadyUploaded, threadTimestamp);
	}

	/**
	 * Inner class, so it is created through an instance of the service. Both upload methods throw
	 * it for non-200 codes they do not map elsewhere.
	 */
	public class ImageServletException extends Exception {
		private static final long serialVersionUID = 4775452672420261516L;

		public ImageServletException(String string) {
			super(string);
		}


	}

	@Override
	public void searchCustomers(String searchString) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		sendServerRequest("searchCustomers", new Param[]{new Param("searchString", searchString)});

	}

	@Override
	public SearchResponse searchAssets(String modelClassName, boolean highlight, boolean equipment) throws CommunicationsException, UserAuthenticationException, ServerDataException, UnsupportedEncodingException {
		return (SearchResponse) genericJsonGetRequest("newSearchAssets?searchString=" + URLEncoder.encode(modelClassName, "UTF-8") + "&includeLinkedWorkOrders=" + highlight + "&exactMatch=" + equipment, SearchResponse.class);
	}

	@Override
	public SearchResponse searchWorkDocs(int modelClassType, String modelClassName) throws CommunicationsException, UserAuthenticationException, ServerDataException, UnsupportedEncodingException {
		// The search string is URL-encoded and the document type is sent as docType.
		return (SearchResponse) genericJsonGetRequest("newSearchWorkDocs?docType=" + modelClassType + "&searchString=" + URLEncoder.encode(modelClassName, "UTF-8"), SearchResponse.class);
	}

	@Override
	public synchronized void uploadAllModels() throws CommunicationsException, UserAuthenticationException, ServerDataException {

		long s1 = System.currentTimeMillis();
		JSONModelReader jsonReader = null;
		// Flushed before reading, so the reader sees the outbound table as flushOutTable leaves
		// it.
		persistenceManager.flushOutTable();
		StringBuilder jsonBuilder = new StringBuilder("{\"entities\":[");

		int i = 0;

		try {
			boolean allFound = true;


			// Reads only rows whose uploadFlag is 0.
			jsonReader = new JSONModelReader("forcelink_data_out", "uploadFlag=0");

			String recordString;
			while ((recordString = jsonReader.readLine()) != null) {
				Log.d(TAG, "uploading " + recordString);
				if (i > 0) {
					jsonBuilder.append(",");
				}
				jsonBuilder.append(recordString);
				// The record is appended before the check, so a batch holds at most 201 records:
				// indexes 0 to 199 append and continue, and at i = 200 the 201st is appended and
				// the loop stops.
				if (i >= 200) { //upload limit
					Log.d(TAG, "Upload file chunk size limit reached");
					allFound = false;//just to tell that file wasn't finished
					DataSynchronisationManager.setMoreUploads(true);
					break;
				}
				i++;
			}

			jsonBuilder.append("]}");
			// The batch is wrapped as {"entities":[...]} and posted to the current user's host.
			MobileResponseMessage response = sendServerPOSTRequest("uploadAllModels", new Param[]{}, jsonBuilder.toString(), MobileUser.getCurrentUser().getHost());
			// A null response flushes nothing. Those rows are then sent again on the next upload.
			if (response != null && !response.isServerErrorFlag()) {
				jsonReader.flush(response.getRowIdsSaved());
			}
			// Update counts are cleared only when the whole table fitted in one batch.
			if (allFound) {
				DataSynchronisationManager.clearUpdateCount();
				// Changes written while this upload ran are still waiting: they count for the next refresh.
				persistenceManager.initializeUpdateCount();
			}
			DataSynchronisationManager.setStatus(DataSynchronisationManager.STATUS_ONLINE);
		} catch (UserAuthenticationException e) {

			Log.d(TAG, "error on json=" + jsonBuilder);
			throw new UserAuthenticationException(e.getMessage());
		} catch (ServerDataException e) {
			Log.d(TAG, "error on json=" + jsonBuilder);
			DataSynchronisationManager.setStatus(DataSynchronisationManager.STATUS_SERVERERROR);
			Log.d(TAG, "ServerDataException");
			throw new ServerDataException();
		} catch (Exception e) {
			Log.d(TAG, "error on json=" + jsonBuilder);
			DataSynchronisationManager.setStatus(DataSynchronisationManager.STATUS_OFFLINE);
			e.printStackTrace();
			throw new CommunicationsException();
		} finally {
			try {
				// Also runs when the reader was never created. The resulting exception is
				// swallowed.
				jsonReader.close();
			} catch (Exception e1) {
			}
		}
		Log.d(TAG, "uploaded outbound data in " + (System.currentTimeMillis() - s1) + "ms");
	}

	@Override
	public void getInspectionGroupTree(long inspectionGroupId) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// Like the other sendServerRequest calls here, the tree arrives as models through
		// processServerResponse rather than as a return value.
		sendServerRequest("getInspectionGroupTree", new Param[]{new Param("groupId", "" + inspectionGroupId)});
	}

	@Override
	public void searchMaterialStock(long materialId) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		sendServerRequest("searchMaterialStock", new Param[]{new Param("materialId", String.valueOf(materialId))});

	}

	@Override
	public void getStoreAssetByCode(String code) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		sendServerRequest("getStoreAssetByCode", new Param[]{new Param("code", code)});

	}

	@Override
	public void getDescendantAssets(long assetId, int depth) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// The depth is sent under the name "limit".
		sendServerRequest("getDescendantAssets", new Param[]{new Param("assetId", "" + assetId), new Param("limit", "" + depth)});

	}

	@Override
	public void searchStoreAssetByCode(String code) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		sendServerRequest("searchStoreAssetByCode", new Param[]{new Param("code", code)});

	}

	@Override
	public SearchResponse advancedSearchAssets(String searchString, String searchBy, Long assetTypeId, List<Long> specialLocationIds, List<Long> customerIds, double radius, String selectedRadios, double longitude,
	                                           double latitude) throws CommunicationsException, UserAuthenticationException, ServerDataException, JsonProcessingException {
		// Arguments go to the request constructor in its own order, with longitude and latitude
		// before radius and selectedRadios.
		return (SearchResponse) genericJsonPostRequest("newAdvancedSearchAssets", new AdvancedAssetSearchRequest(searchString, searchBy, assetTypeId, specialLocationIds, customerIds, longitude, latitude, radius, selectedRadios), SearchResponse.class);

	}

	@Override
	public void getAssetByCodeAndType(String code, long childAssetTypeId) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		sendServerRequest("getAssetByCodeAndType", new Param[]{new Param("code", code), new Param("assetTypeId", "" + childAssetTypeId)});

	}

	@Override
	public void getAssetByCode(String code) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		sendServerRequest("getAssetByCode", new Param[]{new Param("code", code)});

	}

	@Override
	public void getAsset(long assetId) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		sendServerRequest("getAsset", new Param[]{new Param("id", "" + assetId)});

	}

	@Override
	public SearchResponse advancedWorkDocSearch(int docType, String docCode, List<Long> transmissionAssetIds, double radius, boolean highlightWorkOrders, double longitude,
	                                            double latitude) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		try {
			return (SearchResponse) genericJsonPostRequest("newAdvancedWorkDocSearch",
					new AdvancedWorkDocSearchRequest(docType, docCode, transmissionAssetIds, longitude, latitude, radius, highlightWorkOrders), SearchResponse.class);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public void advancedCustomerSearch(String searchString, long[] customerTypeIds, double radius, double latitude, double longitude) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		String customerIds = MobileStringUtils.longArrayToString(customerTypeIds);
		// Coordinates are sent as centreLat and centreLong, and the type ids as one string built
		// by MobileStringUtils.
		sendServerRequest("advancedCustomerSearch", new Param[]{new Param("searchString", searchString), new Param("typeIds", customerIds), new Param("centreLat", "" + latitude), new Param("centreLong",
				"" + longitude), new Param("radius", "" + radius)});

	}

	@Override
	public void getMaterialsForTypeId(long materialTypeId) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		sendServerRequest("getMaterialsForTypeId", new Param[]{new Param("materialTypeId", "" + materialTypeId)});

	}

	@Override
	public void findMaterialsByCode(String searchString, boolean exactMatch) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// exactMatch is sent under the name includeEquipment.
		sendServerRequest("findMaterialsByCode", new Param[]{new Param("searchString", searchString), new Param("includeEquipment", "" + exactMatch)});

	}

	@Override
	public void findMaterialsByDescription(String searchString, boolean exactMatch) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// Same parameter naming as findMaterialsByCode.
		sendServerRequest("findMaterialsByDescription", new Param[]{new Param("searchString", searchString), new Param("includeEquipment", "" + exactMatch)});

	}

	@Override
	public boolean uploadFileHTTP(String modelClassName, String recordSID, String fullPhysicalName) throws ImageServletException, ServerDataException, UserAuthenticationException, CommunicationsException {
		// Keeps the part after the last '/', so "/storage/docs/a.pdf" becomes "a.pdf". A name
		// without '/' is used as it is.
		String fileName = fullPhysicalName.indexOf('/') > -1 ? fullPhysicalName.substring(fullPhysicalName.lastIndexOf('/') + 1) : fullPhysicalName;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		OutputStream os = null;
		InputStream fis = null;
		int HttpResultCode = 401;

		try {
			File imageFile = new File(fullPhysicalName);
			fis = new FileInputStream(imageFile);

			String urlString = null;
			String CheckSum;

			int bytesRead = 0;
			int totalBytes = 0;
			byte[] b = new byte[1024];
			MD5 md5Digester = new MD5();

			// First pass: hashes the file and counts its bytes for the checksum and Content-Length
			// headers.
			while ((bytesRead = fis.read(b)) > 0) {
				md5Digester.Update(b, 0, bytesRead);
				totalBytes += bytesRead;
			}

			CheckSum = MD5.asHex(md5Digester.Final());
			fis.close();

			//BEGIN FILE UPLOAD USING HttpURLConnection
			fis = new FileInputStream(imageFile);

			// recordSID and fileName are URL-encoded, and modelClassName is appended as given.
			urlString = this.applicationManager.getMobileFileUploadServletUrl() + "?modelClass=" + modelClassName + "&id=" + URLEncoder.encode(recordSID, "UTF-8") + "&fileName=" + URLEncoder.encode(fileName, "UTF-8");
			httpConnection = getHttpConnection(urlString);

			httpConnection.setRequestMethod("POST");
			httpConnection.setDoOutput(true);

			httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			httpConnection.setRequestProperty("Content-Language", "en-US");
			httpConnection.setRequestProperty("Accept", "application/octet-stream");
			httpConnection.setRequestProperty("Content-Type", "application/octet-stream");

			httpConnection.setRequestProperty("Content-Length", "" + totalBytes);

			httpConnection.setRequestProperty("Connection", "close");
			httpConnection.setRequestProperty("subscriberId", MobileUser.getCurrentUser().getSubscriber());
			httpConnection.setRequestProperty("user", MobileUser.getCurrentUser().getUsername());
			httpConnection.setRequestProperty("Authorization", getAuthString());
			httpConnection.setRequestProperty("checksum", CheckSum);

			// Get connection output stream
			os = httpConnection.getOutputStream();


			byte[] postBuffer = new byte[1024];

			// Second pass: copies the file to the request body in 1K blocks.
			while ((bytesRead = fis.read(postBuffer)) > 0) {
				os.write(postBuffer, 0, bytesRead);
			}
			Log.d(TAG, "before flush and close");
			try {
				fis.close();//close packet stream
			} catch (Exception eo) {
			}
			Log.d(TAG, "after file close");
			os.flush();
			os.close();
			Log.d(TAG, "after flush and close");

			try {
				// If reading the code throws, it stays 401 and ends as
				// UserAuthenticationException.
				HttpResultCode = httpConnection.getResponseCode();
			} catch (Exception exec) {
			}

			Log.d(TAG, "responseCode=" + HttpResultCode);
			if (HttpResultCode == HttpURLConnection.HTTP_OK) {
				// Get response
				is = httpConnection.getInputStream();
				// Drains the response body, which is not used.
				while (is.read() != -1) {
				}
			}

		} catch (Exception e) {
			// Closes whatever is open and reports every failure as CommunicationsException.
			Log.e(TAG, "uploadFileHTTP: ", e);
			try {
				os.close();
			} catch (Exception EO) {
			}

			try {
				fis.close();//close packet stream
			} catch (Exception EO) {
			}

			try {
				is.close();
			} catch (Exception EO) {
			}

			try {
				httpConnection.disconnect();
			} catch (Exception eee) {
			}

			throw new CommunicationsException();
		}

		// Each close is attempted on its own. Exceptions from streams that were never opened are
		// swallowed.
		try {
			os.close();
		} catch (Exception EO) {
		}

		try {
			fis.close();//close packet stream
		} catch (Exception EO) {
		}

		try {
			is.close();
		} catch (Exception EO) {
		}

		try {
			httpConnection.disconnect();
		} catch (Exception eee) {
		}

		// Unlike uploadImageHTTP, there is no 406 case here, so a 406 ends as
		// ImageServletException.
		if (HttpResultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
			Log.d(TAG, "uploadFileHTTP responseCode=HTTP_UNAUTHORIZED");
			throw new UserAuthenticationException();
		} else if (HttpResultCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			Log.d(TAG, "uploadFileHTTP responseCode=HTTP_INTERNAL_ERROR");
			throw new ServerDataException();
		} else if (HttpResultCode != HttpURLConnection.HTTP_OK) {
			throw new ImageServletException("uploadFileHTTP Error " + HttpResultCode);
		}
		Log.d(TAG, "done with upload");

		return true;

	}

	@Override
	public void uploadDocument(AbstractController activity, String className, String modelId, Uri fileUri, FutureCallback<JsonObject> futureCallback) {
		String url = applicationManager.getRestServicePath() + "documentsmanager/uploadDocument";
		Log.d(TAG, "url=" + url);
		String contentType = getMimeType(activity, fileUri);
		Log.d(TAG, "contentType=" + contentType);
		String path = fileUri.getPath();
		// Keeps the text after the first ':'. For example, "/document/primary:Download/a.pdf"
		// becomes "Download/a.pdf", which is then opened as a File.
		if (path.indexOf(':') > -1) {
			path = path.substring(path.indexOf(':') + 1);
		}
		Log.d(TAG, "path=" + path);
		File file = new File(path);
		Log.d(TAG, "file=" + file);
		// The timeout of 60 * 60 * 1000 ms allows one hour for the upload.
		Ion.with(activity)
				.load("POST", url)
				.setTimeout(60 * 60 * 1000)
				.setLogging("MobileServiceImpl", Log.DEBUG)
				.setHeader("Authorization", getAuthString())
				.setMultipartFile("uploadfile", contentType, file)
				.setMultipartParameter("className", className)
				.setMultipartParameter("recordId", modelId)
				.asJsonObject()
				.setCallback(futureCallback);

	}

	@Override
	public void addFacialToResource(AbstractController activity, long recordId, File file, FutureCallback<JsonObject> futureCallback) {
		String url = applicationManager.getRestServicePath() + "resourcemanager/addFacialImageToResource";
		Log.d(TAG, "url=" + url);
		Uri fileUri = FileProvider.getUriForFile(activity,
				"net.telvelin.forcelink.mobile.provider", file);
		Log.d("MobileServiceImpl", "fileUri=" + fileUri);
		String contentType = getMimeType(activity, fileUri);
		Log.d(TAG, "contentType=" + contentType);
		// The trimmed path is only logged. The upload uses the file argument directly.
		String path = fileUri.getPath();
		if (path.indexOf(':') > -1) {
			path = path.substring(path.indexOf(':') + 1);
		}
		Log.d(TAG, "path=" + path);
		Ion.with(activity)
				.load("POST", url)

				.setTimeout(300 * 1000)
				.setLogging("MobileServiceImpl", Log.DEBUG)
				.setHeader("Authorization", getAuthString())
				.setMultipartFile("uploadfile", contentType, file)
				.setMultipartParameter("resourceId", "" + recordId)
				.asJsonObject()
				.setCallback(futureCallback);
	}

	@Override
	public void getResourceFromImage(AbstractController activity, File file, FutureCallback<JsonObject> futureCallback) {
		String url = applicationManager.getRestServicePath() + "resourcemanager/obtainResourceIdFromImage";
		Log.d(TAG, "url=" + url);
		Uri fileUri = FileProvider.getUriForFile(activity,
				"net.telvelin.forcelink.mobile.provider", file);
		String contentType = getMimeType(activity, fileUri);
		Log.d(TAG, "contentType=" + contentType);
		Log.d(TAG, "imageFile=" + file);
		Ion.with(activity)
				.load("POST", url)

				.setTimeout(300 * 1000)
				.setLogging("MobileServiceImpl", Log.DEBUG)
				.setHeader("Authorization", getAuthString())
				.setMultipartFile("uploadfile", contentType, file)
				.asJsonObject()
				.setCallback(futureCallback);
	}



	/**
	 * content: URIs ask the ContentResolver. Other URIs map their lower-cased extension, so
	 * "photo.JPG" is looked up as "jpg". The result can be null when neither source knows the
	 * type.
	 */
	public String getMimeType(Context context, Uri uri) {
		String mimeType;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			ContentResolver cr = context.getContentResolver();
			mimeType = cr.getType(uri);
		} else {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
					.toString());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					fileExtension.toLowerCase());
		}
		return mimeType;
	}

	@Override
	public void getAllStoreAssets() throws CommunicationsException, UserAuthenticationException, ServerDataException {
		sendServerRequest("getAllStoreAssets", new Param[]{});
	}

	/**
	 * Downloads the file named by the last segment of absoluteUrl from webServletPath into the
	 * cache directory; for example, ".../img/logo.png" gives "logo.png". An existing file is kept
	 * unless overwriteIfExists is set. Failures are only logged, and take away the file they
	 * left, so a later call downloads it again.
	 */
	@Override
	public void cacheWebFileLocally(String absoluteUrl, String webServletPath, String cacheDirectoryKey, boolean overwriteIfExists) {
		OutputStream outStream = null;
		BufferedInputStream in = null;
		File outFile = null;
		try {
			// Everything after the last '/' of absoluteUrl names both the servlet resource and the
			// local file.
			String fileName = absoluteUrl.substring(absoluteUrl.lastIndexOf('/') + 1);
			String url = webServletPath + fileName + "?subscriberId=" + MobileUser.getCurrentUser().getSubscriber();
			Log.d(TAG, "cacheWebFileLocally,url=" + url);
			DefaultHttpClient session;
			String localCacheFile = persistenceManager.getDataDirectory(cacheDirectoryKey) + fileName;
			Log.d(TAG, "saving " + url + " to file " + localCacheFile);

			outFile = new File(localCacheFile);
			if (outFile.exists() && !overwriteIfExists) {
				Log.d(TAG, "File already cached, skipping");
				return;
			}
			// Created before the request, so the error paths below always have a file to delete.
			outFile.createNewFile();

			// Uses the app's persisted cookies rather than the Authorization header used by the
			// other requests.
			PersistentCookieStore myCookieStore = new PersistentCookieStore(applicationManager.getContext());

			session = new DefaultHttpClient();

			session.setCookieStore(myCookieStore);
			HttpGet get = new HttpGet(url);


			HttpResponse response = session.execute(get);
			HttpEntity ht = response.getEntity();
			if (ht != null && response.getStatusLine().getStatusCode() == 200) {
				in = new BufferedInputStream(ht.getContent());
				int b;
				outStream = new FileOutputStream(outFile);
				// Copies byte by byte through the buffered stream until the end of the body.
				while ((b = in.read()) != -1) {
					outStream.write(b);
				}
			} else {
				// A missing body or any status other than 200 removes the empty file created
				// above.
				outFile.delete();
			}

		} catch (Exception e) {
			Log.e(TAG, "cacheWebFileLocally: ", e);
			if (outFile != null) {
				outFile.delete();
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException eex) {
				Log.e(TAG, "cacheWebFileLocally: ", eex);
			}
		}

	}

	@Override
	public Object genericJsonGetRequest(String servicePathAndParams, Class<?> responseType) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		requestTime = System.currentTimeMillis();
		StringBuilder builder = new StringBuilder();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(applicationManager.getContext());
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		DefaultHttpClient session = new DefaultHttpClient(httpParameters);
		session.setCookieStore(myCookieStore);
		try {
			String url;
			// Anything starting with "http" is used as the full URL. Login relies on this to reach
			// the arbitrator.
			if (!servicePathAndParams.startsWith("http")) {
				url = applicationManager.getMobileRESTServiceURL(MobileUser.getCurrentUser().getHost()) + "/" + servicePathAndParams;
			} else {
				url = servicePathAndParams;
			}
			Log.d(TAG, "url=" + url);
			HttpGet getRequest = new HttpGet(url);
			getRequest.setHeader("Authorization", getAuthString());
			HttpResponse httpResponse = session.execute(getRequest);
			StatusLine statusLine = httpResponse.getStatusLine();

			int statusCode = statusLine.getStatusCode();
			Log.d(TAG, "statusCode=" + statusCode);

			if (statusCode == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();
				BufferedReader bufferReader = new BufferedReader(new
						InputStreamReader(is));
				String readLine;

				while (((readLine = bufferReader.readLine()) != null)) {
					builder.append(readLine);
				}
				Log.d(TAG, "builder.toString()=" + builder.toString());
				// String.class returns the raw body with its lines joined and no separators, and
				// skips Jackson.
				if (String.class.equals(responseType)) {
					return builder.toString();
				} else {
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

					// Unknown properties are ignored, so the response class needs only the fields
					// it uses.
					return mapper.readValue(builder.toString(), responseType);
				}
			} else {
				if (statusCode == 401) {
					throw new UserAuthenticationException();
				} else if (statusCode == 500) {
					throw new ServerDataException();
				} else if (statusCode == 404) {
					throw new ServerDataException("Application unavailable");
				} else {
					throw new CommunicationsException("Server returned " + statusCode);
				}
			}

		} catch (CommunicationsException e) {
			e.printStackTrace();
			throw e;
		} catch (UserAuthenticationException e) {
			e.printStackTrace();
			throw e;
		} catch (ServerDataException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServerDataException(e);
		}


	}

	/**
	 * Posts with no response type, so the result is the Boolean true for a 200 or 204 reply.
	 */
	private Boolean genericJsonPostRequest(String servicePath, Object requestData) throws JsonProcessingException, CommunicationsException, UserAuthenticationException, ServerDataException {
		return (Boolean) genericJsonPostRequest(servicePath, requestData, null);
	}

	/**
	 * Serialises requestData as JSON, posts it, and maps a 200 body to responseDataType. A 204, or
	 * a 200 with no type given, returns the Boolean true.
	 */
	private Object genericJsonPostRequest(String servicePath, Object requestData, Class<?> responseDataType) throws JsonProcessingException, CommunicationsException, UserAuthenticationException, ServerDataException {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

		requestTime = System.currentTimeMillis();
		StringBuilder builder = new StringBuilder();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(applicationManager.getContext());
		DefaultHttpClient session = new DefaultHttpClient(httpParameters);
		session.setCookieStore(myCookieStore);

		String jsonContent = "";
		ObjectMapper mapper = new ObjectMapper();


		// Serialised before the try, so a JsonProcessingException reaches the caller as declared
		// rather than being wrapped.
		jsonContent = mapper.writeValueAsString(requestData);

		String url;
		url = applicationManager.getMobileRESTServiceURL(MobileUser.getCurrentUser().getHost()) + "/" + servicePath;
		Log.d(TAG, "url=" + url);

		HttpPost postRequest = new HttpPost(url);
		postRequest.setHeader("Authorization", getAuthString());
		Log.d(TAG, "url=" + url);
		Log.d(TAG, "jsonContent=" + jsonContent);

		HttpResponse httpResponse;
		BufferedReader bufferReader = null;
		try {
			postRequest.setParams(httpParameters);
			StringEntity se = new StringEntity(jsonContent, "UTF-8");

			se.setContentType("application/json");
			postRequest.setEntity(se);
			httpResponse = session.execute(postRequest);

			StatusLine statusLine = httpResponse.getStatusLine();

			int statusCode = statusLine.getStatusCode();
			Log.d(TAG, "statusCode=" + statusCode);

			// A 204 returns true whatever responseDataType was asked for.
			if (statusCode == 204) {
				return true;
			}

			if (statusCode == 200) {
				// Without a type the body is not read at all.
				if (responseDataType == null) {
					return true;
				}
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();
				bufferReader = new BufferedReader(new
						InputStreamReader(is));
				String readLine;

				while (((readLine = bufferReader.readLine()) != null)) {
					builder.append(readLine);
				}
				Log.d(TAG, "builder.toString()=" + builder.toString());
				ObjectMapper jacksonMapper = new ObjectMapper();

				jacksonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

				return jacksonMapper.readValue(builder.toString(), responseDataType);
			} else {
				if (statusCode == 401) {
					throw new UserAuthenticationException();
				} else if (statusCode == 500) {
					throw new ServerDataException();
				} else if (statusCode == 404) {
					throw new ServerDataException("Application unavailable");
				} else {
					throw new CommunicationsException("Server returned " + statusCode);
				}
			}
		} catch (ServerDataException e) {
			e.printStackTrace();
			throw e;
		} catch (CommunicationsException e) {
			e.printStackTrace();
			throw e;
		} catch (UserAuthenticationException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServerDataException(e);
		} finally {
			// The reader is closed on every path that opened it.
			if (bufferReader != null) {
				try {
					bufferReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public MobileManagerResources getManagerResources() throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// Returns the JSON reply mapped straight to MobileManagerResources, with nothing written
		// locally.
		return (MobileManagerResources) genericJsonGetRequest("getManagerResources", MobileManagerResources.class);
	}

	@Override
	public MobileManagerViewResponse requestManagerWorkView(MobileManagerViewRequest request) throws CommunicationsException, UserAuthenticationException, ServerDataException, JsonProcessingException {
		return (MobileManagerViewResponse) genericJsonPostRequest("requestManagerWorkView", request, MobileManagerViewResponse.class);
	}

	@Override
	public MobileManagerWorkDoc assignResourcesToWorkDoc(int workDocType, long workDocId, List<Long> resourceIds) throws CommunicationsException, UserAuthenticationException, ServerDataException, JsonProcessingException {
		// Posts the document type, id and resource ids as a single request object.
		return (MobileManagerWorkDoc) genericJsonPostRequest("assignResourcesToWorkDoc", new MobileManagerAssignResourcesRequest(workDocType, workDocId, resourceIds), MobileManagerWorkDoc.class);
	}

	@Override
	public EquipmentStockEnquiryResponse getEquipmentStock(long assetTypeId, long storeId) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		return (EquipmentStockEnquiryResponse) genericJsonGetRequest("getEquipmentStock?assetTypeId=" + assetTypeId + "&storeId=" + storeId, EquipmentStockEnquiryResponse.class);
	}

	@Override
	public StockEnquiryResponse getStoreStock(long storeId, long materialId) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		return (StockEnquiryResponse) genericJsonGetRequest("getStoreStock?storeId=" + storeId + "&materialId=" + materialId, StockEnquiryResponse.class);
	}

	@Override
	public MobileManagerWorkDoc managerAddNote(int workDocType, long workDocId, long noteTypeId, String noteText) throws CommunicationsException, UserAuthenticationException, ServerDataException, UnsupportedEncodingException {
		Log.d(TAG, "managerAddNote");
		// Only noteText is URL-encoded. The numeric values are appended as they are.
		return (MobileManagerWorkDoc) genericJsonGetRequest("managerAddNote?docTypeId=" + workDocType + "&workDocId=" + workDocId + "&noteTypeId=" + noteTypeId + "&noteText=" + URLEncoder.encode(noteText, "UTF-8"), MobileManagerWorkDoc.class);
	}

	@Override
	public MobileManagerResourcesViewResponse requestManagerResourcesView(MobileManagerViewRequest request) throws JsonProcessingException, CommunicationsException, UserAuthenticationException, ServerDataException {
		return (MobileManagerResourcesViewResponse) genericJsonPostRequest("requestManagerResourcesView", request, MobileManagerResourcesViewResponse.class);
	}

	@Override
	public GenericJSONResult managerSetAvailable(long[] resourceIds, long dateFrom, long dateTo, long value1) throws JsonProcessingException, CommunicationsException, UserAuthenticationException, ServerDataException {
		// The resource ids, date range and value1 go through unchanged inside the request object.
		return (GenericJSONResult) genericJsonPostRequest("managerSetAvailable", new MobileManagerSetAvailableRequest(resourceIds, dateFrom, dateTo, value1), GenericJSONResult.class);
	}

	@Override
	public GenericJSONResult managerSetNotAvailable(List<Long> resourceIds, long date) throws JsonProcessingException, CommunicationsException, UserAuthenticationException, ServerDataException {
		return (GenericJSONResult) genericJsonPostRequest("managerSetNotAvailable", new MobileManagerSetNotAvailableRequest(resourceIds, date), GenericJSONResult.class);
	}

	@Override
	public boolean uploadModel(AbstractMobileModel model) {
		try {
			genericJsonPostRequest("uploadModel", model);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public ServerTime getServerTimeString() throws UserAuthenticationException, CommunicationsException, ServerDataException {
		// Returns the server's reply mapped to ServerTime.
		return (ServerTime) genericJsonGetRequest("getServerTimeString", ServerTime.class);
	}

	@Override
	public void getWorkDoc(int modelClassType, Long modelClassId) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// Results arrive through processServerResponse, and the caller reads them from local
		// models.
		sendServerRequest("getWorkDoc", new Param[]{new Param("docType", "" + modelClassType), new Param("id", "" + modelClassId)});
	}

	@Override
	public Long setOutageCertainty(long workOrderId, MobileWorkOrder.OutageCertainty certainty) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// Sends the id of the certainty value and returns the Long the server replies with.
		return (Long) genericJsonGetRequest("setOutageCertainty?workOrderId=" + workOrderId + "&certaintyId=" + certainty.getId(), Long.class);
	}

	@Override
	public MobileManagerViewResponse managerWorkOrderSearch(String searchBy, String scannedValue) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// Both values are appended to the query string as given.
		return (MobileManagerViewResponse) genericJsonGetRequest("managerWorkOrderSearch?searchBy=" + searchBy + "&code=" + scannedValue, MobileManagerViewResponse.class);
	}

	@Override
	public MobileSwitchingInstructions getSwitchingInstructions(long outageReportId) throws CommunicationsException, UserAuthenticationException, ServerDataException {
		return (MobileSwitchingInstructions) genericJsonGetRequest("getSwitchingInstructions?workOrderId=" + outageReportId, MobileSwitchingInstructions.class);
	}

	/**
	 * Returns the token that processServerResponse saved from the last response that carried one.
	 */
	private String getAuthString() {
		return MobileLocalSetting.getSettingValue("authToken");
	}

	@Override
	public void uploadResourceFile(String url, String sourceFilePath) {
		MobileUser mu = MobileUser.getCurrentUser();

		Date now = new Date();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd-HHmmss");
		// The uploaded name is the source path plus "-", a yyyyMMdd-HHmmss stamp and ".txt".
		String fileName = String.format("%s-%s.txt", sourceFilePath, sdfDate.format(now));
		// The subscriber, resource id and generated name go on the query string. The name is
		// inserted without encoding.
		url = applicationManager.getMobileFileUploadServletUrl(url).concat(String.format("?subscriberId=%s&modelClass=Resource&id=%s&fileName=%s", mu.getSubscriber(), mu.getResourceId(), fileName));
		Log.d(TAG, "url=" + url);
		PipeDelimitedTableReader pipeDelimitedTableReader = new PipeDelimitedTableReader(sourceFilePath);

		HttpURLConnection httpConnection = null;
		OutputStream os = null;

		try {
			httpConnection = (HttpURLConnection) new URL(url).openConnection();

			httpConnection.setRequestMethod("POST");
			httpConnection.setDoOutput(true);

			httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			httpConnection.setRequestProperty("Content-Language", "en-US");
			httpConnection.setRequestProperty("Accept", "application/octet-stream");
			httpConnection.setRequestProperty("Content-Type", "application/octet-stream");


			httpConnection.setRequestProperty("Connection", "close");
			httpConnection.setRequestProperty("Authorization", getAuthString());

			// Get connection output stream
			os = httpConnection.getOutputStream();

			String line;
			// Each line is written with a trailing "\n" using the platform default charset.
			while ((line = pipeDelimitedTableReader.readLine()) != null) {
				os.write(line.concat("\n").getBytes());
			}
			try {
				pipeDelimitedTableReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			os.flush();
			os.close();
			Log.d(TAG, "after flush and close");
			// Get response
			int responseCode = 401;
			try {
				// The code is read only for logging. If reading it fails, the logged value is 401.
				responseCode = httpConnection.getResponseCode();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// HttpURLConnection throws here for an error status. That exception is caught below
			// and only logged.
			InputStream is = httpConnection.getInputStream();

			while (is.read() != -1) {
				Log.d(TAG, "uploadResourceFile: " + is.toString());
			}


			Log.d(TAG, "responseCode=" + responseCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			httpConnection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public GenericJSONResult confirmSelectedSwitchingInstructions(long[] selectedWorkOrderIds) throws UserAuthenticationException, ServerDataException, CommunicationsException, JsonProcessingException {
		// The selected ids are sent wrapped in a ListLong.
		return (GenericJSONResult) genericJsonPostRequest("confirmSelectedSwitchingInstructions", new ListLong(selectedWorkOrderIds), GenericJSONResult.class);
	}

	@Override
	public DocumentsViewResponse getDocuments(String modelClass, long id) throws UserAuthenticationException, ServerDataException, CommunicationsException, JsonProcessingException {
		// modelClass and id go on the query string as they are.
		return (DocumentsViewResponse) genericJsonGetRequest("getDocuments?modelClass=" + modelClass + "&id=" + id, DocumentsViewResponse.class);
	}

	@Override
	public PlannedShiftsViewResponse getPlannedShifts() throws UserAuthenticationException, ServerDataException, CommunicationsException, JsonProcessingException {
		return (PlannedShiftsViewResponse) genericJsonGetRequest("getPlannedShifts", PlannedShiftsViewResponse.class);
	}

	@Override
	public TimesheetsViewResponse getTimesheets() throws UserAuthenticationException, ServerDataException, CommunicationsException, JsonProcessingException {
		// Logs the reply through toString before it is cast and returned.
		Object obj = genericJsonGetRequest("getTimesheets", TimesheetsViewResponse.class);
		Log.d("TIMESHEET DATA",obj.toString());
		return (TimesheetsViewResponse) obj;
	}

	@Override
	public TimesheetEntriesViewResponse getTimesheetEntries(long timesheetId) throws UserAuthenticationException, ServerDataException, CommunicationsException, JsonProcessingException {
		return (TimesheetEntriesViewResponse) genericJsonGetRequest("getTimesheetEntries?timesheetId=" + timesheetId, TimesheetEntriesViewResponse.class);
	}

	@Override
	public Boolean createTimesheetEntry(TimesheetEntry model) throws UserAuthenticationException, ServerDataException, CommunicationsException, JsonProcessingException {
		// Returns false for communication, auth or server failures. A JSON serialisation failure
		// still reaches the caller.
		try {
			genericJsonPostRequest("createTimesheetEntry", model, null);
		} catch (CommunicationsException ce) {
			return false;
		} catch (UserAuthenticationException ue) {
			return false;
		} catch (ServerDataException se) {
			Log.e(TAG, "Server exception", se);
			return false;
		}
		return true;
	}

	@Override
	public Boolean updateTimesheetEntry(TimesheetEntry model) throws UserAuthenticationException, ServerDataException, CommunicationsException, JsonProcessingException {
		try {
			// Same outcome rules as createTimesheetEntry.
			genericJsonPostRequest("updateTimesheetEntry", model, null);
		} catch (CommunicationsException ce) {
			return false;
		} catch (UserAuthenticationException ue) {
			return false;
		} catch (ServerDataException se) {
			Log.e(TAG, "Server exception", se);
			return false;
		}
		return true;
	}

	@Override
	public PlannedShiftsViewResponse getPlannedLeave() throws UserAuthenticationException, ServerDataException, CommunicationsException, JsonProcessingException {
		return (PlannedShiftsViewResponse) genericJsonGetRequest("getPlannedLeave", PlannedShiftsViewResponse.class);
	}

	@Override
	public Double getLeaveBalance(long shiftTypeId) throws UserAuthenticationException, ServerDataException, CommunicationsException, JsonProcessingException {
		// Jackson maps the body as a single number.
		return (Double) genericJsonGetRequest("getLeaveBalance?shiftTypeId=" + shiftTypeId, Double.class);
	}


	@Override
	public GenericJSONResult submitLeaveRequest(PlannedShift leave) throws UserAuthenticationException, ServerDataException, CommunicationsException, JsonProcessingException {
		// Returns the server's GenericJSONResult for the submitted leave.
		return (GenericJSONResult) genericJsonPostRequest("submitLeaveRequest",  leave, GenericJSONResult.class);
	}

	@Override
	public MobileResource getResource(Long id) throws  CommunicationsException, UserAuthenticationException, ServerDataException {
		// The id is appended as it is, so a null id is sent as the text "null".
		return (MobileResource) genericJsonGetRequest("getResource?id=" + id, MobileResource.class);

	}

	@Override
	public ListLabelId getResourceLabelIds(List<Long> resourceIds) throws UserAuthenticationException, ServerDataException, CommunicationsException, JsonProcessingException {
		// The resource ids go wrapped in a ListLong, and the reply is mapped to ListLabelId.
		return (ListLabelId) genericJsonPostRequest("getResourceLabelIds", new ListLong(resourceIds), ListLabelId.class);
	}

	@Override
	public void setProfilePicture(AbstractController activity, long resourceId, File file, FutureCallback<JsonObject> futureCallback) {
		String url = applicationManager.getRestServicePath() + "resourcemanager/setProfilePicture";
		Log.d(TAG, "url=" + url);
		Uri fileUri = FileProvider.getUriForFile(activity,
				"net.telvelin.forcelink.mobile.provider", file);
		Log.d("MobileServiceImpl", "fileUri=" + fileUri);
		String contentType = getMimeType(activity, fileUri);
		Log.d(TAG, "contentType=" + contentType);
		String path = fileUri.getPath();
		if (path.indexOf(':') > -1) {
			path = path.substring(path.indexOf(':') + 1);
		}
		Log.d(TAG, "path=" + path);
		Ion.with(activity)
				.load("POST", url)

				.setTimeout(300 * 1000)
				.setLogging("MobileServiceImpl", Log.DEBUG)
				.setHeader("Authorization", getAuthString())
				.setMultipartFile("uploadfile", contentType, file)
				.setMultipartParameter("resourceId", "" + resourceId)
				.asJsonObject()
				.setCallback(futureCallback);

	}

	@Override
	public MobileManagerViewResponse managerCreateWorkOrderForWorkRequestPreview(long workRequestId) throws CommunicationsException, UserAuthenticationException, ServerDataException, JsonProcessingException {
		// Returns a preview of the work order the server would create, with nothing written
		// locally.
		return (MobileManagerViewResponse) genericJsonGetRequest("managerCreateWorkOrderForWorkRequestPreview?workRequestId=" + workRequestId, MobileManagerViewResponse.class);
	}

	@Override
	public void managerGroupWorkRequestToWorkOrder(long workRequestId, long workOrderId) throws CommunicationsException, UserAuthenticationException, ServerDataException, JsonProcessingException {
		// A sync call: any records the server returns are applied by processServerResponse.
		sendServerRequest("managerGroupWorkRequestToWorkOrder", new Param[]{new Param("workRequestId", "" + workRequestId), new Param("workOrderId", "" + workOrderId)});
	}

	@Override
	public Long managerCreateWorkOrderForWorkRequest(long workRequestId) throws CommunicationsException, UserAuthenticationException, ServerDataException, JsonProcessingException {
		// Returns the id the server replies with as a Long.
		return (Long) genericJsonGetRequest("managerCreateWorkOrderForWorkRequest?workRequestId=" + workRequestId, Long.class);
	}

	@Override
	public MobileManagerWorkDoc getManagerWorkDoc(int docTypeId, long workDocId) throws UserAuthenticationException, ServerDataException, CommunicationsException {
		return (MobileManagerWorkDoc) genericJsonGetRequest("getManagerWorkDoc?docTypeId=" + docTypeId + "&workDocId=" + workDocId, MobileManagerWorkDoc.class);
	}

	@Override
	public void updateAvailableVehicles() throws CommunicationsException, UserAuthenticationException, ServerDataException {
		// Returns nothing. Any vehicle records arrive through processServerResponse.
		sendServerRequest("updateAvailableVehicles", new Param[]{});
	}
}
