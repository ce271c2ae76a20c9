/*
 * Holds an app-wide, lazily created map in which any code can put, get and remove values under any
 * key. get returns null for a missing key. Neither the map nor getInstance is synchronized.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

public class KeyValueStore {

	private Map map;
	private static KeyValueStore instance;

    public static KeyValueStore getInstance() {
    	if (instance == null) {
    		instance = new KeyValueStore();
		}
        return instance;
    }
    
    
    private KeyValueStore(){
    	map = new HashMap();
    }
    
    public void remove (Object key) {
    	map.remove(key);
    }
    
    public void put (Object key, Object value) {
    	map.put(key, value);
    }
    
    public void clear () {
    	map.clear();
    }

    public Object get(Object key) {
        return map.get(key);
    }

}
