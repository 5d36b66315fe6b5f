/*
 * Parallel lookup tables for the action menu: each index picks one icon, an English title and
 * description, and a Traditional Chinese title and description. All five arrays have 14 entries
 * and must stay aligned, because adding or removing an entry in one array shifts every later
 * index.
 */
package net.jaldanix.iottools;

public class all_ActionStrings {
	/**
	 * Index 0 holds the number 1 rather than a drawable id; it pairs with the Common Function
	 * entry, whose description is empty.
	 */
	public static int icons[] = {
		1, // common
		R.drawable.ic_password1, // change password
		R.drawable.ic_connect1, // connecting
		R.drawable.ic_time, //time
		R.drawable.ic_hermesdds1, //hermesdds
		R.drawable.ic_config, // maintain
		R.drawable.ic_launcher_muse, // muse
		R.drawable.ic_config,
		R.drawable.ic_launcher_athena, // athena
		R.drawable.ic_config,
		R.drawable.ic_launcher_hercules, // hercules
		R.drawable.ic_config,
		R.drawable.ic_config, // device
		R.drawable.ic_ports, // ports
		};
	/**
	 * Titles 7, 9 and 11 repeat Advanced Settings; the entry just before each names the product it
	 * refines (6, 8, 10).
	 */
	public static String actions[] = {
		"Common Function", //0
		"Change Password", //1
		"Change IP address", //2
		"Time Setting", //3
		"Change HermesDDS Settings", //4
		"Maintenance Settings", //5
		"Muse", //6
		"Advanced Settings", //7
		"Athena", //8
		"Advanced Settings", //9
		"Hercules", //10
		"Advanced Settings", //11
		"Device Settings", //12
		"Local Preview"
		};
	public static String details[] = {
		"",
		"Change password used by DCT or Muse clients", //1
		"Set static IP address or use DHCP", //2
		"Set time, NTP server and time zone in the UniGate", //3
		"Change ID, Password, Device etc. for HermesDDS service", //4
		"Restart UniGate or Reset UniGate to factory default", //5
		"", //6
		"Further setting for Muse IO Sharing Software", //7
		"", //8
		"Further setting for Athena File Sharing Software", //9
		"", //10
		"Further setting for Video Hub", //11
		"Add/Modify the device name, account number, password, etc.", //12
		"Preview video screen"
		};
	
	/**
	 * Same order as actions, so index 13 is the local preview title in both.
	 */
	public static String[] actions_TW = {
		"共用功能", //0
		"變更密碼", //1
		"網路設定", //2
		"日期/時間設定", //3
		"HermesDDS設定", //4
		"維護設定", //5
		"Muse", //6
		"進階設定", //7
		"Athena", //8
		"進階設定", //9
		"Hercules", //10
		"進階設定", //11
		"設備設定", //12 
		"區網預覽"
	};
	
	public static String[] details_TW = {
		"",
		"變更管理者及使用者的密碼", //1
		"設定IP位址或使用DHCP", //2
		"設定 UniGate 的時間、NTP伺服器和時區", //3
		"設定HermesDDS服務之帳號、密碼及設備名稱", //4
		"重新啟動 UniGate 或將 UniGate 初始化", //5
		"", //6
		"對 Muse IO Sharing Software 進一步的設定", //7
		"", //8
		"對 Athena File Sharing Software 進一步的設定", //9
		"", //10
		"對 Video Hub 進一步的設定", //11
		"新增/修改設備廠牌、名稱、帳號、密碼等相關資訊", //12
		"預覽影像"
	};
}
