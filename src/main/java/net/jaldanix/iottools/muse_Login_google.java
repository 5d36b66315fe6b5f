/*
 * Signs the user in to Google through an OAuth authorization page in a WebView, then shows a
 * registration form prefilled from the Google email and registers the account with the app's web
 * service. onCreate wires up the views and the page listener, and onResume loads the authorization
 * URL. When the page redirects to localhost, the listener exchanges the code for a token, stores
 * it in SharedPreferencesCredentialStore, reads the user's email and, if that email is verified,
 * swaps the web layout for the register form. The OK button validates the form and calls
 * "Member_App_Action"; the reply "W00016" leads through a yes/no dialog to "Member_App_Up". All
 * steps share state through the credential store over the default SharedPreferences and through
 * m_strGoogleMail.
 */
package net.jaldanix.iottools;

import android.accounts.Account;
import android.accounts.AccountManager;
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
import net.jaldanix.WebServices.WebServicesApi;
import net.jaldanix.store.SharedPreferencesCredentialStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs all network calls inline from UI callbacks, so every step below finishes before the next
 * line runs.
 */
public class muse_Login_google extends Activity
{
    private Person profile;
	private WebView webView;
    /**
     * Length bounds for the form: nickname at least 3, and both password fields between 6 and 25
     * characters; max_password also serves as the upper nickname bound.
     */
    private final static int min_nickName = 3;
    private final static int min_password = 6;
    private final static int max_password = 25;
    private String m_strGoogleAccount = "";

    private CheckBox m_chkIAgree;
    private TextView txtErrorMessage;
    private athena_Setting m_pSetting;
    private TextView txtTitle;
    private EditText editInfo0;
    private EditText editInfo1;
    private EditText editInfo2;
    private EditText editInfo3;
    private Button m_butOK;
    /**
     * Status code that fetchGoogleEmail passes to genError whenever the request throws rather than
     * returning a status.
     */
    static final int HTTP_RESPONSE_503 = 503;

