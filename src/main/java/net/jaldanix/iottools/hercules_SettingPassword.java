/*
 * Lets the user set a new Admin or User password on a gateway device. Two check boxes make the
 * Admin fields and the User fields mutually exclusive. Text watchers check each entry as it is
 * typed. The change button saves the MD5 hash through hercules_Common.SDK. For Admin it also sends
 * a change command over the shared admin socket. A muse_tcpListener thread, started in onCreate
 * and joined in onDestroy, posts the replies to tcpHandler. On an "OK" reply, tcpHandler updates
 * the stored admin password and logs in again through athena_Setting.
 */
package net.jaldanix.iottools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jaldanix.herculestools.hercules_Common;

/**
 * Activity holding all form state in fields that the listeners, the dialogs and the socket reply
 * handler share. All of them run on the main thread, because tcpHandler is created on it.
 */
public class hercules_SettingPassword extends Activity {
    public String tag = "PASSWORD";
    /**
     * Set to true only by onTextChanged when the user types into the new-password field. Dialog 0
     * resets it to false.
     */
    public boolean isAdmin = false;
    public boolean isClient = false;
    /**
     * Written by the text watchers from isPasswordValid; the click handler decides on the
     * special-character flags and field equality instead.
     */
    private boolean isAdminOK = false;
    private boolean isAdminCnfrmOK = false;
    private boolean isUserOK = false;
    private boolean isUserCnfrmOK = false;
    /**
     * Both start as true, so the change button can proceed before anything is typed. Each becomes
     * false while its new-password field holds a rejected character, and the click handler then
     * shows dialog 4.
     */
    private boolean isSpecialCharacter01 = true;
    private boolean isSpecialCharacter02 = true;
    public CheckBox chk_Admin;
    public CheckBox chk_Client;
    public EditText txt_Admin;
    public EditText txt_AdminConfirm;
    public EditText txt_Client;
    public EditText txt_ClientConfirm;
    public Button btn_ChangePwd;
    private ImageView btn_titleback1;
    private ImageView btn_titleback2;
    /**
     * Copy of the Admin confirm field, taken at every click. tcpHandler later stores it as the
     * admin password and uses it to log in.
     */
    private String newPassWord;
    /**
     * True once the change command bytes were written to the socket. It decides the dialog after
     * an Admin save, and it gates timeout counting in tcpHandler.
     */
    boolean cmdPending = false;
    /**
     * Counts "Timeout" replies while a command is pending. Only an "NG" reply resets it.
     */
    int cmdTimeout = 0;
    private String oriAdmPwd = "";
    private String newAdmPwd = "";
    private String oriUsrPwd = "";
    private String newUsrPwd = "";
    private String cmdStrAdmin = "<UniMSG><UserID>Admin</UserID><Pass>" + newAdmPwd + "</Pass></UniMSG>";
    private String cmdStrUser = "<UniMSG><UserID>User/UserID><Pass>" + newUsrPwd + "</Pass></UniMSG>";

    private InputMethodManager keyboard;
    private RelativeLayout m_pSettingPasswordLayout;
    private ScrollView m_scrlview;
    private athena_Setting m_pSetting;


