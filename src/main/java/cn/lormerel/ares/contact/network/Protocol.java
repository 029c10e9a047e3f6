/*
 * Singleton client for the contacts service. Most calls start from the parameter map from
 * getParams_d_p, add their own form fields, and post through postResponse, which returns a
 * JSONObject. fetchEISAsync instead sends its request through OkHttpUtils, reads the whole body,
 * inflates it with ZlibTools and parses the UTF-8 text as JSON.
 */
package cn.lormerel.ares.contact.network;

import android.util.Log;

import cn.lormerel.ares.contact.utils.ZlibTools;
import cn.lormerel.ares.framework.http.BaseProtocol;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class Protocol extends BaseProtocol{
	/**
	 * The endpoint URLs below are concatenated once when the class loads, so assigning BASE_URL
	 * later does not change them.
	 */
	public static String BASE_URL = cn.lormerel.ares.framework.http.ServerHost.of("https://api.contacts-service.example");

	private static String FETCH_EIS_ASYNC_URL = BASE_URL + "/user/eis_async";
	private static String GET_USER_URL = BASE_URL + "/user/get_user";
	private static String NEW_GET_USER_URL = BASE_URL + "/user/new_get_user";
	private static String CONTACTS_URL = BASE_URL + "/user/contacts";
	private static String CHECK_35_URL = BASE_URL + "/mail/check";
	private static String SEND_INVITATION_EMAIL = BASE_URL + "/chat/invite";
	private static String PERSONAL_CONTACT_ASYNC = BASE_URL + "/user/personal_contact_async";
	private static String CHECK_ASYNC = BASE_URL + "/app/check_async";


	private static Protocol instance;

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized Protocol getInstance() {
		if (instance == null) {
			instance = new Protocol();
		}
		return instance;
	}

	private Protocol() {
	}

	public JSONObject getUser(String email){
		HashMap<String, String> params = getParams_d_p();
		params.put("email", email);

		JSONObject result = postResponse(GET_USER_URL,params);
		return result;
	}

	public JSONObject getUserNew(String aEmail ,String contactEmail){
		HashMap<String, String> params = getParams_d_p();
		params.put("e", aEmail);
		params.put("user", contactEmail);

		JSONObject result = postResponse(NEW_GET_USER_URL,params);
		return result;
	}


	public JSONObject contacts(String email, List<String> contactsEmails){

		// The email list is serialized to JSON text and sent as the single "data" form field.
		String dataParam = JsonCreater.createSyncContactsParam(contactsEmails).toString();
		HashMap<String, String> params = getParams_d_p();
		params.put("data", dataParam);
		JSONObject result = postResponse(CONTACTS_URL,params);
		return result;
	}

	/**
	 * Network errors from execute propagate to the caller, while failures in reading, inflating or
	 * parsing are caught and return null.
	 */
	public JSONObject fetchEISAsync (String email, boolean oaNoEIS_User) throws Exception {

		JSONObject json = null;

		long bTime = System.currentTimeMillis();
		HashMap<String, String> params = getParams_d_p();
		params.put("e", email);
		// "office" is sent only when the flag is true and is left out entirely otherwise.
		if(oaNoEIS_User){
			params.put("office","1");
		}
		Response response = OkHttpUtils
				.post()
				.url(FETCH_EIS_ASYNC_URL)
				.params(params)
				.build()
				.execute();


		InputStream inputStream = response.body().byteStream();

		ByteArrayOutputStream outStream = null;
		try {
			outStream= new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int length;
			while((length = inputStream.read(buffer)) != -1){
				outStream.write(buffer, 0, length);
			}
			outStream.flush();

			// the response body is zlib-compressed JSON
			byte[] bytes = outStream.toByteArray();
			byte[] decompress = ZlibTools.decompress(bytes);

			String  s = new String(decompress,"UTF-8");
			json = new JSONObject(s);
		}  catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed in finally, including after a read, inflate or parse
			// failure.
			IOUtils.closeQuietly(outStream);
			IOUtils.closeQuietly(inputStream);
		}

		// The logged duration covers the request together with reading, inflating and parsing.
		long interval = System.currentTimeMillis() - bTime;
		Log.d("xxx","eis http request duration = "+interval);

		return json;
	}


	public JSONObject personalContactAsync(String email) {
		HashMap<String, String> params = getParams_d_p();
		params.put("e", email);
		JSONObject result = postResponse(PERSONAL_CONTACT_ASYNC,params);
		return result;
	}

	public JSONObject check_async(String tId) {
		HashMap<String, String> params = getParams_d_p();
		params.put("id", tId );
		JSONObject result = postResponse(CHECK_ASYNC,params);
		return result;
	}

	public JSONObject check35(String email) {
		HashMap<String, String> params = getParams_d_p();
		params.put("email", email);
		JSONObject response = postResponse(CHECK_35_URL, params);
		return response;
	}

	public JSONObject sendInvitationEmail(String email,String invitedEmails,String language) {
		HashMap<String, String> params = getParams_d_p();
		params.put("e", email);
		// invitedEmails is forwarded as one string unchanged; any list formatting is left to the
		// caller.
		params.put("invites",invitedEmails);
		params.put("lang",language);
		return postResponse(SEND_INVITATION_EMAIL, params);
	}

}
