/*
 * Holds one path entry's name, path, type and size strings, fixed at construction. It also has a
 * selection flag that starts false and an integer done value that starts at 0. Only those last two
 * can change later, through selected and done.
 */
package net.jaldanix.iottools;

public class athena_PathItem
{
	private String str_name,str_path,str_type,str_size;
	private boolean b_selected;
	/**
	 * Takes any int passed to done; no range is checked.
	 */
	private int n_done;
    public athena_PathItem(String name, String path, String type, String size)
    {
        str_name = name;
        str_path = path;
        str_type = type;
        str_size = size;
        b_selected = false;
        n_done = 0;
    }

    public String getname()
    {
        return str_name;
    }
    
    public String getsize()
    {
        return str_size;
    }
    
    
    public String getpath()
    {
        return str_path;
    }

    public String gettype()
    {
        return str_type;
    }
    
    public boolean getselected()
    {
        return b_selected;
    }
    
  public int getdone()
    {
        return n_done;
    }

    public void selected(boolean selected)
    {
        b_selected = selected;
    }
    
  public void done(int done)
    {
        n_done = done;
    }
    
}
