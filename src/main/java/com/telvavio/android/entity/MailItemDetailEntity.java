/*
 * Parses the message detail response: toObject reads error and builds a MailDetail from the
 * notification value, which holds id, title and url. The getters and setters only expose the two
 * public fields. Parse errors are printed and swallowed, so an entity is always returned, but
 * notification is null when the key is missing or could not be parsed.
 */
package com.telvavio.android.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class MailItemDetailEntity extends BaseEntity {

    private static final long serialVersionUID = -3383333299093630364L;

    public String error ;

    public MailDetail notification ;

    public String getError()
    {
         return error;
    }

    public void setError(String error)
    {
         this.error = error;
    }

    public MailDetail getNotification()
    {
         return notification;
    }

    public void setNotification(MailDetail notification)
    {
         this.notification = notification;
    }

    public static MailItemDetailEntity toObject(String jsonData)
     {
          MailItemDetailEntity entity = new MailItemDetailEntity();
          try
          {
               JSONObject json = new JSONObject(jsonData);
               if (json.has("error"))
               {
                    entity.error = json.get("error").toString();
               }
               if (json.has("notification"))
               {
                   // The value is fetched as text and parsed again into its own JSONObject before
                   // MailDetail reads it; if that text is not a JSON object, the exception leaves
                   // notification null.
                   JSONObject subjson = new JSONObject(json.getString("notification"));
                   entity.notification = new MailDetail(subjson);
               }
          } 
          catch (JSONException e)
          {
              e.printStackTrace();
          }
         
          return entity;
     }


    public static class MailDetail
      {
         public String id ;
         public String title  ;
         public String url    ;
         
         public MailDetail(JSONObject jsondata)
         {
              try
              {
                   if (jsondata.has("id"))
                         this.id = jsondata.getString("id");
                   if (jsondata.has("title"))
                         this.title = jsondata.getString("title");
                   if (jsondata.has("url"))
                         this.url = jsondata.getString("url");
              } 
              catch (JSONException e)
              {
                  e.printStackTrace();
              }
         }
      }

}