    private LinearLayout loginLayout;
    private LinearLayout LayoutForWeb;
    private RelativeLayout LayoutForRegister;
    private ScrollView login_scrollView;
    private InputMethodManager keyboard;
    private SharedPreferences prefs;
    private WebView webview;
    /**
     * Email read from the credential store in onCreate and replaced by fetchGoogleEmail;
     * dispatchAccount fills the form from it.
     */
    private String m_strGoogleMail;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.muse_activity_login_google_2);

        m_pSetting = (athena_Setting)getApplicationContext();

	    loginLayout = (LinearLayout) findViewById(R.id.login_activity);
	    LayoutForWeb = (LinearLayout) findViewById(R.id.LayoutForWeb);
	    LayoutForRegister = (RelativeLayout) findViewById(R.id.LayoutForRegister);
	    login_scrollView = (ScrollView) findViewById(R.id.login_scrollview);
	    keyboard=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // The same keyboard-hiding listener goes on the register layout, the outer layout and the
	    // scroll view, so a tap on any blank area closes the soft keyboard.
	    LayoutForRegister.setOnTouchListener(new MyOnTouch());
	    loginLayout.setOnTouchListener(new MyOnTouch());
	    login_scrollView.setOnTouchListener(new MyOnTouch());
	    // The screen starts on the web sign-in part; dispatchAccount later swaps it for the
	    // register form.
	    LayoutForWeb.setVisibility(View.VISIBLE);
	    LayoutForRegister.setVisibility(View.GONE);

        if (m_strGoogleAccount.equals(""))
        {
	        Pattern emailPattern = Patterns.EMAIL_ADDRESS;

	        // Takes the first account whose type is "com.google" and whose name is a valid email
	        // address; if none matches, m_strGoogleAccount stays empty.
	        Account[] accounts = AccountManager.get(this).getAccounts();

	        for (Account account : accounts) {
	            if (emailPattern.matcher(account.name).matches() && account.type.equals("com.google")) {
	                // account found for which email pattern matched
	                m_strGoogleAccount = account.name;
	                break;
	            }
	        }
        }

	    // The thread policy only logs disk and network use on the main thread, so the synchronous
	    // calls made later still run. The VM policy kills the process if a SQLite object leaks.
	    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork()   // or .detectAll() for all detectable problems
	            .penaltyLog().build());
	    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());

	    webview = (WebView) findViewById(R.id.GooglePlus);

	    webview.setVisibility(View.VISIBLE);

	    // JavaScript must be on for the Google sign-in page and for the script onPageFinished
	    // injects to fill the Email field.
	    webview.getSettings().setJavaScriptEnabled(true);

        webview.setOnTouchListener(new View.OnTouchListener()
        {
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
	          switch (event.getAction())
	          {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_UP:
	                // Give the web view focus so its input fields accept typing
	                if (!v.hasFocus())
	                {
	                    v.requestFocus();
	                }
	                break;
	          }
	          // Returning false lets the WebView still handle the touch itself after it has taken
	          // focus.
	          return false;
	        }}
	    );

        // Every finished page passes through here. Only the localhost redirect, which carries the
        // result of the authorization started in onResume, triggers the token exchange.
        webview.setWebViewClient(new WebViewClient()
        {
	     	   @Override
	     	   public void onPageFinished(WebView view, String url)
	    	   {
                Log.d("Login_google","Url = "+url);

        		if (url.startsWith("http://localhost"))
                {
	    			Log.d("Page Finished","");

	    			// Any IOException, from the token request or from the unverified email case
	    			// below, shows the sign-in failure toast and closes the activity.
	    			try {

                        if (url.indexOf("code=") != -1)
                        {
                             // Keeps everything after a fixed offset of the prefix length plus 7;
                             // for example, with the 16-character prefix, the code starts at index
                             // 23 of the URL.
                             String code = url.substring("http://localhost".length() + 7, url.length());

                            // The redirect URI must match the one used to build the request URL in
                            // onResume, or Google rejects the exchange.
                            GoogleTokenResponse tokenResponse = new GoogleAuthorizationCodeTokenRequest(new NetHttpTransport(), new JacksonFactory(),
                                    "YOUR_CLIENT_ID.apps.googleusercontent.com", "",
                            		code, "http://localhost").execute();

	                         Log.d("OAuthActivity", "tocken received");

	                         // prefs is assigned later in onCreate than this listener is set, but
	                         // it is always set before any page can finish, because pages load
	                         // only from onResume.
	                         SharedPreferencesCredentialStore psharedPreference = SharedPreferencesCredentialStore.getInstance(prefs);

		                     psharedPreference.write(tokenResponse);
                             view.setVisibility(View.INVISIBLE);
                             // Clearing the flag first means a failed or incomplete email fetch
                             // leaves it false, which leads to the IOException branch below.
                             psharedPreference.setVerified(false);
		                     // Calls userinfo with the new access token and stores the email and
		                     // its verified flag in the credential store.
		                     fetchGoogleEmail(tokenResponse.getAccessToken());
		                     retrieveProfile();

		                	if (psharedPreference.getVerified())
		                		dispatchAccount(psharedPreference.getGoogleEmail());
		                	else
		                		throw new IOException("no verified e-mail from the profile");
		                	
	                         Log.d("OAuthActivity", "tocken stored");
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
        		// After every page, pre-fills the element with id 'Email' with the device's Google
        		// account; on pages without that element the script does nothing.
        		if (m_strGoogleAccount!= null)
        		    webview.loadUrl("javascript:document.getElementById('Email').value='" + m_strGoogleAccount +"';");
	    	   }});

	    prefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferencesCredentialStore credentialStoreController = SharedPreferencesCredentialStore.getInstance(prefs);

        m_strGoogleMail = credentialStoreController.getGoogleEmail();
        // Reset here so that the flag is true only if registration or the password change succeeds
        // during this visit.
        credentialStoreController.setRegisterSuccess(false);

        txtTitle = (TextView) findViewById(R.id.lblTitle);
        editInfo0 = (EditText) findViewById(R.id.editInfo0);
        editInfo1 = (EditText) findViewById(R.id.editInfo1);
        editInfo2 = (EditText) findViewById(R.id.editInfo2);
        editInfo3 = (EditText) findViewById(R.id.editInfo3);

        txtTitle.setText(getString(R.string.lblRegisterHermesDDSAccount));
        editInfo0.setText(m_strGoogleMail);
        editInfo0.setEnabled(false);
        editInfo1.setInputType(InputType.TYPE_CLASS_TEXT);

        String[] arrayTmp = m_strGoogleMail.split("@");

        editInfo1.setText(arrayTmp[0]);
        editInfo2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editInfo3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        m_chkIAgree = (CheckBox) findViewById(R.id.chkIAgree);
	    TextView txtServiceTerm = (TextView)findViewById(R.id.txtServiceTerm);
	    txtServiceTerm.setMovementMethod(LinkMovementMethod.getInstance());
        txtErrorMessage = (TextView) findViewById(R.id.lblErrorMessage);
        txtErrorMessage.setVisibility(View.GONE);

        m_butOK = (Button) findViewById(R.id.butOK);
        m_butOK.setOnClickListener(ButtonClickListener);

        // The email field is disabled and the nickname is prefilled, so the user starts at the
        // password.
        editInfo2.requestFocus();
    }

    /**
     * Reloads the authorization page on every resume, so returning to the activity restarts the
     * sign-in.
     */
    @Override
    protected void onResume() {    super.onResume();
    
	    List<String> scopeList = new ArrayList<String>();

	    // Asks only for the email scope, which is what fetchGoogleEmail reads from the userinfo
	    // reply.
	    scopeList.add("https://www.googleapis.com/auth/userinfo.email");

	    String googleAuthorizationRequestUrl = new GoogleAuthorizationCodeRequestUrl(
	    		"YOUR_CLIENT_ID.apps.googleusercontent.com", "http://localhost", scopeList)
	    		.build();
	    Log.d("Login_google","googleAuthorizationRequestUrl = "+googleAuthorizationRequestUrl);
	    webview.loadUrl(googleAuthorizationRequestUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void retrieveProfile() {
    }
    
    /**
     * Runs synchronously on the calling thread, and the caller reads the verified flag right after
     * it returns. Only a 200 reply with a body updates the store; other statuses change nothing.
     */
    private void fetchGoogleEmail(String accessToken){
        // get http client
    	String gpUrl = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token=" + accessToken;

    	SharedPreferencesCredentialStore psharedPreference = SharedPreferencesCredentialStore.getInstance(prefs);

        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(gpUrl);

        HttpResponse response;
        try {
            response = client.execute(get);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // get response body using our http client
                HttpEntity resEntity = response.getEntity();

                // process the received JSON payload
                if (resEntity != null)
                {
                    InputStream instream = resEntity.getContent();
                    String jsonstr = convertStreamToString(instream);
                    // Logs the raw userinfo JSON on every fetch.
                    Log.e("jsonstr======", jsonstr + "");
                    // Closing the input stream will trigger connection release
                    instream.close();
                    try {
                        JSONObject jsonObj = new JSONObject(jsonstr);
                        // getString throws JSONException if "email" is missing; the inner catch
                        // then leaves the verified flag unchanged from its earlier false.
                        psharedPreference.setGoogleEmail(jsonObj.getString("email"));
                        m_strGoogleMail = psharedPreference.getGoogleEmail();
                        // The flag changes only for the strings "true" or "false"; any other value
                        // leaves the earlier setting.
                        if (jsonObj.getString("verified_email").equals("true"))
                        	psharedPreference.setVerified(true);
                        else if (jsonObj.getString("verified_email").equals("false"))
                        	psharedPreference.setVerified(false);
                        Log.e("email G+ ouathactivity", psharedPreference.getGoogleEmail() + "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                {
                	// genError's result is not kept, so for a null body the store simply stays
                	// unchanged.
                	genError(response.getStatusLine().getStatusCode(), response.getStatusLine().toString());
                }
            } 
        } catch (ClientProtocolException e) {
            // genError can itself throw JSONException, which is why each handler wraps it in its
            // own try.
            try
			{
            	genError(HTTP_RESPONSE_503,"Exception: ClientProtocolException");
                return;
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
        } catch (java.io.IOException e) {
            try
			{
            	genError(HTTP_RESPONSE_503,"Exception:IOException");
                return;
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
        } catch (org.json.JSONException e) {
            try
			{
            	genError(HTTP_RESPONSE_503,"Exception:JSONException");
                return;
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
        } catch (Exception e) {
            try
			{
            	genError(HTTP_RESPONSE_503,"Exception: Exception "+e.toString());
                return;
			} catch (JSONException e1)
			{
				e1.printStackTrace();
			}
		}
		finally
		{
            // release the http connection
            get.abort();
        }
    }
    
    /**
     * Builds the error object by text: genError(503, "x") parses to
     * {"error":{"code":"503","message":"x"}}. A message containing a double quote makes the text
     * unparsable, and then JSONException reaches the caller.
     */
    public static JSONObject genError(Integer errorCode, String errorStr) throws JSONException{
    	return new JSONObject("{error: {code: \""+errorCode.toString()+"\", message: \""+errorStr+"\"}}");
    }
    
    /**
     * Reads the stream line by line and ends every line with "\n", so two lines "a" and "b" give
     * "a\nb\n". On a read failure it returns what was read so far, and it always closes the
     * stream.
     */
    public static String convertStreamToString(InputStream is)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null)
			{
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally
		{
            try
			{
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    
    /**
     * Runs only after a verified email. It fills the form from m_strGoogleMail, which
     * fetchGoogleEmail has just set, and shows the register layout in place of the WebView.
     */
    private void dispatchAccount(String mail){

        editInfo0.setText(m_strGoogleMail);

        String[] arrayTmp = m_strGoogleMail.split("@");

        editInfo1.setText(arrayTmp[0]);

        LayoutForWeb.setVisibility(View.GONE);
        LayoutForRegister.setVisibility(View.VISIBLE);
    }
    
    /**
     * Used for the "W00016" reply: Yes tries the password change for the existing account, No
     * closes the screen. The dialog title comes from the resource, not from the Title argument.
     */
    private void showYesNoDialog(String Title, String message)
	{
		AlertDialog.Builder yesnoBuilder;

        yesnoBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.cInformation)
                .setMessage(message)
                .setIcon(R.drawable.ic_information)
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
		        {
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                    	changeHermesDDSPassword();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
		        {
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        finish();
                    }
                });

                yesnoBuilder.show();
			 
		}

    /**
     * Sends the stored password, encoded with EncodeMD5, to "Member_App_Up". Only "I00013" counts
     * as success: it sets the register flag and closes the screen, and any other code is shown in
     * red under the form.
     */
    private void changeHermesDDSPassword()
	{
        WebServicesApi wsChangePassword = new WebServicesApi(this, "Member_App_Up");
        String errorCode = "";

        SharedPreferencesCredentialStore psharedPreference = SharedPreferencesCredentialStore.getInstance(prefs);

        errorCode = wsChangePassword.webServiceRequest(m_pSetting.EncodeMD5(psharedPreference.getPassword())).getString("errorCode");

        if (errorCode == null)
        {
            txtErrorMessage.setVisibility(View.VISIBLE);
            txtErrorMessage.setTextColor(Color.RED);
            txtErrorMessage.setText("Unkonwn error (errorCode=null)");
        }
        else if (errorCode.equals("I00013"))
        {
            psharedPreference.setRegisterSuccess(true);
    		finish();
        }
        else
        {
            txtErrorMessage.setVisibility(View.VISIBLE);
            txtErrorMessage.setTextColor(Color.RED);
            txtErrorMessage.setText(ErrorMapping.getErrorCodeString(this, errorCode));
        }
    }

    private View.OnClickListener ButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The checks run in order and stop at the first failure: agreement box, length of both
            // password fields, equal passwords, then nickname length. Only when all pass is the
            // web service called.
            if (v == m_butOK) {
                if (!m_chkIAgree.isChecked())
                {
                    new AlertDialog.Builder(muse_Login_google.this)
                        .setIcon(R.drawable.ic_information)
                        .setTitle(R.string.cInformation)
                        .setMessage(R.string.lblnotCheckagreement)
                        .setPositiveButton(R.string.ok,  null)
                        .show();
                }
                else if (editInfo2.getText().length() < min_password || editInfo2.getText().length() > max_password ||
                        editInfo3.getText().length() < min_password || editInfo3.getText().length() > max_password)
                {
                    txtErrorMessage.setVisibility(View.VISIBLE);
                    txtErrorMessage.setTextColor(Color.RED);
                    txtErrorMessage.setText(getString(R.string.lblPasswordErrorLength));
                }
                else if (!editInfo2.getText().toString().equals(editInfo3.getText().toString()))
                {
                    txtErrorMessage.setVisibility(View.VISIBLE);
                    txtErrorMessage.setTextColor(Color.RED);
                    txtErrorMessage.setText(getString(R.string.lblPasswordNotTheSame));
                }
                else if (editInfo1.getText().length() < min_nickName || editInfo1.getText().length() > max_password)
                {
                    txtErrorMessage.setVisibility(View.VISIBLE);
                    txtErrorMessage.setTextColor(Color.RED);
                    txtErrorMessage.setText(getString(R.string.lblnickNameErrorLength));
                }
                else
                {
                    String errorCode;
                    SharedPreferencesCredentialStore psharedPreference = SharedPreferencesCredentialStore.getInstance(prefs);
                    // The trimmed values are stored before the request, since the web service call
                    // gets its data through the credential store.
                    psharedPreference.setAccount(editInfo0.getText().toString().trim());
                    psharedPreference.setPassword(editInfo2.getText().toString().trim());
                    psharedPreference.setNickName(editInfo1.getText().toString().trim());
                    WebServicesApi wsAddAccount = new WebServicesApi(muse_Login_google.this, "Member_App_Action");
                    errorCode = wsAddAccount.webServiceRequest(m_pSetting.EncodeMD5(psharedPreference.getPassword())).getString("errorCode");
                    Log.d("register account", errorCode);
                    // This code is handled before the generic "I" test below; it goes to the
                    // dialog that offers the password change.
                    if (errorCode.equals("W00016"))
                    {
                        psharedPreference.setAccount(editInfo0.getText().toString());
                        psharedPreference.setNickName(editInfo1.getText().toString());
                        showYesNoDialog(getString(R.string.app_name), ErrorMapping.getErrorCodeString(muse_Login_google.this, errorCode));
                    }
                    else if(errorCode.lastIndexOf("I") != -1)
                    {
                        psharedPreference.setRegisterSuccess(true);

                        // Not cancelable, so the user must press OK, which closes the activity
                        // with the success flag already set.
                        new AlertDialog.Builder(muse_Login_google.this)
                                .setIcon(R.drawable.ic_information)
                                .setTitle(R.string.cInformation)
                                .setMessage(R.string.lblhermesDDSidCreated)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                		finish();
                                    }
                                })
                                .show();
                    }
                    else
                    {
                    	// Clears the stored account so a failed registration leaves no account
                    	// behind.
                    	psharedPreference.setAccount("");
                        txtErrorMessage.setVisibility(View.VISIBLE);
                        txtErrorMessage.setTextColor(Color.RED);
                        txtErrorMessage.setText(ErrorMapping.getErrorCodeString(muse_Login_google.this, errorCode));
                    }
                }
            }
        }

    };

    /**
     * Hides the soft keyboard when the user presses on a blank area and returns false, so the
     * touch still reaches the view.
     */
    public class MyOnTouch implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return pageFlip(v, event);
        }

        public boolean pageFlip(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                {
                    Log.d("onTouchEvent","ACTION_DOWN");
                    // Hiding needs a focused view with a window token; with no focus there is no
                    // keyboard to close and nothing is done.
                    if(getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null)
                    {
                        keyboard.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                break;
            }
            return false;
        }

    
    }
    
    

}
