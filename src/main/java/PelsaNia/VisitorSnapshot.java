/*
 * Builds a VisitorSnapshot from a JSON card with one-letter keys. The opt readers give 0 or an
 * empty string for missing keys. The nested "e" and "v" objects are fetched with
 * JsonUtil.getJsonObject and handed to ChatBootstrap.parse and ChatSnapshot.parse. On a
 * JSONException the trace is printed and the partly filled object returned.
 */
package PelsaNia;

import app.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorSnapshot {
   public String chatGuid;
   public int type;
   public int sequence;
   public int status;
   public String text;
   public long timestamp;
   public String visitorGuid;
   public ChatBootstrap payload;
   public ChatSnapshot snapshot;

   public static VisitorSnapshot fromJson(JSONObject card) {
      VisitorSnapshot s = new VisitorSnapshot();

      try {
         s.type = card.optInt("a");
         s.sequence = card.optInt("b");
         s.status = card.optInt("c");
         s.text = card.optString("d");
         s.timestamp = card.optLong("g");
         s.chatGuid = card.optString("g");
         s.visitorGuid = card.optString("visitorGuid");
         // The opt readers above do not throw JSONException, so one can only come from these
         // nested steps, and the fields read above keep their values.
         s.payload = ChatBootstrap.parse(JsonUtil.getJsonObject(card, "e"));
         s.snapshot = ChatSnapshot.parse(JsonUtil.getJsonObject(card, "v"));
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return s;
   }
}
