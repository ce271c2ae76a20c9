/*
 * Serializes one visitor's read position into a compact JSON object: "a" holds the numeric id or
 * GUID, "b" the last sequence, and latestChatMessageGuid is added only when set.
 */
package PelsaNia;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMarker {
   public long visitorId;
   public String visitorGuid;
   public int lastSequence;
   public String latestChatMessageGuid;

   public JSONObject toJson() {
      JSONObject jsObj = new JSONObject();

      try {
         // A positive numeric id wins over the GUID
         if(this.visitorId > 0L) {
            jsObj.put("a", this.visitorId);
         } else {
            // If the GUID is also null, org.json's put with a null value leaves key "a" out.
            jsObj.put("a", this.visitorGuid);
         }

         jsObj.put("b", this.lastSequence);
         if(this.latestChatMessageGuid != null) {
            jsObj.put("latestChatMessageGuid", this.latestChatMessageGuid);
         }
      } catch (JSONException e) {
      }

      return jsObj;
   }
}
