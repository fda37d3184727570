/*
 * Sends each authentication-service call as a JSON POST over HTTP(S) and parses the JSON reply
 * into a typed object. Every public endpoint method passes its path, request object and reply
 * class to sendToAuthServicePostJson. That method serialises the request with JsonUtil, hands the
 * text to sendToAuthServicePost and converts the returned body back. sendToAuthServicePost opens
 * the connection through prepareConnection, which for HTTPS installs a socket factory from the
 * lazily built PinnedKeyStore. That key store trusts only certificates bundled as app assets. init
 * must run first, because it stores the Context used to read those assets and calls JsonUtil.init.
 */
package com.telletro.biometric.r2fas.uap.authservice;

import android.content.Context;
import android.content.res.AssetManager;

import com.telletro.biometric.r2fas.uap.logging.AppLog;
import com.telletro.biometric.r2fas.uap.util.CommonUtil;
import com.telletro.biometric.r2fas.uap.util.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

public final class AuthServiceClient {

	/**
	 * When true, the request URL, the destination path and the send/receive markers are written to
	 * the debug log; being public and non-final, it can be changed at run time.
	 */
	public static boolean DEV_MODE = true;
	public static final boolean CERT_PINNING_MODE = true;
	/**
	 * Application context stored by init; PinnedKeyStore reads its certificate assets through it,
	 * so it must be set before the first HTTPS request.
	 */
	public static Context mContext;
	private static final String LOG_TAG = "UserAuthAppLog";
	private static final String CONTENT_TYPE_JSON = "application/json";

	/**
	 * Every endpoint wrapper follows this pattern: a fixed path appended to the base URL, the
	 * request object, the class the JSON reply is parsed into, and HTTP 200 as the status that
	 * selects the normal response stream. A null return means the request was null, serialised to
	 * blank JSON, or failed with an exception other than a TLS handshake failure.
	 */
	public static MultipleAccountDataReceive addAccount(
			MultipleAccountDataSend dataSend, Context c)
			throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/addAccount",
				dataSend, MultipleAccountDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	/**
	 * Same request and reply types as addAccount, but posted to the separate addAccount2 path.
	 */
	public static MultipleAccountDataReceive addAccountwithOTP(
			MultipleAccountDataSend dataSend, Context c)
			throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/addAccount2",
				dataSend, MultipleAccountDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static CancelLoginDataReceive cancelLoginAuth(
			CancelLoginDataSend dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/cancelLoginAuth",
				dataSend, CancelLoginDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static ContinueLoginDataReceive continueLogin(
			ContinueLoginDataSend dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/contLogin", dataSend,
				ContinueLoginDataReceive.class, HttpURLConnection.HTTP_OK);
	}

