/*
 * Points WebServicesApi_hercules at R.string.WSServer, wires the buttons and list, and loads the
 * friend list with Member_Share_List. The add button checks the address, calls Member_Share_Add
 * and reloads the list on success. Each row's checkbox calls Member_Share_Add or
 * Member_Share_Remove for that friend. mData holds the rows that FriendList draws, and an accepted
 * change is written back into a row so a redraw keeps its tick.
 */
package net.jaldanix.iottools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jaldanix.WebServices.ErrorMapping;
import net.jaldanix.WebServices.WebServicesApi_hercules;

/**
 * Shares the Hercules device the credential store names (deviceName/deviceId, set by the caller
 * together with the account and password) with other HermesDDS members: invite one by e-mail;
 * the friend list shows who the device is shared with, and unticking a friend stops sharing.
 */
public class hercules_ShareDevices extends Activity
{
	private SharedPreferences prefs;
	private EditText txt_eMailAddress;
	private Button btn_list_add;
	private TextView txt_FriendNotFound;
	private ListView listFriends;
	private ImageView btn_titleback1;
	private ImageView btn_titleback2;
	private FriendList m_adapter;
	// each friend: e-mail, nickname, "Y" while the device is shared with them
	private List<String[]> mData = new ArrayList<String[]>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hercules_activity_share_devices);

		// Static, so later WebServicesApi_hercules requests from any screen use this address too;
		// it is set before LoadFriends sends the first request.
		WebServicesApi_hercules.m_strNameSpace = getString(R.string.WSServer);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		txt_eMailAddress = (EditText)findViewById(R.id.txt_eMailAddress);
		btn_list_add = (Button)findViewById(R.id.btn_list_add);
		btn_list_add.setOnClickListener(btnListener);
		txt_FriendNotFound = (TextView)findViewById(R.id.txt_FriendNotFound);
		btn_titleback1 = (ImageView)findViewById(R.id.titleback1);
		btn_titleback1.setOnClickListener(btnListener);
		btn_titleback2 = (ImageView)findViewById(R.id.titleback2);
		btn_titleback2.setOnClickListener(btnListener);

		listFriends = (ListView)findViewById(R.id.listFriends);
		m_adapter = new FriendList(this);
		listFriends.setAdapter(m_adapter);

		LoadFriends();
	}

	private View.OnClickListener btnListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (v == btn_list_add)
			{
				String email = txt_eMailAddress.getText().toString().trim();
				// Hides the not-found notice from an earlier attempt before the new one.
				txt_FriendNotFound.setVisibility(View.GONE);
				if (!isEmailValid(email))
				{
					txt_eMailAddress.setError(getString(R.string.lblEMali) + " " + getString(R.string.lblIsNotValid));
					return;
				}
				Bundle bundle = new WebServicesApi_hercules(hercules_ShareDevices.this, "Member_Share_Add").webServiceRequest(email);
				String errorCode = bundle.getString("errorCode");
				// Success is an errorCode containing "I" anywhere, e.g. I00006; webServiceRequest
				// never returns null, so errorCode is always set.
				if (errorCode.lastIndexOf("I") != -1)
				{
					// Reloads from the server instead of adding a row locally, so the new friend
					// shows with the nickname the server holds.
					txt_eMailAddress.setText("");
					LoadFriends();
				}
				else if (errorCode.equals("W00019"))
				{
					txt_FriendNotFound.setVisibility(View.VISIBLE);
				}
				else
				{
					showError(errorCode);
				}
			}
			else if (v == btn_titleback1 || v == btn_titleback2)
			{
				finish();
			}
		}
	};

	// The members the device is shared with, as the cloud has them.
	private void LoadFriends()
	{
		// Member_Share_List takes no argument, so null is passed; the device id comes from the
		// getDeviceId hook.
		Bundle bundle = new WebServicesApi_hercules(this, "Member_Share_List").webServiceRequest(null);
		String errorCode = bundle.getString("errorCode");
		// On failure, the rows loaded earlier stay on screen.
		if (errorCode.lastIndexOf("I") == -1)
		{
			showError(errorCode);
			return;
		}
		mData.clear();
		// A missing memberCount reads as 0, giving an empty list; every listed member starts
		// ticked, since the list holds those the device is shared with.
		for (int i = 0; i < bundle.getInt("memberCount"); i++)
		{
			Bundle friend = bundle.getBundle("member" + String.valueOf(i));
			mData.add(new String[] { friend.getString("account"), friend.getString("nickName"), "Y" });
		}
		m_adapter.notifyDataSetChanged();
	}

	// Ticking shares the device with the friend again, unticking stops sharing it.
	private void ShareWith(CheckBox chk, String[] friend)
	{
		// A CheckBox toggles before its click listener runs, so isChecked is already the state the
		// user asked for.
		boolean share = chk.isChecked();
		Bundle bundle = new WebServicesApi_hercules(this, share ? "Member_Share_Add" : "Member_Share_Remove").webServiceRequest(friend[0]);
		String errorCode = bundle.getString("errorCode");
		if (errorCode.lastIndexOf("I") != -1)
		{
			friend[2] = share ? "Y" : "N";
		}
		else
		{
			// When the call fails, the tick goes back to its state before the click.
			chk.setChecked(!share);
			showError(errorCode);
		}
	}

	private void showError(String errorCode)
	{
		new AlertDialog.Builder(hercules_ShareDevices.this)
			.setIcon(R.drawable.ic_information)
			.setTitle(R.string.cInformation)
			.setMessage(ErrorMapping.getErrorCodeString(hercules_ShareDevices.this, errorCode))
			.setPositiveButton(R.string.btnOK, null)
			.show();
	}

	public boolean isEmailValid(String email)
	{
		// The whole string must match: a.b@c-d.org passes, while a@b fails because the part after
		// @ needs at least one dot.
		String regExpn = "\\w+([-+.\']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Draws mData directly, so a change to mData shows only after notifyDataSetChanged.
	 */
	public class FriendList extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public FriendList(Context context)
		{
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mData.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Reuses a recycled row view when one is given and inflates only new rows.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.hercules_item_friends, null);
			}
			final String[] friend = mData.get(position);
			final CheckBox chk_friend = (CheckBox) convertView.findViewById(R.id.chk_friend);
			((TextView) convertView.findViewById(R.id.txt_FriendNickname)).setText(friend[1]);
			((TextView) convertView.findViewById(R.id.txt_FriendEmail)).setText(friend[0]);
			chk_friend.setChecked(friend[2].equals("Y"));
			// A new listener is set on every bind, replacing the one for the friend this view
			// showed before, so a recycled row acts on its current friend.
			chk_friend.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ShareWith(chk_friend, friend);
				}
			});
			return convertView;
		}
	}
}
