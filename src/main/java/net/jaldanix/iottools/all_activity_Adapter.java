/*
 * Binds all_activityItem entries to list rows and chooses, per item, between a main-title layout
 * and a subtitle layout. getView inflates a row once per position, stores it in PosViewMap with a
 * DeviceHolder attached as its tag, and on later calls fetches that same row and binds it again.
 * notifyDataSetChanged empties the cache before delegating, so every row is inflated again after
 * the data changes.
 */
package net.jaldanix.iottools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class all_activity_Adapter  extends ArrayAdapter<all_activityItem> {

    Context context;
    int ResourceId;
    List<all_activityItem> deviceList;
	
    /**
     * Maps each position to the one row built for it. Rows come from here rather than from
     * convertView, so the map ends up holding one entry for each position shown.
     */
    HashMap<Integer, View> PosViewMap = new HashMap<Integer, View>();
    
	public  all_activity_Adapter(Context context, int resource, List<all_activityItem> devices) {
		super(context, resource, devices);
		this.context = context;
        this.ResourceId = resource;
        this.deviceList = devices;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		 View row;
		 DeviceHolder DHolder;

        // A row exists only after a first call for this position. Without one, the row is inflated
        // and its child views are looked up once and kept in the holder.
        if (PosViewMap.get(position)== null) {

        	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = inflater.inflate(ResourceId, parent, false);    
        
	        DHolder = new DeviceHolder();
	        
	        DHolder.mainTitleLayout= (LinearLayout)row.findViewById(R.id.titleMainFunction);
	        DHolder.submainTitleLayout= (LinearLayout)row.findViewById(R.id.subtitleMainFunction);

	        DHolder.main_Img = (ImageView)row.findViewById(R.id.titleicon);
	        DHolder.subMain_Img = (ImageView)row.findViewById(R.id.subtitleicon);
	        
	        DHolder.title_TV = (TextView)row.findViewById(R.id.title_tv);
	        DHolder.subtitle_TV = (TextView)row.findViewById(R.id.subtitle_tv);
	        DHolder.subtitle_TV2 = (TextView)row.findViewById(R.id.subtitle_tv2);
	
	        DHolder._position = position;
	        PosViewMap.put(position, row);

	        row.setTag(DHolder);
        
        } else {
        	row = PosViewMap.get(position);
        	DHolder = (DeviceHolder)row.getTag();
        }
 
        all_activityItem item = getItem(position);
        
        // An empty second subtitle selects the main-title layout. For example, an item with
        // subName2 "" and icon 1 shows only its main title text, with the image hidden.
        if(item.getSubName2().equals("")){
        	
        	  DHolder.submainTitleLayout.setVisibility(View.GONE);
             
        	  DHolder.mainTitleLayout.setVisibility(View.VISIBLE);
        	  
          	  if(item.getIcLauncher() == 1){
        		 DHolder.main_Img.setVisibility(View.GONE);
        	  }else{
        	     DHolder.main_Img.setImageResource(item.getIcLauncher());        	   
        	  }
              
              DHolder.title_TV.setText(item.getMainName());
              
        }else{

        	  DHolder.submainTitleLayout.setVisibility(View.VISIBLE);
             
        	  DHolder.mainTitleLayout.setVisibility(View.GONE);
        	  
        	  DHolder.subMain_Img.setImageResource(item.getsubIcLauncher());
        	
        	  DHolder.subtitle_TV.setText(item.getSubName());
        	  DHolder.subtitle_TV2.setText(item.getSubName2());

        }
        
        DHolder._position = position;

		return row;
        
    }
	
	@Override
    public void notifyDataSetChanged (){
    	// Dropping the cached rows makes getView inflate fresh ones, so a position that now holds
    	// another item does not keep the old row's visibility settings.
    	PosViewMap.clear();
    	super.notifyDataSetChanged ();
    }
	
	public  static class DeviceHolder {
		LinearLayout mainTitleLayout; 
		LinearLayout submainTitleLayout; 
		
		ImageView main_Img;
		ImageView subMain_Img;
		
		TextView title_TV;
		TextView subtitle_TV;
		TextView subtitle_TV2;
		
		int _position;
	}
}
