/*
 * Fetches the contacts matching one identity type and value for a site from the portal, using a
 * NetClientGet request with a 15-second limit. Each contact's identities are flattened into one
 * Vector and passed to the listener. An onResponse callback or any parsing failure reaches the
 * listener's onError.
 */
package app.cache;

import android.net.Uri;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.ContactIdentity;
import com.elvavia.livechat.network.NetClientGet;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFetcher {
   private ContactListener listener;
   private String contactsPath = "/api/global/contacts/";

   public ContactFetcher(ContactListener listener) {
      this.listener = listener;
   }

   public void fetchContacts(int siteId, String identityType, String identityValue) {
      // Both identity values go through Uri.encode so spaces, ampersands and the like cannot break
      // the query string; siteId is an int and is appended as is.
      String addr = GlobalBean.getInstance().getPortalPath() + this.contactsPath + "?siteId=" + siteId + "&contactIdentityType=" + Uri.encode(identityType) + "&contactIdentityValue=" + Uri.encode(identityValue);
      NetClientGet httpGet = new NetClientGet(addr, 15000, new com.elvavia.livechat.network.MessageListener() {
         @Override
         public void onResponse(String responseString, int status, String type) {
            // Every onResponse callback is reported as an error, with the response body as the
            // message.
            ContactFetcher.this.listener.onError(responseString);
         }

         @Override
         public void onMessage(String text) {
            try {
               JSONObject jsObj = new JSONObject(text);
               Vector contacts = new Vector();
               JSONArray con = jsObj.getJSONArray("contacts");

               // Collect the identities of every returned contact
               for(int i = 0; i < con.length(); ++i) {
                  JSONObject c = con.getJSONObject(i);
                  // Identities from all contacts land in one Vector, so which contact each came
                  // from is not kept.
                  contacts.addAll(ContactIdentity.fromJsonArray(c.getJSONArray("contactIdentities")));
               }

               ContactFetcher.this.listener.onContactsLoaded(contacts);
            } catch (Exception e) {
               // Covers malformed JSON and a missing "contacts" or "contactIdentities" array;
               // getMessage may be null.
               ContactFetcher.this.listener.onError(e.getMessage());
            }

         }
      });
      // Nothing is sent until start() is called; results arrive only through the listener.
      httpGet.start();
   }
}
