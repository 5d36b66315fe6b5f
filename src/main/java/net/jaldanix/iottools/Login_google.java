package net.jaldanix.iottools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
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
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.herculestools.hercules_Common;
import net.jaldanix.herculestools.hercules_iHerculesTools;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Login_google extends Activity {
	private LinearLayout loginLayout,LayoutForWeb;
	private RelativeLayout LayoutForRegister;

	private SharedPreferences prefs;
	/**
	 * Starts empty, so the account search in onCreate always runs and keeps the first Google
	 * account whose name matches the e-mail pattern.
	 */
	private String m_strGoogleAccount = "";
	/**
	 * The e-mail shown in the form: read from the credential store at startup, then replaced by
	 * fetchGoogleEmail after sign-in, and read again by dispatchAccount.
	 */
	private String m_strGoogleMail;

	private Person profile;
    private WebView webView;
	private WebView webview;
	private TextView txtTitle;
	private EditText editInfo0, editInfo1, editInfo2, editInfo3;
	private Button m_butOK;
	private TextView txtErrorMessage;
	private CheckBox m_chkIAgree;
	
	/**
	 * Nickname length must be from 3 to 50 characters inclusive, or lblnickNameErrorLength is
	 * shown.
	 */
	private static final int max_nickName = 50;
	private static final int min_nickName = 3;
	/**
	 * Both password fields must be 6 to 25 characters inclusive; a 5- or 26-character entry in
	 * either field shows lblPasswordErrorLength.
	 */
	private static final int min_password = 6;
	private static final int max_password = 25;
	
	private ScrollView login_scrollView;
	private InputMethodManager keyboard;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_google_2);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loginLayout = (LinearLayout) findViewById(R.id.login_activity);
        LayoutForWeb = (LinearLayout) findViewById(R.id.LayoutForWeb);
        LayoutForRegister = (RelativeLayout) findViewById(R.id.LayoutForRegister);
        login_scrollView = (ScrollView) findViewById(R.id.login_scrollview);
        keyboard   =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
        // The same keyboard-hiding listener sits on the form, the root layout and the scroll view,
        // so a tap on any blank area dismisses the soft keyboard.
        LayoutForRegister.setOnTouchListener(new MyOnTouch());
        loginLayout.setOnTouchListener(new MyOnTouch());  
        login_scrollView.setOnTouchListener(new MyOnTouch());
        
        // Starts on the sign-in page; the registration form stays hidden until dispatchAccount
        // runs after a verified e-mail.
        LayoutForWeb.setVisibility(View.VISIBLE);
        LayoutForRegister.setVisibility(View.GONE);
        // permitAll lets the token exchange, the userinfo request and the web-service calls run on
        // the main thread without StrictMode stopping them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (m_strGoogleAccount.equals("")) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
                // Only accounts of type com.google with an e-mail-shaped name qualify; the loop
                // stops at the first match.
                if (emailPattern.matcher(account.name).matches() && account.type.equals("com.google")) {
                    m_strGoogleAccount = account.name;
                    break;
                }
            }
        }
        webview = (WebView) this.findViewById(R.id.GooglePlus);
		webview.setVisibility(View.VISIBLE);
 		// JavaScript is enabled so the scripts of the Google sign-in page can run inside the
 		// WebView.
 		webview.getSettings().setJavaScriptEnabled(true);
		webview.requestFocus(View.FOCUS_DOWN);
		// Giving the WebView focus on each press lets text fields inside the page receive the soft
		// keyboard; returning false leaves the event to the WebView's own handling.
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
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
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("Login_google","Url = "+url);
				if(url.startsWith("http://localhost") ){
					Log.d("Page Finished", "");
					try {
						if(url.indexOf("code=") != -1){
							// skip the redirect host and "/?code="
							String code = url.substring(7+"http://localhost".length() , url.length());
							// Uses the same client id and redirect URI as the authorization URL. A
							// rejected exchange throws TokenResponseException, which is an
							// IOException, so it reaches the catch below.
							GoogleTokenResponse response  = new GoogleAuthorizationCodeTokenRequest(
									new NetHttpTransport(), 
									new JacksonFactory(),					
                                    "YOUR_CLIENT_ID.apps.googleusercontent.com", 
                                    "", 
									code,					
									"http://localhost").execute();
							Log.d("OAuthActivity", "tocken received");

							SharedPreferencesCredentialStore cred = SharedPreferencesCredentialStore.getInstance(prefs);
							cred.write(response);
							view.setVisibility(View.INVISIBLE);

							// Order matters: fetchGoogleEmail must run first, because it sets the
							// store's verified flag and m_strGoogleMail, which the check below and
							// dispatchAccount read.
							fetchGoogleEmail(response.getAccessToken());
							retrieveProfile();
							// An unverified or unread e-mail goes through the IOException path,
							// which shows signInFail and closes the activity.
							if(cred.getVerified()){
								dispatchAccount(cred.getGoogleEmail());
							}else{
								throw new IOException("no verified e-mail from the profile");
							}
							Log.d("OAuthActivity", "tocken response stored");
						}else if(url.indexOf("error=") != -1){
							view.setVisibility(View.INVISIBLE);
							finish();
						}
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), R.string.signInFail, Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		});
        	
        SharedPreferencesCredentialStore cred = SharedPreferencesCredentialStore.getInstance(prefs);
        // Fills the form with an e-mail stored by an earlier run; fetchGoogleEmail replaces it
        // after sign-in.
        m_strGoogleMail = cred.getGoogleEmail();
        // Cleared on every start, so the flag is true only if this run completes registration or
        // the password update.
        cred.setRegisterSuccess(false);
	    
        txtTitle = (TextView) findViewById(R.id.lblTitle);
        editInfo0 = (EditText) findViewById(R.id.editInfo0);
        editInfo1 = (EditText) findViewById(R.id.editInfo1);
        editInfo2 = (EditText) findViewById(R.id.editInfo2);
        editInfo3 = (EditText) findViewById(R.id.editInfo3);

        txtTitle.setText(getString(R.string.lblRegisterHermesDDSAccount));
        editInfo0.setText(m_strGoogleMail);
        editInfo0.setEnabled(false);
        editInfo1.setInputType(InputType.TYPE_CLASS_TEXT);

        String arrayTmp[];
        // The part before @ becomes the default nickname, so name@domain gives name; a string
        // without @ is used whole.
        arrayTmp = m_strGoogleMail.split("@");
        editInfo1.setText(arrayTmp[0]);

        editInfo2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editInfo3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        m_chkIAgree = (CheckBox) findViewById(R.id.chkIAgree);
        TextView txtServiceTerm = (TextView) findViewById(R.id.txtServiceTerm);
        txtServiceTerm.setMovementMethod(LinkMovementMethod.getInstance());
        txtErrorMessage = (TextView) findViewById(R.id.lblErrorMessage);
        txtErrorMessage.setVisibility( View.GONE);
        m_butOK = (Button) findViewById(R.id.butOK);
        m_butOK.setOnClickListener(ButtonClickListener);
        // The e-mail field is disabled and the nickname is prefilled, so the cursor starts in the
        // first password field.
        editInfo2.requestFocus();
    }
	
	private View.OnClickListener ButtonClickListener = new View.OnClickListener() {
		@Override
    	public void onClick(View v) {
			if (v == m_butOK) {
				
				// Checks run in this order: agreement box, both password lengths, matching
				// passwords, then nickname length. The first failure stops the rest and only its
				// message shows.
				if( ! m_chkIAgree.isChecked()){
					 new AlertDialog.Builder(Login_google.this)
		             .setIcon(android.R.drawable.ic_dialog_info)
		             .setTitle(R.string.cInformation)
		             .setMessage(R.string.lblnotCheckagreement)
		             .setPositiveButton(R.string.cOK, null)
		             .show();
				}else if((editInfo2.getText().length() < min_password) || (editInfo2.getText().length() > max_password) || (editInfo3.getText().length() < min_password) || (editInfo3.getText().length() > max_password)){
				    txtErrorMessage.setVisibility( View.VISIBLE);
				    txtErrorMessage.setTextColor(Color.RED);
				    txtErrorMessage.setText(getString(R.string.lblPasswordErrorLength) );
					
				} else if (!editInfo2.getText().toString().equals(editInfo3.getText().toString())) {
		            txtErrorMessage.setVisibility( View.VISIBLE);
		            txtErrorMessage.setTextColor(Color.RED);
		            txtErrorMessage.setText(getString(R.string.lblPasswordNotTheSame) );
		        } else if((editInfo1.getText().length() >= min_nickName) && (editInfo1.getText().length() <= max_nickName)){
					
					SharedPreferencesCredentialStore cred = SharedPreferencesCredentialStore.getInstance(prefs);
		            // Values are trimmed before they are stored, so the MD5 below is taken of the
		            // trimmed password.
		            cred.setAccount(editInfo0.getText().toString().trim());
		            cred.setPassword(editInfo2.getText().toString().trim());
		            cred.setNickName(editInfo1.getText().toString().trim());

					WebServicesApi wsRegister = new WebServicesApi(Login_google.this, "Member_App_Action");
		            hercules_iHerculesTools tools = hercules_Common.SDK;
		            String hashedPassword = hercules_iHerculesTools.MD5(cred.getPassword());
		            // The service's errorCode alone decides which of the three branches below
		            // runs.
		            String strErrCode = wsRegister.webServiceRequest(hashedPassword).getString("errorCode");
		            Log.d("register account", strErrCode);
					
					// W00016 stores the account and nickname again, untrimmed, and asks whether to
					// run changeHermesDDSPassword, which sends the same hashed password to
					// Member_App_Up.
					if (strErrCode.equals("W00016")) {
		         		cred.setAccount(editInfo0.getText().toString());
		      			cred.setNickName(editInfo1.getText().toString());
		      			String strTitle = getString(R.string.app_name);
		      			final String strErrMsg = ErrorMapping.getErrorCodeString(Login_google.this, strErrCode);
		      			showYesNoDialog( strTitle, strErrMsg);
		            } else if (strErrCode.lastIndexOf("I") == -1) {
		                cred.setAccount("");
		                txtErrorMessage.setVisibility( View.VISIBLE);
		                txtErrorMessage.setTextColor(Color.RED);
		                txtErrorMessage.setText(ErrorMapping.getErrorCodeString(Login_google.this, strErrCode) );
		            } else {
						// On success the flag is set and a dialog that cannot be cancelled closes
						// the activity when OK is pressed.
						cred.setRegisterSuccess(true);
						new AlertDialog.Builder(Login_google.this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.cInformation)
						.setMessage(R.string.lblhermesDDSidCreated)
						.setCancelable(false)
						.setPositiveButton(R.string.cOK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.show();
						
		            }
					
				}else {
				
					// Reached only when the passwords are valid and match but the nickname is
					// shorter than 3 or longer than 50 characters.
					txtErrorMessage.setVisibility( View.VISIBLE);
				    txtErrorMessage.setTextColor(Color.RED);
				    txtErrorMessage.setText(getString(R.string.lblnickNameErrorLength) );
				}
				
			}
    	}	
	};
	
	@Override
	protected void onResume() {
		super.onResume();		
	    // Only the userinfo.email scope is requested, which is enough for fetchGoogleEmail to read
	    // the e-mail and verified_email fields.
	    List<String> scopes = new ArrayList<String>();
	    scopes.add("https://www.googleapis.com/auth/userinfo.email");
	    // This redirect URI must match both the prefix onPageFinished watches for and the URI sent
	    // in the token request.
	    String authorizationUrl = new GoogleAuthorizationCodeRequestUrl("YOUR_CLIENT_ID.apps.googleusercontent.com", "http://localhost", scopes).build();       
	    Log.d("Login_google","googleAuthorizationRequestUrl = "+authorizationUrl);
		// Runs on every resume, so returning to the activity reloads the sign-in page.
		webview.loadUrl(authorizationUrl);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	private void retrieveProfile() {

	}

	/**
	 * Status code put into genError results for exceptions, which carry no HTTP status of their
	 * own.
	 */
	static final int HTTP_RESPONSE_503 = 503;

	/**
	 * Calls the Google userinfo endpoint with the access token and copies email and verified_email
	 * into the credential store and m_strGoogleMail. Every failure is caught here and leaves the
	 * store as it was, so the caller's verified check decides what happens next.
	 */
	private void fetchGoogleEmail(String tocken){
	       String gpUrl = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token="+tocken;
	        JSONObject jsonObj = null;
	        SharedPreferencesCredentialStore cred = SharedPreferencesCredentialStore.getInstance(prefs); 
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpGet httpGet = new HttpGet(gpUrl);
	        try {
	            HttpResponse response = httpClient.execute(httpGet);
	            // Any status other than 200 returns before the body is read, leaving the stored
	            // e-mail and verified flag unchanged.
	            if( response.getStatusLine().getStatusCode() != 200){
	                return;
	            }
	            HttpEntity entity = response.getEntity();
	            if(entity != null){
	                // A Simple JSON Response Read
	                InputStream instream = entity.getContent();
	                String jsonstr = convertStreamToString(instream);
	                Log.e("jsonstr======", ""+jsonstr);
	                instream.close();
	                try {
	                    jsonObj = new JSONObject(jsonstr);
	                    // getString throws JSONException when the field is absent. That exception
	                    // is caught below, so a missing email writes nothing, and a missing
	                    // verified_email leaves the flag as it was.
	                    cred.setGoogleEmail(jsonObj.getString("email"));
                        m_strGoogleMail = cred.getGoogleEmail();

                        // org.json's getString turns a JSON boolean into the text true or false,
                        // so both forms match; any other value leaves the flag unchanged.
                        if(jsonObj.getString("verified_email").equals("true")){
                            cred.setVerified(true);
                        }else if(jsonObj.getString("verified_email").equals("false")){
                            cred.setVerified(false);
                        }
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                }
	            }else {
	            	jsonObj = genError(response.getStatusLine().getStatusCode(), response.getStatusLine().toString());
	                return;
	            }
	        } catch (ClientProtocolException e) {
	        	try {
	                jsonObj = genError(HTTP_RESPONSE_503 , "Exception: ClientProtocolException");
	            } catch (JSONException e1) {
	                e1.printStackTrace();
	            }
	        } catch (IOException e) {
	            try {
	                jsonObj = genError(HTTP_RESPONSE_503 , "Exception:IOException");
	            } catch (JSONException e1) {
	                e1.printStackTrace();
	            }
	        } catch (JSONException e) {
	            try {
	                jsonObj = genError(HTTP_RESPONSE_503 , "Exception:JSONException");
	            } catch (JSONException e1) {
	                e1.printStackTrace();
	            }
	        } catch (Exception e){
	        	try {
	                jsonObj = genError(HTTP_RESPONSE_503 , "Exception: Exception "+e.toString());
	            } catch (JSONException e1) {
	                e1.printStackTrace();
	            }
	        }finally{
	            // Runs on every path, including the early returns, and releases the connection.
	            httpGet.abort();
	        }
	    }
	
    /**
     * Builds {error:{code,message}} as text with unquoted keys, which org.json's lenient parser
     * accepts.
     */
    public static JSONObject genError(Integer code, String msg) throws JSONException {
        String errorJSON = "{error: {code: \"" + code.toString() + "\", message: \"" + msg + "\"}}";
        return new JSONObject(errorJSON);
    }
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            // Each line gets a trailing newline, so non-empty input always ends with one; an
            // IOException mid-read returns whatever was read before it.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            try {
                // The stream is always closed here, whether or not the read succeeded.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    
	/**
	 * Shared touch handler that hides the soft keyboard on a press anywhere it is attached.
	 */
	public class MyOnTouch implements View.OnTouchListener  {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return pageFlip(v,event);
		}

		// hides the soft keyboard when the user touches outside an input field
		public boolean pageFlip( View v,MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						Log.d("onTouchEvent","ACTION_DOWN");
						// With no focused view, or one not yet attached to a window, there is no
						// keyboard to hide and nothing happens.
						if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
							keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
					break;
				default:
					break;
			}
			// Returning false leaves the touch to the view's normal handling, such as scrolling
			// and clicks.
			return false;
		}
	}
    
    /**
     * Fills the form from m_strGoogleMail, which fetchGoogleEmail has just set, rather than from
     * its parameter, then swaps the web layout for the registration layout.
     */
    private void dispatchAccount(String email) {
		editInfo0.setText(m_strGoogleMail);
		String arrayTmp[];
		arrayTmp = m_strGoogleMail.split("@");
		editInfo1.setText(arrayTmp[0]);
	
    	LayoutForWeb.setVisibility(View.GONE);
        LayoutForRegister.setVisibility(View.VISIBLE);
	}
    
	/**
	 * Yes runs changeHermesDDSPassword and No closes the activity; the dialog title is always
	 * cInformation.
	 */
	private void showYesNoDialog(String Title, String message) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.cInformation)
		.setMessage(message)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeHermesDDSPassword();
					}
				}).setNegativeButton(getString(android.R.string.no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
	}

	/**
	 * Sends the MD5 of the stored password to Member_App_Up. Only I00013 counts as success: it
	 * sets the register-success flag and closes the activity. A null or any other code shows an
	 * error line on the form and keeps it open.
	 */
	private void changeHermesDDSPassword() {
		WebServicesApi wsChangePassword = new WebServicesApi(Login_google.this, "Member_App_Up");
		SharedPreferencesCredentialStore cred = SharedPreferencesCredentialStore.getInstance(prefs); 		
		hercules_iHerculesTools tools = hercules_Common.SDK;
		String hashedPassword = hercules_iHerculesTools.MD5(cred.getPassword());
        String strErrCode = wsChangePassword.webServiceRequest(hashedPassword).getString("errorCode");
		if (strErrCode == null)
		{
			txtErrorMessage.setVisibility( View.VISIBLE);
			txtErrorMessage.setTextColor(Color.RED);
			txtErrorMessage.setText("Unkonwn error (errorCode=null)");
		}
		else if (strErrCode.equals("I00013"))
		{
			cred.setRegisterSuccess(true);
			finish();
		}else
		{
			txtErrorMessage.setVisibility( View.VISIBLE);
			txtErrorMessage.setTextColor(Color.RED);
			txtErrorMessage.setText(ErrorMapping.getErrorCodeString(Login_google.this, strErrCode) );
		}
	}
}
