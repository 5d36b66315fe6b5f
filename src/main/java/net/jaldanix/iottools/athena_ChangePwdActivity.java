/*
 * Lets the user set a new administrator password. The two entries must match; then the value from
 * EncodeMD5 is wrapped in a SaveAdminPwd XML message, sent through SubmitRequest on the
 * application object, and a dialog reports the outcome. The back key and the header views all
 * finish the activity with result code 10. Dialogs are chosen by number in bulideDialog and shown
 * through showAlertDialog. GetAFSSConfig stores a configuration reply that GetValueByTag later
 * reads, so it must run first.
 */
package net.jaldanix.iottools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class athena_ChangePwdActivity extends Activity implements
		View.OnClickListener {

	private EditText m_txtPwd;
	private EditText m_txtPwdConfirm;
	private Button m_btnSave;
	private Button m_btnInfo;
	private athena_Setting m_pSetting;
    private int m_nOrientation = -1;
	private String m_szSysConfig;
    private ImageView m_IVback;
    private ImageView m_IV_Iclauncher;
    private TextView  m_lblapp_name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.athena_activity_changepwd);

		setTitle(R.string.app_name);

		m_btnSave = (Button) findViewById(R.id.button1);
		m_btnSave.setOnClickListener(this);
		m_btnInfo = (Button) findViewById(R.id.btnInfo);
		m_btnInfo.setOnClickListener(this);

		m_txtPwd = (EditText) findViewById(R.id.editUserName);
		m_txtPwdConfirm = (EditText) findViewById(R.id.editText2);

		// The cast throws ClassCastException unless the application object is an athena_Setting.
		m_pSetting = (athena_Setting)getApplicationContext();

		m_IVback  = (ImageView) findViewById(R.id.IVback);
		m_IV_Iclauncher  = (ImageView) findViewById(R.id.IV_Iclauncher);
		m_lblapp_name = (TextView) findViewById(R.id.lblapp_name);
		
		m_IVback.setOnClickListener(this);
		m_IV_Iclauncher.setOnClickListener(this);
		m_lblapp_name.setOnClickListener(this);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pick the requested orientation only on the first change, then keep it
        if (m_nOrientation == -1) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                m_nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        // If the new configuration is neither landscape nor portrait, m_nOrientation stays -1,
        // which requests an unspecified orientation. For example, if the first change arrives in
        // portrait, landscape is requested, and every later change keeps landscape.
        setRequestedOrientation(m_nOrientation);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent();
            // Both exits, this one and the header views, return result code 10 with an empty
            // intent.
            setResult(10, intent);            
            finish();   
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			MenuItem About = menu.add(0, 1, 0, getString(R.string.lblAbout));
			About.setIcon(android.R.drawable.ic_menu_info_details);
		} catch (Exception ex) {
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			bulideDialog(1);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View arg0) {

		if (arg0 == m_btnSave) {

			String szPwd = m_txtPwd.getText().toString();
			String szPwdConfirm = m_txtPwdConfirm.getText().toString();
			// compareTo returns 0 only for identical strings, so two empty fields also count as a
			// match and are sent.
			if (szPwd.compareTo(szPwdConfirm) != 0) {
				bulideDialog(2);
			} else {
				String szPwdMd5 = m_pSetting.EncodeMD5(szPwd);
				String szXML = "<UniMSG><Command>SaveAdminPwd</Command><Config><Admin>"
						+ szPwdMd5 + "</Admin></Config></UniMSG>";
				String Ret = m_pSetting.SubmitRequest("SaveAdminPwd", szXML);
				// Only this exact reply counts as a failure. Any other text returned by
				// SubmitRequest shows the success dialog.
				if (Ret.compareTo("<UniMSG><Result>Fail</Result></UniMSG>") == 0) {
					bulideDialog(3);
				} else {
					bulideDialog(4);
				}
			}

		} else if (arg0 == m_IVback || arg0 == m_IV_Iclauncher || arg0 == m_lblapp_name) {
            Intent intent = new Intent();
            setResult(10, intent);            
            finish();   
            
		} else if (arg0 == m_btnInfo) {
			bulideDialog(1);
		}
	}

	public void GetAFSSConfig() {
		String szXML = "<UniMSG><Command>GetAFSSConfig</Command></UniMSG>";
		m_szSysConfig = m_pSetting.SubmitRequest("GetAFSSConfig", szXML);
	}

	/**
	 * Returns the text between the first <Admin> and </Admin> in the stored reply, skipping the 7
	 * characters of the opening tag. For "<Admin>abc</Admin>", the positions are 0 and 10, giving
	 * substring(7, 10), which is "abc". If either tag is missing, indexOf gives -1 and substring
	 * throws.
	 */
	public String GetValueByTag() {
		int nPos1 = m_szSysConfig.indexOf("<Admin>");
		int nPos2 = m_szSysConfig.indexOf("</Admin>");
		return m_szSysConfig.substring(nPos1 + 7, nPos2);
	}

	/**
	 * Shows one of four alert dialogs by id: 1 is the about dialog with the version name, 2 is
	 * mismatched entries, 3 is a save failure and 4 is a save success. It always returns null,
	 * because the dialog is shown directly.
	 */
	protected Dialog bulideDialog(int id) {

		switch (id) {
		case 1:
			try {
				// If the package lookup throws, the exception is swallowed and no about dialog
				// appears.
				PackageInfo packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				int versionCode = packageInfo.versionCode;
				String myVerName = packageInfo.versionName;

				showAlertDialog(getString(R.string.app_name),
						getString(R.string.lblVersion) + " " + myVerName
								+ "\n\n" + getString(R.string.lblCopyright),
						R.drawable.ic_launcher);
			} catch (Exception e) {
			}
			break;
		case 2:
			showAlertDialog(getString(R.string.lblWarningTitle),
					getString(R.string.lblPDErrorMessage),
					android.R.drawable.ic_dialog_alert);
			break;
		case 3:
			showAlertDialog(getString(R.string.lblWarningTitle),
					getString(R.string.lblPDChangeErrorMessage),
					android.R.drawable.ic_dialog_alert);
			break;
		case 4:
			showAlertDialog(getString(R.string.lblSuccessedTitle),
					getString(R.string.lblPDChangeOKMessage),
					android.R.drawable.ic_dialog_info);
			break;
		}

		return null;

	}

	private void showAlertDialog(String Title, String message, int icLauncher) {
		new AlertDialog.Builder(this).setTitle(Title).setMessage(message)
				.setIcon(icLauncher)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
