package PelsaNia;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMarker {
   public long chatId;
   public String chatGuidFallback;
   public int unreadCount;
   public String latestChatMessageGuid;

   /**
    * JSON errors are swallowed, so a partly built object can come back.
    */
   public JSONObject toJson() {
      JSONObject jsObj = new JSONObject();

      try {
         // A positive numeric id wins over the GUID
         if(this.chatId > 0L) {
            jsObj.put("a", this.chatId);
         } else {
            // A null GUID leaves "a" out, since org.json drops a key put with a null value.
            jsObj.put("a", this.chatGuidFallback);
         }

         jsObj.put("b", this.unreadCount);
         if(this.latestChatMessageGuid != null) {
            jsObj.put("latestChatMessageGuid", this.latestChatMessageGuid);
         }
      } catch (JSONException e) {
      }

      return jsObj;
   }
}
