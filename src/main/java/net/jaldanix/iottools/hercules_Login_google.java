/*
 * Runs a two-stage sign-up screen: a WebView first walks the user through Google's OAuth consent,
 * then a registration form creates an account on the app's own server. onResume loads the
 * authorization URL. When the WebView reaches the localhost redirect, onPageFinished trades the
 * code for a token, fetchGoogleEmail reads the user's address and verified flag, and
 * dispatchAccount swaps the web layout for the form. The OK listener checks the form, sends the
 * MD5 of the password through WebServicesApi_hercules, and on one particular answer offers
 * changeHermesDDSPassword instead. Every step shares one SharedPreferencesCredentialStore_hercules
 * obtained from prefs, which carries the token, email, verified flag and register result between
 * them.
 */
package net.jaldanix.iottools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.plus.model.Person;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi_hercules;
import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_iHerculesTools;
import net.jaldanix.store.SharedPreferencesCredentialStore_hercules;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class hercules_Login_google extends Activity {

	/**
	 * Status code passed to genError when the userinfo request throws, whatever the kind of
	 * exception.
	 */
	static final int HTTP_RESPONSE_503 = 503;

	/**
	 * Default shared preferences. Every getInstance call on the credential store passes this, so
	 * it must be assigned in onCreate before the store is used.
	 */
	private SharedPreferences prefs;

	/**
	 * Name of the first device account that matches the email pattern and has type com.google; it
	 * is injected into the sign-in page's Email field.
	 */
	private String m_strGoogleAccount = "";

	/**
	 * Checks run in a fixed order and stop at the first failure: the agreement box, both password
	 * lengths, the password match, then the nickname length. Only when all pass are the values
	 * stored and sent. Example: passwords abc123 and abc124 both pass the 6 to 25 length check but
	 * fail the match, so the mismatch message shows.
	 */
	private View.OnClickListener ButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == m_butOK) {
				if (!m_chkIAgree.isChecked()) {
					new AlertDialog.Builder(hercules_Login_google.this)
							.setIcon(R.drawable.ic_information)
							.setTitle(R.string.cInformation)
							.setMessage(R.string.lblnotCheckagreement)
							.setPositiveButton(R.string.cOK, null).show();
				} else if ((editInfo2.getText().length() < min_password || editInfo2
						.getText().length() > max_password)
						|| (editInfo3.getText().length() < min_password || editInfo3
								.getText().length() > max_password)) {
					txtErrorMessage.setVisibility(View.VISIBLE);
					txtErrorMessage.setTextColor(Color.RED);
					txtErrorMessage
							.setText(getString(R.string.lblPasswordErrorLength));
				} else if (!editInfo2.getText().toString()
						.equals(editInfo3.getText().toString())) {
					txtErrorMessage.setVisibility(View.VISIBLE);
					txtErrorMessage.setTextColor(Color.RED);
					txtErrorMessage
							.setText(getString(R.string.lblPasswordNotTheSame));
				} else if (editInfo1.getText().length() < min_nickName
						|| editInfo1.getText().length() > 25) {
					txtErrorMessage.setVisibility(View.VISIBLE);
					txtErrorMessage.setTextColor(Color.RED);
					txtErrorMessage
							.setText(getString(R.string.lblnickNameErrorLength));
				} else {
					// The store is written before the request so that changeHermesDDSPassword,
					// which reads the password back from the store, later sends the same value.
					SharedPreferencesCredentialStore_hercules store = SharedPreferencesCredentialStore_hercules
							.getInstance(prefs);
					store.setAccount(editInfo0.getText().toString().trim());
					store.setPassword(editInfo2.getText().toString().trim());
					store.setNickName(editInfo1.getText().toString().trim());
					/**
					 * Connect to HermesDDS Server to register an Account.
					 */
					WebServicesApi_hercules web = new WebServicesApi_hercules(
							hercules_Login_google.this, "Member_App_Action");
					hercules_iHerculesTools mySDK = hercules_Common.SDK;
					Bundle result = web.webServiceRequest(hercules_iHerculesTools
							.MD5(store.getPassword()));
						String errorCode = result.getString("errorCode");
						Log.d("register account", errorCode);
						if (errorCode.equals("W00016")) {
							store.setAccount(editInfo0.getText().toString());
							store.setNickName(editInfo1.getText().toString());
							showYesNoDialog(
									getString(R.string.app_name),
									ErrorMapping.getErrorCodeString(
											hercules_Login_google.this,
											errorCode));
						} else if (errorCode.lastIndexOf("I") == -1) {
							store.setAccount("");
							txtErrorMessage.setVisibility(View.VISIBLE);
							txtErrorMessage.setTextColor(Color.RED);
							txtErrorMessage.setText(ErrorMapping
									.getErrorCodeString(
											hercules_Login_google.this,
											errorCode));
						} else {
							store.setRegisterSuccess(true);
							// The dialog cannot be cancelled, so after a success the activity only
							// finishes through its OK button.
							new AlertDialog.Builder(hercules_Login_google.this)
									.setIcon(R.drawable.ic_information)
									.setTitle(R.string.cInformation)
									.setMessage(R.string.lblhermesDDSidCreated)
									.setCancelable(false)
									.setPositiveButton(R.string.cOK,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).show();
						}
				}
			}
		}
	};

	/**
	 * Hides the soft keyboard when a touch begins on the registration layouts. Returning false
	 * leaves the event unconsumed, so scrolling and child views still receive it.
	 */
	public class MyOnTouch implements View.OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			return pageFlip(v, event);
		}

		public boolean pageFlip(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (event.getAction() == event.ACTION_DOWN) {
					Log.d("onTouchEvent", "ACTION_DOWN");
					// Both checks guard against there being no focused view or no window token to
					// pass to hideSoftInputFromWindow.
					if (getCurrentFocus() != null
							&& getCurrentFocus().getWindowToken() != null) {
						keyboard.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				break;
			}
			return false;
		}

	}

	/**
	 * These are inclusive bounds on entered text length: a password of 6 to 25 characters passes
	 * and one of 5 fails. The nickname uses min_nickName with an upper bound of 25 written inline.
	 */
	private static final int min_nickName = 3;
	private static final int min_password = 6;
	private static final int max_password = 25;

	private LinearLayout LayoutForWeb;
	private RelativeLayout LayoutForRegister;

	private LinearLayout loginLayout;
	private ScrollView login_scrollView;

	private InputMethodManager keyboard;

	/**
	 * Google email taken from the store, refreshed by fetchGoogleEmail and used by dispatchAccount
	 * to prefill the form.
	 */
	private String m_strGoogleMail;
	private Person profile;
	private TextView txtTitle;
	private EditText editInfo0;
	private EditText editInfo1;
	private EditText editInfo2;
	private EditText editInfo3;
	private CheckBox m_chkIAgree;
	private TextView txtErrorMessage;
	private Button m_butOK;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, so the title bar is removed first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hercules_activity_google_login);
		// Preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		loginLayout = (LinearLayout) findViewById(R.id.login_activity);
		LayoutForWeb = (LinearLayout) findViewById(R.id.LayoutForWeb);
		LayoutForRegister = (RelativeLayout) findViewById(R.id.LayoutForRegister);
		login_scrollView = (ScrollView) findViewById(R.id.login_scrollview);

		keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		LayoutForRegister.setOnTouchListener(new MyOnTouch());
		loginLayout.setOnTouchListener(new MyOnTouch());
		login_scrollView.setOnTouchListener(new MyOnTouch());

		// The web sign-in section shows first; the registration form stays hidden until
		// dispatchAccount swaps the two.
		LayoutForWeb.setVisibility(View.VISIBLE);
		LayoutForRegister.setVisibility(View.GONE);
		// This policy allows network calls on the main thread. The token exchange in
		// onPageFinished, fetchGoogleEmail and the web service requests all make such calls there.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// The field starts as an empty string, so this search runs on every creation. The loop
		// stops at the first match and leaves the field empty if no account qualifies.
		if (m_strGoogleAccount.equals("")) {
			// Use regular expression to filter email.
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			// Get system accounts from mobile phone.
			Account[] accounts = AccountManager.get(this).getAccounts();
			for (Account account : accounts) {
				// find out a Google account, then break loop.
				if (emailPattern.matcher(account.name).matches()
						&& account.type.equals("com.google")) {
					m_strGoogleAccount = account.name;
					break;
				}
			}
		}

		webview = (WebView) findViewById(R.id.GooglePlus);
		webview.setVisibility(View.VISIBLE);
		webview.getSettings().setJavaScriptEnabled(true);
		// Taking focus on press and release lets the page's input fields receive keyboard input.
		// Returning false keeps the WebView's own touch handling.
		webview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		webview.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				Log.d("Login_google", "Url = " + url);
				// Only the OAuth redirect target is handled here: a code parameter starts the
				// token exchange, an error parameter closes the activity, and other localhost URLs
				// are ignored.
				if (url.startsWith("http://localhost")) {
					Log.d("Page Finished", "");
					try {
						if (url.indexOf("code=") != -1) {
							// The code is read from a fixed offset: the 16-character redirect
							// prefix plus 7 characters taken to be /?code=. So when the text after
							// the prefix is /?code=abc, the substring starts at index 23 and
							// yields abc; any other query layout shifts the offset.
							String code = url.substring("http://localhost".length() + 7, url.length());
							GoogleAuthorizationCodeTokenRequest preq = new GoogleAuthorizationCodeTokenRequest(
									new NetHttpTransport(),
									new JacksonFactory(),
									"YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com",
									"", code,
									"http://localhost");
							GoogleTokenResponse response = preq.execute();
							Log.d("OAuthActivity", "tocken received");
							SharedPreferencesCredentialStore_hercules store = SharedPreferencesCredentialStore_hercules
									.getInstance(prefs);
							// The token response is saved before the email fetch, so the store
							// holds it even if a later step fails.
							store.write(response);
							view.setVisibility(View.INVISIBLE);
							fetchGoogleEmail(response.getAccessToken());
							retrieveProfile();
							// Only a verified address moves on to the registration form. Otherwise
							// the thrown IOException falls into the catch below, which shows
							// signInFail and closes the activity.
							if (store.getVerified()) {
								dispatchAccount(store.getGoogleEmail());
							} else {
								throw new IOException("no verified e-mail from the profile");
							}
						} else if (url.indexOf("error=") != -1) {
							view.setVisibility(View.INVISIBLE);
							finish();
						}
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), R.string.signInFail, Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				// Automatically fill email text when there is a default Google
				// account
				if (m_strGoogleAccount != null) {
					webview.loadUrl("javascript:document.getElementById('Email').value='"
							+ m_strGoogleAccount + "';");
				}
			}
		});

		SharedPreferencesCredentialStore_hercules googleStore = SharedPreferencesCredentialStore_hercules
				.getInstance(prefs);
		// Reads whatever email an earlier sign-in stored; dispatchAccount fills the form again
		// once a fresh one is fetched.
		m_strGoogleMail = googleStore.getGoogleEmail();
		// Reset on each launch; only the success paths of registration or changeHermesDDSPassword
		// set it back to true.
		googleStore.setRegisterSuccess(false);

		txtTitle = (TextView) findViewById(R.id.lblTitle);
		editInfo0 = (EditText) findViewById(R.id.editInfo0);
		editInfo1 = (EditText) findViewById(R.id.editInfo1);
		editInfo2 = (EditText) findViewById(R.id.editInfo2);
		editInfo3 = (EditText) findViewById(R.id.editInfo3);
		txtTitle.setText(getString(R.string.lblRegisterHermesDDSAccount));

		editInfo0.setText(m_strGoogleMail);
		editInfo0.setEnabled(false);
		editInfo1.setInputType(InputType.TYPE_CLASS_TEXT);
		// The part before the first @ becomes the default nickname; text without an @ is used
		// whole.
		String[] arrayTmp = m_strGoogleMail.split("@");
		editInfo1.setText(arrayTmp[0]);
		editInfo2.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		editInfo3.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		m_chkIAgree = (CheckBox) findViewById(R.id.chkIAgree);
		TextView txtServiceTerm = (TextView) findViewById(R.id.txtServiceTerm);
		txtServiceTerm.setMovementMethod(LinkMovementMethod.getInstance());
		txtErrorMessage = (TextView) findViewById(R.id.lblErrorMessage);
		txtErrorMessage.setVisibility(View.GONE);
		m_butOK = (Button) findViewById(R.id.butOK);
		m_butOK.setOnClickListener(ButtonClickListener);

		editInfo2.requestFocus();

	}

	/**
	 * Runs on every resume, so returning to the activity reloads the consent page. The request
	 * asks only for the userinfo.email scope and redirects to localhost, which onPageFinished
	 * watches for.
	 */
	protected void onResume() {
		super.onResume();
		List<String> scopes = new ArrayList<String>();
		scopes.add("https://www.googleapis.com/auth/userinfo.email");
		GoogleAuthorizationCodeRequestUrl requestUrl = new GoogleAuthorizationCodeRequestUrl(
				"YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com",
				"http://localhost", scopes);
		String googleAuthorizationRequestUrl = requestUrl.build();
		Log.d("Login_google", "googleAuthorizationRequestUrl = "
				+ googleAuthorizationRequestUrl);
		webview.loadUrl(googleAuthorizationRequestUrl);
	}

	protected void onStart() {
		super.onStart();

	}

	private void retrieveProfile() {

	}

	/**
	 * Calls the userinfo endpoint with the access token in the query string. On HTTP 200 with a
	 * body it stores the email and the verified flag; any other status leaves the store untouched.
	 * Exceptions are routed to genError with 503, and the finally block aborts the request to
	 * release the connection.
	 */
	private void fetchGoogleEmail(String token) {
		String gpUrl = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token="
				+ token;

		SharedPreferencesCredentialStore_hercules store = SharedPreferencesCredentialStore_hercules
				.getInstance(prefs);
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(gpUrl);
		try {
			HttpResponse response = httpclient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					String jsonstr = convertStreamToString(instream);
					Log.e("jsonstr======", "" + jsonstr);

					instream.close();
					try {
						JSONObject jsonObj = new JSONObject(jsonstr);
						// getString turns a JSON boolean into its text, hence the comparisons with
						// the strings true and false; a value that is neither leaves the stored
						// flag as it was. A missing email or verified_email key throws and skips
						// the rest of the block.
						store.setGoogleEmail(jsonObj.getString("email"));
						m_strGoogleMail = store.getGoogleEmail();

						if (jsonObj.getString("verified_email").equals("true")) {
							store.setVerified(true);
						} else if (jsonObj.getString("verified_email").equals(
								"false")) {
							store.setVerified(false);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else { // response.getEntity() == null

					genError(
							response.getStatusLine().getStatusCode(),
							response.getStatusLine().toString());
				}
			}
		} catch (ClientProtocolException e) {
			try {
				genError(HTTP_RESPONSE_503, "Exception: ClientProtocolException");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			try {
				genError(HTTP_RESPONSE_503, "Exception:IOException");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (JSONException e) {
			try {
				genError(HTTP_RESPONSE_503, "Exception:JSONException");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (Exception e) {
			try {
				genError(HTTP_RESPONSE_503, "Exception: Exception " + e.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} finally {
			httpget.abort();
		}
	}

	/**
	 * Builds an object of the form {error:{code,message}} with unquoted keys, which org.json
	 * accepts. Example: code 503 with message Exception:IOException gives an error.code of "503".
	 */
	public static JSONObject genError(Integer code, String message)
			throws JSONException {
		String jStr = "{error: {code: \"" + code.toString()
				+ "\", message: \"" + message + "\"}}";
		return new JSONObject(jStr);
	}

	/**
	 * Reads the stream line by line and ends every line with a newline, so a two-line body comes
	 * back with a trailing newline. A read error returns what was read so far, and the stream is
	 * always closed in the finally block.
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Fills the form from m_strGoogleMail, which fetchGoogleEmail has just set, and swaps the
	 * visible section from web sign-in to registration.
	 */
	private void dispatchAccount(String Account) {
		editInfo0.setText(m_strGoogleMail);
		String[] arrayTmp = m_strGoogleMail.split("@");
		editInfo1.setText(arrayTmp[0]);
		LayoutForWeb.setVisibility(View.GONE);
		LayoutForRegister.setVisibility(View.VISIBLE);
	}

	/**
	 * Yes submits the stored credentials through changeHermesDDSPassword; No closes the activity.
	 */
	private void showYesNoDialog(String Title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.cInformation)
				.setMessage(message)
				.setIcon(R.drawable.ic_information)
				.setPositiveButton(getString(android.R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								changeHermesDDSPassword();
							}
						}).setNegativeButton(getString(android.R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
	}

	/**
	 * Sends the MD5 of the stored password as a Member_App_Up request. I00013 marks success and
	 * closes the activity; a missing code or any other code is shown in red on the form.
	 */
	private void changeHermesDDSPassword() {
		WebServicesApi_hercules wsChangePassword = new WebServicesApi_hercules(
				this, "Member_App_Up");

		SharedPreferencesCredentialStore_hercules store = SharedPreferencesCredentialStore_hercules
				.getInstance(prefs);
		hercules_iHerculesTools mySDK = hercules_Common.SDK;
		Bundle result = wsChangePassword.webServiceRequest(hercules_iHerculesTools
				.MD5(store.getPassword()));

			String errorCode = result.getString("errorCode");
			if (errorCode == null) {
				txtErrorMessage.setVisibility(View.VISIBLE);
				txtErrorMessage.setTextColor(Color.RED);
				txtErrorMessage.setText("Unkonwn error (errorCode=null)");
			} else if (errorCode.equals("I00013")) {
				store.setRegisterSuccess(true);
				finish();
			} else {
				txtErrorMessage.setVisibility(View.VISIBLE);
				txtErrorMessage.setTextColor(Color.RED);
				txtErrorMessage.setText(ErrorMapping
						.getErrorCodeString(hercules_Login_google.this, errorCode));
			}
	}

	private WebView webView;
	private WebView webview;
}
