package PelsaNia;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatState {
   public int id;
   public String owner;
   public Vector markers;
   public Vector offlineMessages;
   public String state;

   /**
    * Both vectors must be non-null and hold only ChatMarker and OfflineMessage items. Otherwise a
    * runtime exception escapes, as only JSONException is caught. Empty vectors give empty arrays.
    */
   public String toJson() {
      JSONObject jsObj = new JSONObject();

      try {
         jsObj.put("a", this.id);
         jsObj.put("o", this.owner);
         jsObj.put("s", this.state);
         JSONArray array = new JSONArray();

         int i;
         for(i = 0; i < this.markers.size(); ++i) {
            ChatMarker marker = (ChatMarker)this.markers.elementAt(i);
            array.put(marker.toJson());
         }

         jsObj.put("l", array);
         // A fresh array, so markers and messages never share one.
         array = new JSONArray();

         for(i = 0; i < this.offlineMessages.size(); ++i) {
            OfflineMessage message = (OfflineMessage)this.offlineMessages.elementAt(i);
            array.put(message.toJson());
         }

         jsObj.put("m", array);
      } catch (JSONException e) {
      }

      return jsObj.toString();
   }
}
