/*
 * Builds the JSON string for a chat state. Site id goes under "a", operator under "o" and session
 * key under "s". Each marker's JSON goes in order under "l", and each offline message's JSON under
 * "m". A JSONException leaves a partial object.
 */
package PelsaNia;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatState {
   public int siteId;
   public String operatorId;
   public Vector markers;
   public Vector entries;
   public String sessionKey;

   public String toJson() {
      JSONObject jsObj = new JSONObject();

      try {
         jsObj.put("a", this.siteId);
         jsObj.put("o", this.operatorId);
         jsObj.put("s", this.sessionKey);
         JSONArray array = new JSONArray();

         int i;
         // Elements must be ChatMarker; any other type throws ClassCastException, which the
         // JSONException catch does not stop.
         for(i = 0; i < this.markers.size(); ++i) {
            ChatMarker marker = (ChatMarker)this.markers.elementAt(i);
            array.put(marker.toJson());
         }

         jsObj.put("l", array);
         // A new array is needed because the marker array is already stored under "l"; appending
         // messages to it would put them there too.
         array = new JSONArray();

         for(i = 0; i < this.entries.size(); ++i) {
            OfflineMessage message = (OfflineMessage)this.entries.elementAt(i);
            array.put(message.toJson());
         }

         jsObj.put("m", array);
      } catch (JSONException e) {
      }

      return jsObj.toString();
   }
}