	public static ContinueLogin2DataReceive continueLogin2(
			ContinueLogin2DataSend dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/contLogin2", dataSend,
				ContinueLogin2DataReceive.class, HttpURLConnection.HTTP_OK);
	}

	public static ContinueQuickLoginDataReceive continueQuickLogin(
			ContinueQuickLoginDataSend dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/contQuickLogin",
				dataSend, ContinueQuickLoginDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static ContinueRegistrationDataReceive continueRegistration(
			ContinueRegistrationDataSend dataSend)
			throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/contReg",
				dataSend, ContinueRegistrationDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static ContinueRegistrationDataReceive continueRegistrationSinglePolicy(
			ContinueRegistrationDataSend dataSend)
			throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/contRegSinglePolicy",
				dataSend, ContinueRegistrationDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	/**
	 * Posts only a FidoID; the reply type DeregistrationRequestResponse is shared with
	 * delaccountRequest and getOperationRequest, which take the same request type.
	 */
	public static DeregistrationRequestResponse degistrationRequest(
			FidoID dataSend) throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/deregistrationRequest",
				dataSend, DeregistrationRequestResponse.class,
				HttpURLConnection.HTTP_OK);
	}

	/**
	 * Takes a DeregistrationResponse and parses the reply into DeregistrationDataReceive, the same
	 * pairing as delaccountResponse; getOperationResponse takes the same request type but parses
	 * into OperationResponseDataReceive.
	 */
	public static DeregistrationDataReceive degistrationResponse(
			DeregistrationResponse dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/deregistrationResponse",
				dataSend, DeregistrationDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static DeregistrationDataReceive degregistration(
			FidoID dataSend) throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/deregistration",
				dataSend, DeregistrationDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static DeregistrationRequestResponse delaccountRequest(
			FidoID dataSend) throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/delaccountRequest",
				dataSend, DeregistrationRequestResponse.class,
				HttpURLConnection.HTTP_OK);
	}

	public static DeregistrationDataReceive delaccountResponse(
			DeregistrationResponse dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/delaccountResponse",
				dataSend, DeregistrationDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static MultipleListAccountDataReceive getAccounts(
			MultipleAccountDataSend dataSend, Context c)
			throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/getAccount",
				dataSend, MultipleListAccountDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static MultAccountSwitcherDataReceive getAppConfig(
			MultAccountSwitcherDataSend dataSend, Context c)
			throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/getAppConfig",
				dataSend, MultAccountSwitcherDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	/**
	 * Reuses StartRegistrationDataSend as its request type and shares OperationResponseDataReceive
	 * with getOperationResponse and getOperationbyJWT.
	 */
	public static OperationResponseDataReceive getLogin(
			StartRegistrationDataSend dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/getLogin",
				dataSend, OperationResponseDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static DeregistrationRequestResponse getOperationRequest(
			FidoID dataSend) throws AuthServiceException, IOException {

		return sendToAuthServicePostJson("/public/api/v1/getOperationRequest",
				dataSend, DeregistrationRequestResponse.class,
				HttpURLConnection.HTTP_OK);
	}
	public static OperationResponseDataReceive getOperationResponse(
			DeregistrationResponse dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/getOperationResponse",
				dataSend,  OperationResponseDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}


	public static OperationResponseDataReceive getOperationbyJWT(
			GetOperationDatasend dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/getOperation",

				dataSend, OperationResponseDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	/**
	 * The reply body is parsed directly into a Jwt object.
	 */
	public static Jwt getToken(FidoID dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/getToken",
				dataSend, Jwt.class, HttpURLConnection.HTTP_OK);
	}

	/**
	 * Must be called before any request: it stores the context needed to load the pinned
	 * certificates and calls JsonUtil.init before any conversion in sendToAuthServicePostJson.
	 */
	public static void init(Context context) {
		mContext = context;
		JsonUtil.init();
	}

	/**
	 * Builds and opens a connection for the given method and path, with output enabled when
	 * outputPath is true and the given Content-Type. Certificate and key-store errors from the
	 * pinned context are printed and rethrown to the caller.
	 */
	private static HttpURLConnection prepareConnection(String method,
			String path, boolean outputPath, String contentType)
			throws IOException, KeyManagementException,
			NoSuchAlgorithmException, CertificateException,
			KeyStoreException {
		// The service's base URL can be pointed elsewhere (e.g. a test server) by the system property.
		URL url = new URL(System.getProperty("authservice.url", "https://authservice.example/r2fas-cass") + path);
        if(DEV_MODE)
            AppLog.debug(LOG_TAG,url.toString());
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod(method);
		// Both timeouts are in milliseconds, so a stalled connect or read fails after 30 seconds
		// with an IOException.
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		con.setUseCaches(false);
		// Must be set before connect, since an open connection can no longer be switched to accept
		// output; POST callers pass true.
		con.setDoOutput(outputPath);
		con.setRequestProperty("Content-Type", contentType);
		// A base URL with a plain http scheme yields a connection that is not HTTPS, and then no
		// socket factory is installed.
		if((con instanceof HttpsURLConnection)){
			AppLog.info("TAG","https connection");
			// The first HTTPS request builds the PinnedKeyStore singleton, so asset loading and
			// trust setup happen here, on the caller's thread.
			try {
				((HttpsURLConnection)con).setSSLSocketFactory(PinnedKeyStore.getInstance().getContext().getSocketFactory());
			} catch (CertificateException e1) {
				e1.printStackTrace();
				throw e1;
			} catch (KeyStoreException e1) {
				e1.printStackTrace();
				throw e1;
			}
		}
		// Connecting here makes a TLS handshake failure surface as SSLHandshakeException, which
		// sendToAuthServicePostJson turns into a certexpired AuthServiceException.
		try{
		con.connect();
		}catch (SSLHandshakeException e){
			throw e;

		}

		return con;
	}

	public static GetAboutUsDataReceive requestAboutUs(
			GetTAndCDataSend dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/requestAboutUs",
				dataSend, GetAboutUsDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static SendOTPDataReceive sendOTP(SendOTPDataSend dataSend)
			throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/sendOtp",
				dataSend, SendOTPDataReceive.class, HttpURLConnection.HTTP_OK);

	}

	public static GetTAndCDataReceive getTndC(GetTAndCDataSend dataSend)
			throws AuthServiceException, IOException {

		return sendToAuthServicePostJson("/public/api/v1/requestTandC",
				dataSend, GetTAndCDataReceive.class, HttpURLConnection.HTTP_OK);
	}

	public static MultipleAccountDataReceive resentOtp(
			MultipleAccountDataSend dataSend, Context c)
			throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/resendOtp",
				dataSend, MultipleAccountDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static StartLoginDataReceive startLogin(StartLoginDataSend dataSend)
			throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/startLogin",
				dataSend, StartLoginDataReceive.class, HttpURLConnection.HTTP_OK);
	}

	public static StartQuickLoginDataReceive startQuickLogin(
			StartQuickLoginDataSend dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/startQuickLogin",
				dataSend, StartQuickLoginDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static StartRegistrationDataReceive startRegistration(
			StartRegistrationDataSend dataSend) throws AuthServiceException,
			IOException {

		return sendToAuthServicePostJson("/public/api/v1/startReg",
				dataSend,
                StartRegistrationDataReceive.class, HttpURLConnection.HTTP_OK);
	}

	public static StartRegistrationDataReceive startRegistrationSinglePolicy(
			StartRegistrationDataSend dataSend) throws AuthServiceException,
			IOException {
		return sendToAuthServicePostJson("/public/api/v1/startRegSinglePolicy",
				dataSend, StartRegistrationDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	public static VerifyUserDataReceive verifyUser(VerifyUserDataSend dataSend, Context c)
			throws AuthServiceException, IOException {
		return sendToAuthServicePostJson("/public/api/v1/verifyUser",
				dataSend, VerifyUserDataReceive.class,
				HttpURLConnection.HTTP_OK);
	}

	/**
	 * Posts content as UTF-8 and returns the whole response body as a string whatever the status.
	 * When the status equals responseCode the body comes from the input stream, otherwise from the
	 * error stream, so an error body is returned like a reply. The connection is disconnected in
	 * every case, including on exceptions.
	 */
	private static String sendToAuthServicePost(String path, String content,
			String contentType, int responseCode) throws IOException,
			KeyManagementException, NoSuchAlgorithmException,
			CertificateException, KeyStoreException {
		HttpURLConnection con = null;
		OutputStreamWriter outputWriter = null;
		InputStreamReader inputReader = null;

		try {
			// prepare connection
			con = prepareConnection("POST", path, true, contentType);
			// prepareConnection has already connected, so this call has no further effect.
			con.connect();

			try {
				// forwarding content
				outputWriter = new OutputStreamWriter(con.getOutputStream(),
						Charset.forName("UTF-8"));
				outputWriter.write(content);
				outputWriter.flush();
			} finally {
				// Closing the writer also closes the connection's output stream, which completes
				// the request body before the status is read.
				if (outputWriter != null) {
					outputWriter.close();
				}
			}

			// receiving content
			String returnContent;

			InputStream inputStream;
			// Reading the status waits for the server's reply; with responseCode 200, a 200 reply
			// is read from the input stream and a 400 or 500 reply from the error stream.
			int receivedCode = con.getResponseCode();
			if (receivedCode == responseCode) {
				inputStream = con.getInputStream();
			} else {
				inputStream = con.getErrorStream();
			}

			try {
				inputReader = new InputStreamReader(inputStream,
						Charset.forName("UTF-8"));
				StringBuilder returnBuilder = new StringBuilder();
				// Reads in 1024-char chunks until read returns -1; a 2500-char body takes three
				// reads of 1024, 1024 and 452 chars.
				char[] buf = new char[1024];
				int len = inputReader.read(buf);
				while (len != -1) {
					returnBuilder.append(buf, 0, len);
					len = inputReader.read(buf);
				}

				returnContent = returnBuilder.toString();
			} finally {
				if (inputReader != null) {
					inputReader.close();
				}
			}

			return returnContent;
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Serialises dataSend, posts it to path and parses the reply into dataType. It returns null
	 * without sending anything when dataSend is null or its JSON is blank. A TLS handshake failure
	 * becomes an AuthServiceException with code and message certexpired. Every other exception,
	 * including I/O and parsing errors, is caught and yields null, so callers see null rather than
	 * an IOException.
	 */
	private static <T> T sendToAuthServicePostJson(
			String path, Object dataSend, Class<T> dataType, int responseCode)
			throws AuthServiceException, IOException {
		if (dataSend == null) {
			return null;
		}
        try{
		String json = JsonUtil.convertFromObject(dataSend);
            if (CommonUtil.isBlank(json)) {
                return null;
            }
            if(DEV_MODE) {
                AppLog.debug(LOG_TAG, "[DEST] " + path);
                AppLog.debug(LOG_TAG, "send begin >>>");
                AppLog.debug(LOG_TAG, "<<< send end");
            }
		json = sendToAuthServicePost(path, json, CONTENT_TYPE_JSON,
				responseCode);
		if(DEV_MODE) {
            AppLog.debug(LOG_TAG, "receive begin >>>");
            AppLog.debug(LOG_TAG, "<<< receive end");
        }
		T result = JsonUtil.convertToObject(json, dataType);
		if (result instanceof StandardDataReceive) {
			((StandardDataReceive) result).isError();
		}
		return result;
        }catch(Exception e){
            // Only SSLHandshakeException is singled out; a handshake failure from connect in
            // prepareConnection reaches here through sendToAuthServicePost.
            if(e instanceof SSLHandshakeException){
                throw new AuthServiceException("certexpired", "certexpired");
            }
            return null;
        }
	}

	/**
	 * Holds one SSLContext whose trust managers accept only the X.509 certificates found in the
	 * asset folder CERT_DIR_PATH. It is created lazily by getInstance and then reused, so the
	 * certificate assets are read once.
	 */
	private static class PinnedKeyStore {
		private SSLContext sslContext;
		/**
		 * Asset folder read by the constructor; getInstance switches it to certs_uat before the
		 * first construction when mode is true, and a change after instance exists has no effect.
		 */
		private static String CERT_DIR_PATH = "certs_pro";
		private static boolean mode;
		private static PinnedKeyStore instance = null;

		private PinnedKeyStore() throws CertificateException, IOException,
				KeyStoreException, NoSuchAlgorithmException,
				KeyManagementException {
			// Adds each .crt or .cer asset to a fresh key store as a trusted certificate entry,
			// then initialises the TLS context with trust managers built from that store alone; no
			// client key managers are supplied.
			sslContext = SSLContext.getInstance("TLS");
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty store, so only the bundled certificates
			// end up trusted.
			keyStore.load(null, null);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			AssetManager am = mContext.getAssets();
			String[] list = am.list(CERT_DIR_PATH);
			for (int i = 0; i < list.length; i++) {
				String certFile = list[i];
				// Files with any other extension are logged and skipped.
				if(!certFile.endsWith(".crt") && !certFile.endsWith(".cer")){
					AppLog.info("TAG","cert not match");
					continue;
				}
				InputStream caInput = null;
				try {
					caInput = am.open(CERT_DIR_PATH + File.separator
							+ certFile);
					AppLog.info("TAG","getting the cert : "+certFile);
					try {
						AppLog.info("TAG","pinning the cert");
						Certificate cert = cf.generateCertificate(caInput);
						// The alias uses the index in the full listing, so skipped files leave
						// gaps (for example trustedCert_0 and trustedCert_2) while aliases stay
						// unique.
						keyStore.setCertificateEntry("trustedCert_" + i, cert);
					} finally {
						if (caInput != null) {
							caInput.close();
						}
					}
				} catch (IOException e) {
					// An asset that cannot be opened or closed is skipped; a CertificateException
					// from a malformed file is not caught here and aborts construction.
					continue;
				}
			}
			
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The default trust manager algorithm then checks server certificate chains against
			// these entries only.
			tmf.init(keyStore);
			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		/**
		 * Synchronised lazy construction: concurrent first HTTPS requests share one instance, and
		 * a failed construction leaves instance null so the next call tries again.
		 */
		public static synchronized PinnedKeyStore getInstance(
				boolean certPinningMode) throws CertificateException,
				IOException, KeyStoreException, NoSuchAlgorithmException,
				KeyManagementException, NoSuchAlgorithmException {
			if (instance == null) {
				if (mode) {
					CERT_DIR_PATH = "certs_uat";
				}
				instance = new PinnedKeyStore();
			}
			return instance;
		}
		
		/**
		 * Same lazy construction without an argument; this is the form prepareConnection calls.
		 */
		public static synchronized PinnedKeyStore getInstance()
				throws CertificateException, IOException, KeyStoreException,
				NoSuchAlgorithmException, KeyManagementException,
				NoSuchAlgorithmException {
			if (instance == null) {
				if (mode) {
					CERT_DIR_PATH = "certs_uat";
				}
				instance = new PinnedKeyStore();
			}
			return instance;
		}

		/**
		 * Its socket factory is what prepareConnection installs on each HTTPS connection.
		 */
		public SSLContext getContext() {
			return sslContext;
		}
	}
}
