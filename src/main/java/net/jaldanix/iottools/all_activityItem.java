/*
 * Holds one menu row: two icon ids, a main name, two sub names, a number and a disabled flag. Only
 * the flag can change after construction.
 */
package net.jaldanix.iottools;

public class all_activityItem {
	private String str_main_name;
	private String str_sub_name;
	private String str_sub_name2;
	private int int_icLauncher;
	private int int_subicLauncher;
	/**
	 * A boxed Boolean, but it is always set from a primitive, so unboxing it in getDisable never
	 * meets null.
	 */
	private Boolean str_disable;
	private int int_No;

	public all_activityItem(int icLauncher , String str_main_n ,int icLauncher2 , String str_sub_n,String str_sub_n2,boolean disable, int no) {
		str_main_name = str_main_n;
		this.int_icLauncher = icLauncher;
		int_subicLauncher=icLauncher2;
		str_sub_name = str_sub_n;
		str_sub_name2 = str_sub_n2;
		str_disable = disable ;
		int_No =no;
	}

	public String getMainName() {
		return str_main_name;
	}

	public String getSubName() {
		return str_sub_name;
	}
	
	public String getSubName2() {
		return str_sub_name2;
	}
	public int getIcLauncher() {
		return int_icLauncher;
	}
	
	public int getsubIcLauncher() {
		return int_subicLauncher;
	}
	public boolean getDisable() {
		return str_disable;
	}
	public void setDisable(boolean disable) {
		str_disable = disable;
	}
	
	public int getNo() {
		return int_No;
	}

}
