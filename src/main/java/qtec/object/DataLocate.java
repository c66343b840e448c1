/*
 * Tracks position in two slots: itemLocate is filled from location providers with a type and
 * radius, and itemLocateUser holds a position the user chose. A user-mode flag picks the slot that
 * getLocation returns and that setAddress labels. setLocateUser turns user mode on; only
 * setUserMode(false) turns it off.
 */
package qtec.object;

import android.location.Location;

import java.util.Vector;

public class DataLocate {
	
    public final static int UPDATE_DISTANCE = 10;
    public Vector<Location> ListLocation = new Vector<Location>( );
    public boolean bNotEnableNetworkProvider = true;
    public ItemLocate itemLocate = new ItemLocate();
    public ItemLocate itemLocateUser = new ItemLocate();
    public enum Type { Network, Passive, Gps }
    
    boolean bUserMode = false;
    
    
    public void setAddress(String str) {
    	if( getUserMode() ) itemLocateUser.setText(str);
    	else 				itemLocate.setText(str);
    }
    public void setLocate(Location Loc, Type type, int radius) {
    	itemLocate.setLocation(Loc);
    	itemLocate.setType(type);
    	itemLocate.setradius(radius);
    }
    public void setLocateUser(Location Loc, String add) {
    	setUserMode(true);
    	itemLocateUser.setLocation(Loc);
    	itemLocateUser.setText(add);
    }
    public void setUserMode(boolean onoff) {
    	bUserMode = onoff;
    }
    public boolean getUserMode() {
    	return bUserMode;
    }
    public ItemLocate getLocation() {
    	return getUserMode() ? itemLocateUser : itemLocate;
    }
    
	/**
	 * Always measures from the provider slot, never the user slot. Returns false when no provider
	 * fix exists yet, and true only past 10 m after truncation: 10.9 m becomes 10 and returns
	 * false.
	 */
	public boolean IsUpdateDistance(Location _loc){
    	boolean rv = false;
    	Location nowLoc = itemLocate.getLocation();
    	if( nowLoc != null ) {
    		int nDistance = (int)nowLoc.distanceTo(_loc);
    		if( nDistance > UPDATE_DISTANCE ) rv = true;
    	}
    	return rv;
    }

}