    /**
     * Reader thread on the shared admin socket. It delivers String messages to tcpHandler and must
     * be interrupted and joined before the activity is gone.
     */
    muse_tcpListener tcpEar1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不顯示Title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hercules_activity_password);

        // Registering the listener before setChecked(false) is harmless here. The box starts
        // unchecked, so no callback fires.
        chk_Admin = (CheckBox) findViewById(R.id.chk_Admin);
        chk_Admin.setOnCheckedChangeListener(chkListener);
        chk_Admin.setChecked(false);

        chk_Client = (CheckBox) findViewById(R.id.chk_Client);
        chk_Client.setOnCheckedChangeListener(chkListener);
        chk_Client.setChecked(false);

        txt_Admin = (EditText) findViewById(R.id.txt_newAdmPwd);
        txt_Admin.addTextChangedListener(new CustomTextWatcher(txt_Admin));

        txt_AdminConfirm = (EditText) findViewById(R.id.txt_admPwdConfirm);
        txt_AdminConfirm.addTextChangedListener(new CustomTextWatcher(txt_AdminConfirm));

        txt_Client = (EditText) findViewById(R.id.txt_newClientPwd);
        txt_Client.addTextChangedListener(new CustomTextWatcher(txt_Client));

        txt_ClientConfirm = (EditText) findViewById(R.id.txt_clientPwdConfirm);
        txt_ClientConfirm.addTextChangedListener(new CustomTextWatcher(txt_ClientConfirm));

        btn_ChangePwd = (Button) findViewById(R.id.btn_ChangePwd);
        btn_ChangePwd.setOnClickListener(btnListener);

        // 進來設定頁面時，先將預設值做初始化的動作。
        txt_AdminConfirm.setEnabled(false);
        txt_ClientConfirm.setEnabled(false);

        chk_Admin.setChecked(true);
        // Setting the text again after the check-box callback fires the watchers. onTextChanged
        // ignores it because the field is not focused, so isAdmin stays false.
        txt_Admin.setText("12345");
        txt_AdminConfirm.setText("12345");

        btn_titleback1 = (ImageView) findViewById(R.id.titleback1);
        btn_titleback1.setOnClickListener(btnListener);

        btn_titleback2 = (ImageView) findViewById(R.id.titleback2);
        btn_titleback2.setOnClickListener(btnListener);

        // Kept for MyOnTouch, which hides the soft keyboard when the blank layout or the scroll
        // view is touched.
        keyboard = (InputMethodManager) getSystemService(hercules_SettingPassword.this.INPUT_METHOD_SERVICE);

        // 加入監聽，遇到空白處收起鍵盤
        m_pSettingPasswordLayout = (RelativeLayout) findViewById(R.id.settingpasswordlayout);
        m_pSettingPasswordLayout.setOnTouchListener(new MyOnTouch());

        m_scrlview = (ScrollView) findViewById(R.id.sclview);
        m_scrlview.setOnTouchListener(new MyOnTouch());


        // The application object is cast to athena_Setting, so the app's manifest must declare
        // that class as its Application.
        m_pSetting = (athena_Setting) getApplicationContext();
        // Listens on muse_adminActivity2.admskt, the same socket sendEMEMsg writes to, so replies
        // to the change command arrive in tcpHandler.
        tcpEar1 = new muse_tcpListener(muse_adminActivity2.admskt, tcpHandler, this.getApplicationContext());
        tcpEar1.start();
    }

    /**
     * Closes the screen with RESULT_OK without saving anything.
     */
    public void onLeave() {
        this.setResult(RESULT_OK);
        this.finish();
    }

    /**
     * Keeps exactly one of the two boxes checked. Checking one clears, disables and unchecks the
     * other side. Unchecking one re-checks the other. For example, tapping a checked Admin box
     * unchecks it. This calls chk_Client.setChecked(true), which runs this listener again for
     * Client: the Admin fields are emptied and disabled, and chk_Admin.setChecked(false) is a
     * no-op because the box is already unchecked.
     */
    private CompoundButton.OnCheckedChangeListener chkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == chk_Admin) {
                if (chk_Admin.isChecked()) {
                    txt_Admin.setEnabled(true);
                    // Checking Admin always refills both Admin fields with the default text and
                    // clears any error shown.
                    txt_Admin.setText("12345");
                    txt_Admin.setError(null);
                    txt_AdminConfirm.setEnabled(true);
                    txt_AdminConfirm.setText("12345");
                    txt_AdminConfirm.setError(null);
                    chk_Client.setChecked(false);
                    txt_Client.setEnabled(false);
                    txt_Client.setText("");
                    txt_Client.setError(null);
                    txt_ClientConfirm.setEnabled(false);
                    txt_ClientConfirm.setText("");
                    txt_ClientConfirm.setError(null);
                } else {
                    // Re-entrant call: the Client branch then resets all fields, so the Admin
                    // error clearing below only matters if that branch did not run.
                    chk_Client.setChecked(true);
                    txt_Admin.setError(null);
                    txt_AdminConfirm.setError(null);
                }
            } else if (buttonView == chk_Client) {
                if (chk_Client.isChecked()) {
                    txt_Admin.setEnabled(false);
                    txt_Admin.setText("");
                    txt_Admin.setError(null);
                    txt_AdminConfirm.setEnabled(false);
                    txt_AdminConfirm.setText("");
                    txt_AdminConfirm.setError(null);
                    chk_Admin.setChecked(false);
                    txt_Client.setEnabled(true);
                    txt_Client.setText("");
                    txt_Client.setError(null);
                    txt_ClientConfirm.setEnabled(true);
                    txt_ClientConfirm.setText("");
                    txt_ClientConfirm.setError(null);
                } else {
                    chk_Admin.setChecked(true);
                    txt_Client.setError(null);
                    txt_ClientConfirm.setError(null);
                }
            }
        }
    };


    /**
     * Shared by the change button and both title-back images. The field text is read first, so
     * newPassWord is updated on every click, back clicks included.
     */
    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String pwdAdmin = txt_Admin.getText().toString();
            String adminConfirm = txt_AdminConfirm.getText().toString();
            String pwdUser = txt_Client.getText().toString();
            String userConfirm = txt_ClientConfirm.getText().toString();
            newPassWord = adminConfirm;
            if (view == btn_ChangePwd) {
                // Any rejected character in a new-password field skips all saving and shows dialog
                // 4.
                if (isSpecialCharacter01 && isSpecialCharacter02) {
                    // 不接受特殊字符<>'\"&\\/:?*|
                    if (pwdAdmin.equals(adminConfirm) && (!txt_ClientConfirm.isEnabled())) {
                        // Only the hash is saved locally, but changeOtherPW sends the raw field
                        // text to the device.
                        pwdAdmin = hercules_Common.SDK.MD5(adminConfirm);
                        if (hercules_Common.SDK.SAVE_PASSWORD("Admin", pwdAdmin)) {
                            hercules_Common.loginPwd = pwdAdmin;

                            changeOtherPW();
                            // Dialog 1 (success, then close) only if the command bytes were
                            // written. Otherwise dialog 0 is shown, even though the local save
                            // succeeded.
                            showDialog(cmdPending ? 1 : 0);
                        } else {
                            showDialog(0);
                        }
                    } else if (pwdUser.equals(userConfirm) && (!txt_AdminConfirm.isEnabled())) {
                        pwdUser = hercules_Common.SDK.MD5(userConfirm);

                        if (hercules_Common.SDK.SAVE_PASSWORD("User", pwdUser)) {
                            showDialog(1);
                        } else {
                            showDialog(0);
                        }
                    } else if (pwdAdmin.equals(adminConfirm) && (!pwdAdmin.equals("")) && pwdUser.equals(userConfirm)
                            && (!pwdUser.equals("")) && (!pwdAdmin.equals("")) && (!pwdUser.equals(""))) {
                        // i and j record whether the Admin and User saves succeeded. Both 0 gives
                        // dialog 2, Admin-only success gives 3, and User-only success gives 4.
                        int i = 0;
                        int j = 0;

                        pwdAdmin = hercules_Common.SDK.MD5(adminConfirm);
                        if (hercules_Common.SDK.SAVE_PASSWORD("Admin", pwdAdmin)) {
                            hercules_Common.loginPwd = pwdAdmin;
                            i++;
                        }

                        pwdUser = hercules_Common.SDK.MD5(userConfirm);
                        if (hercules_Common.SDK.SAVE_PASSWORD("User", pwdUser)) {
                            j++;
                        }


                        if (i == 0 && j == 0) {
                            showDialog(2);
                        } else if (i != 0 && j == 0) {
                            showDialog(3);
                        } else if (i == 0 && j != 0) {
                            showDialog(4);
                        }
                    } else {
                        // The pair that did not match decides the dialog: Admin mode gives 2,
                        // Client mode gives 3. Any other enabled state falls back to 2.
                        if (txt_AdminConfirm.isEnabled() && (!txt_ClientConfirm.isEnabled())) {
                            showDialog(2);
                        } else if (txt_ClientConfirm.isEnabled() && (!txt_AdminConfirm.isEnabled())) {
                            showDialog(3);
                        } else {
                            showDialog(2);
                        }
                    }
                } else {

                    showDialog(4);
                }
            } else if (view == btn_titleback1 || view == btn_titleback2) {
                finish();
            }
        }
    };

    /**
     * Managed-dialog callback. The framework caches the returned dialog per id, so each builder
     * below runs once per activity instance, and later showDialog calls reuse it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
            // Save or send failure: the OK button clears the typing flags but keeps the entered
            // text.
            case 0:
                dialog = new AlertDialog.Builder(hercules_SettingPassword.this)
                        .setIcon(R.drawable.ic_launcher_hercules)
                        .setTitle(R.string.cWarning).setMessage(getString(R.string.FuncNetError))
                        .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                isAdmin = false;
                                isClient = false;
                                dialog.dismiss();
                            }
                        }).show();
                break;
            // Success: closing the dialog ends the activity with RESULT_OK.
            case 1:
                dialog = new AlertDialog.Builder(hercules_SettingPassword.this)
                        .setIcon(R.drawable.ic_launcher_hercules)
                        .setTitle(R.string.cInformation).setMessage(getString(R.string.FuncSucceed))
                        .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        }).show();
                break;
            // Format or mismatch warnings 2 and 3 clear all four fields, so the user must retype
            // both entries.
            case 2:
                dialog = new AlertDialog.Builder(hercules_SettingPassword.this)
                        .setIcon(R.drawable.ic_launcher_hercules)
                        .setTitle(R.string.cWarning).setMessage(getString(R.string.FuncPwdFormatError))
                        .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                txt_Admin.setText("");
                                txt_AdminConfirm.setText("");
                                txt_Client.setText("");
                                txt_ClientConfirm.setText("");
                            }
                        }).show();
                break;
            case 3:
                dialog = new AlertDialog.Builder(hercules_SettingPassword.this)
                        .setIcon(R.drawable.ic_launcher_hercules)
                        .setTitle(R.string.cWarning).setMessage(getString(R.string.FuncPwdFormatError))
                        .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                txt_Admin.setText("");
                                txt_AdminConfirm.setText("");
                                txt_Client.setText("");
                                txt_ClientConfirm.setText("");
                            }
                        }).show();
                break;
            // Rejected-character warning; it also clears all four fields.
            case 4:
                dialog = new AlertDialog.Builder(hercules_SettingPassword.this)
                        .setIcon(R.drawable.ic_launcher_hercules)
                        .setTitle(R.string.cWarning).setMessage(getString(R.string.strUnAcceptable))
                        .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                txt_Admin.setText("");
                                txt_AdminConfirm.setText("");
                                txt_Client.setText("");
                                txt_ClientConfirm.setText("");
                            }
                        }).show();
                break;
            // Same format warning as 2 and 3, but it leaves the fields untouched.
            case 5:
                dialog = new AlertDialog.Builder(hercules_SettingPassword.this)
                        .setIcon(R.drawable.ic_launcher_hercules)
                        .setTitle(R.string.cWarning).setMessage(getString(R.string.FuncPwdFormatError))
                        .setPositiveButton(getString(R.string.cOK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                break;

        }
        return dialog;
    }

    /**
     * One instance per field. It dispatches on the watched view's id, so a single class serves all
     * four inputs.
     */
    public class CustomTextWatcher implements TextWatcher {
        private View m_view;

        public CustomTextWatcher(View view) {
            m_view = view;
        }

        public void afterTextChanged(Editable s) {
            // Each check runs only while the matching check box is enabled. The checked state is
            // not consulted, and chkListener never disables the boxes.
            switch (m_view.getId()) {
                case R.id.txt_newAdmPwd:
                    // 因為密碼是選填，只要有輸入才去判斷密碼是否有效。
                    if (chk_Admin.isEnabled()) {
                        if (!txt_Admin.getText().toString().equals("")) {
                            // An empty entry counts as acceptable, so clearing a field removes its
                            // error.
                            isAdminOK = isPasswordValid(s.toString());
                        } else {
                            isAdminOK = true;
                        }
                        if (!isAdminOK) {
                            txt_Admin.setError(
                                    getString(R.string.lblNewAdminPwd) + " " + getString(R.string.lblIsNotValid));
                        } else {
                            txt_Admin.setError(null);
                        }

                        // Set after the validity error, so whatever this check decides (error or
                        // null) is the error left on the field.
                        isSpecialCharacter01 = isSpecialCharacter(s.toString());
                        if (isSpecialCharacter01 == false) {
                            txt_Admin.setError(getString(R.string.strUnAcceptable));
                        } else {
                            txt_Admin.setError(null);
                        }
                    }
                    break;
                // The confirm fields are only checked for validity. Rejected characters in them do
                // not touch the special-character flags, and the click handler catches them only
                // through the equality test.
                case R.id.txt_admPwdConfirm:
                    // 因為密碼是選填，只要有輸入才去判斷確認密碼是否有效。
                    if (chk_Admin.isEnabled()) {
                        if (!txt_AdminConfirm.getText().toString().equals("")) {
                            isAdminCnfrmOK = isPasswordValid(s.toString());
                        } else {
                            isAdminCnfrmOK = true;
                        }
                        if (!isAdminCnfrmOK) {
                            txt_AdminConfirm.setError(
                                    getString(R.string.lblCnfrmAdminPwd) + " " + getString(R.string.lblIsNotValid));
                        } else {
                            txt_AdminConfirm.setError(null);
                        }
                    }
                    break;
                case R.id.txt_newClientPwd:
                    // 因為密碼是選填，只要有輸入才去判斷密碼是否有效。
                    if (chk_Client.isEnabled()) {
                        if (!txt_Client.getText().toString().equals("")) {
                            isUserOK = isPasswordValid(s.toString());
                        } else {
                            isUserOK = true;
                        }
                        if (!isUserOK) {
                            txt_Client.setError(
                                    getString(R.string.lblNewClntPwd) + " " + getString(R.string.lblIsNotValid));
                        } else {
                            txt_Client.setError(null);
                        }

                        isSpecialCharacter02 = isSpecialCharacter(s.toString());
                        if (isSpecialCharacter02 == false) {
                            txt_Client.setError(getString(R.string.strUnAcceptable));
                        } else {
                            txt_Client.setError(null);
                        }
                    }
                    break;
                case R.id.txt_clientPwdConfirm:
                    // 因為密碼是選填，只要有輸入才去判斷確認密碼是否有效。
                    if (chk_Client.isEnabled()) {
                        if (!txt_ClientConfirm.getText().toString().equals("")) {
                            isUserCnfrmOK = isPasswordValid(s.toString());
                        } else {
                            isUserCnfrmOK = true;
                        }
                        if (!isUserCnfrmOK) {
                            txt_ClientConfirm.setError(
                                    getString(R.string.lblCnfrmClntPwd) + " " + getString(R.string.lblIsNotValid));
                        } else {
                            txt_ClientConfirm.setError(null);
                        }
                    }
                    break;
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Only acts on a focused field, so setText from chkListener or the dialogs does not enable
         * the confirm fields. Typing the first character of a new password is what enables its
         * confirm field.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (m_view.isFocused()) {
                switch (m_view.getId()) {
                    case R.id.txt_newAdmPwd:
                        txt_AdminConfirm.setEnabled(true);
                        isAdmin = true;
                        break;
                    case R.id.txt_newClientPwd:
                        txt_ClientConfirm.setEnabled(true);
                        isClient = true;
                        break;
                }
            }
        }
    }

    public boolean isPasswordValid(String pwd) {
        String regExpn = "[A-Za-z0-9]+";
        CharSequence inputStr = pwd;
        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        pattern.matcher(inputStr);
        // 任何密碼皆視為有效
        return true;
    }

    /**
     * Returns true when the string contains none of the characters in the class. The caret is also
     * rejected, because only the first ^ negates and the others are literal. The * quantifier
     * makes an empty string match. For example, "ab12" gives true and "ab:c" gives false.
     */
    public boolean isSpecialCharacter(String str) {
        String regExpn = "^[^<^>^'^\"^&^\\\\^/^:^?^\\*^|]*$";
        CharSequence inputStr = str;

        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();
    }

    /**
     * Attached to both the layout and the scroll view.
     */
    public class MyOnTouch implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            return pageFlip(v, event);
        }

        public boolean pageFlip(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Log.d("onTouchEvent", "ACTION_DOWN");
                        if (hercules_SettingPassword.this.getCurrentFocus() != null) {
                            if (hercules_SettingPassword.this.getCurrentFocus().getWindowToken() != null) {
                                keyboard.hideSoftInputFromWindow(
                                        hercules_SettingPassword.this.getCurrentFocus().getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }
                    break;
            }
            // Returning false leaves the touch unconsumed, so the scroll view still scrolls after
            // the keyboard is hidden.
            return false;
        }
    }

    /**
     * Writes the string's bytes in the platform default charset to the shared admin socket.
     * Returns false only when getOutputStream or write throws IOException.
     */
    protected boolean sendEMEMsg(String str) {
        OutputStream ostrm;

        try {
            ostrm = muse_adminActivity2.admskt.getOutputStream();
            ostrm.write(str.getBytes());
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @SuppressLint("SimpleDateFormat")
    protected String makeEMECmd(String str) {
        // 產生EME命令字串
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strTime = sdf.format(new Date());
        String val = String.format(
                "<?xml version='1.0' encoding='UTF-8'?><UniMSG><AlarmSource>%s</AlarmSource><TagID>%s</TagID><TagName>%s</TagName><Type>%s</Type><Description>%s</Description><Time>%s</Time><Value>%s</Value></UniMSG>",
                "Muse Tools APP", "", "", "", str, strTime, "");
        return val;
    }

    /**
     * Sends a pipe-separated command of the current admin password and the new one. For example,
     * current "abc" and new "12345" give "CHANGE ADMIN PASSWORD|abc|12345". cmdPending records
     * whether the write succeeded; the device's answer arrives later in tcpHandler.
     */
    private void changeOtherPW() {
        // Change GW PW
        String curpin = muse_adminActivity2.adminPassword;
        String newpin = txt_Admin.getText().toString();
        String str = "CHANGE ADMIN PASSWORD|" + curpin + "|" + newpin;
        cmdPending = sendEMEMsg(makeEMECmd(str));
    }

    @SuppressLint("HandlerLeak")
    public Handler tcpHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Replies that arrive after finish() are dropped, so views and dialogs of a closing
            // activity are not touched.
            if (isFinishing()) return;
            String str = (String) msg.obj;
            if (str.contains("Timeout")) {
                if (cmdPending) {
                    cmdTimeout++;

                    // The second timeout while a command is pending gives up: pending is cleared
                    // and the listener is stopped. For example, two consecutive "Timeout" replies
                    // after a send stop it.
                    if (cmdTimeout >= 2) {
                        cmdPending = false;
                        tcpEar1.interrupt();
                    }
                }
            } else if (str.contains("OK")) {
                // The listener is stopped on the first OK, so later replies on this screen are not
                // received.
                tcpEar1.interrupt();

                // Only an Admin change updates the stored login. A User change does nothing
                // further here.
                if (chk_Admin.isChecked() == true) {
                    SharedPreferences Login_pass = getSharedPreferences("Login_pass", 0);
                    // muse_adminActivity2.udpstr is split on '|', and the IP and NAME fields are
                    // picked by the indexes in muse_MainActivity.udpField. A shorter string throws
                    // ArrayIndexOutOfBoundsException.
                    String[] tks = muse_adminActivity2.udpstr.split("\\|");
                    String ip = tks[muse_MainActivity.udpField.IP.value()];
                    String server_NameString = tks[muse_MainActivity.udpField.NAME.value()];
                    muse_adminActivity2.adminPassword = newPassWord;
                    // The saved-password flag is keyed by the device name plus "_isSave". Only
                    // when it is true is the remembered password, keyed by the device name,
                    // replaced with the Admin field text.
                    boolean isSavePass = Login_pass.getBoolean(server_NameString + "_isSave", false);
                    //密碼有記住
                    if (isSavePass) {
                        SharedPreferences.Editor PE = Login_pass.edit();
                        PE.putString(server_NameString, txt_Admin.getText().toString());
                        PE.commit();
                    }

                    // When already logged in, the new hash is first submitted with SaveAdminPwd.
                    // The re-login below runs only if the exact failure reply is not returned.
                    if (muse_adminActivity2.athena_login) {
                        //執行原有流程，更改密碼
                        String szPwdMd5 = m_pSetting.EncodeMD5(newPassWord);
                        String szXML;
                        szXML = "<UniMSG><Command>SaveAdminPwd</Command><Config><Admin>" + szPwdMd5 + "</Admin></Config></UniMSG>";
                        if (m_pSetting.SubmitRequest("SaveAdminPwd", szXML).compareTo("<UniMSG><Result>Fail</Result></UniMSG>") == 0) {
                            Log.i("測試修改密碼", "athena pw error");
                        } else {
                            //執行登入
                            int nError = m_pSetting.Login(ip, 8016, "Admin", newPassWord);
                            Log.i("測試修改密碼", "athena pw OK,ip=" + ip + ",nError=" + nError);
                            if (nError == 0)    //密碼成功
                            {
                                muse_adminActivity2.athena_login = true;
                                muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(true);

                                m_pSetting.GetGWType();

                            } else {
                                muse_adminActivity2.athena_login = false;
                                muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(false);

                                //不做事，等待使用者手動連線
                            }

                        }
                    } else {
                        // When not logged in, it skips the save request and only tries the login
                        // with the new password.
                        int nError = m_pSetting.Login(ip, 8016, "Admin", newPassWord);
                        if (nError == 0)    //密碼成功
                        {
                            muse_adminActivity2.athena_login = true;
                            muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(true);

                            m_pSetting.GetGWType();

                        } else {
                            muse_adminActivity2.athena_login = false;
                            muse_adminActivity2.m_clickAthena_LinerLayout.setEnabled(false);

                            //不做事，等待使用者手動連線
                        }
                    }
                }
            } else if (str.contains("NG")) {
                cmdPending = false;
                cmdTimeout = 0;
            } else if (str.contains("Disconnected")) {
            }
        }
    };

    /**
     * Interrupts the listener and waits for it to end before tearing down. join blocks the main
     * thread until the listener thread returns.
     */
    @Override
    protected void onDestroy() {
        tcpEar1.interrupt();
        try {
            tcpEar1.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
