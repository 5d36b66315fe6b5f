/*
 * Turns a status code string into a localized message. The letter in the code picks one of three
 * code tables and its matching string-array resource, and the code's position in the table indexes
 * that array. Each resource array must list its messages in the same order as its table, with at
 * least as many entries.
 */
package net.jaldanix.WebServices;

import android.content.Context;

import net.jaldanix.iottools.R;

public class ErrorMapping {

    private static final String[] ErrorString = {
    	"E00001", "E00002", "E00003", "E00004", "E00005",  "E00006",  "E00007", "E00008",
    };
    
    private static final String[] WarnigString = {
    	"W00001", "W00002", "W00003",  "W00004",  "W00005",  "W00006", "W00007",
    	"W00008", "W00009", "W00010", "W00011", "W00012", "W00013", "W00014", "W00015",
    	"W00016", "W00017", "W00018", "W00019", "W00020", "W00021",
    };
    
    private static final String[] InfoString = {
        	"I00001", "I00002", "I00003",  "I00004",  "I00005",  "I00006", "I00007",
        	"I00008", "I00009", "I00010", "I00011", "I00012", "I00013", "I00014", "I00015",
    };
	
	public static String getErrorCodeString(Context context, String errorCode){
		int i = 0;
		String[] sz;
		
		// lastIndexOf only tests whether the letter appears anywhere in the code, and E is tested
		// before W and I. So "W00003" maps to index 2 of WebServicesWarning, and a code with no
		// matching entry falls through to Code_not_found. A null errorCode throws
		// NullPointerException.
		if(errorCode.lastIndexOf("E") != -1){
			sz = context.getResources().getStringArray(R.array.WebServicesError);
			for (String code : ErrorString){
				if(code.equals(errorCode))
					return sz[i];
				i++;
			}
		}
		else if(errorCode.lastIndexOf("W") != -1){
			sz = context.getResources().getStringArray(R.array.WebServicesWarning);
			for (String code : WarnigString){
				if(code.equals(errorCode))
					return sz[i];
				i++;
			}
		}
		else if(errorCode.lastIndexOf("I") != -1){
			sz = context.getResources().getStringArray(R.array.WebServicesInfo);
			for (String code : InfoString){
				if(code.equals(errorCode))
					return sz[i];
				i++;
			}
		}
		return context.getResources().getString(R.string.Code_not_found);
	}
}
