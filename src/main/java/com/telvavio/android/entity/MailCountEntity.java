/*
 * Parses the new-message count response into an error text and a count, with plain getters and
 * setters for both. A missing count, or one that cannot be read as an int, leaves count at 0, the
 * same value as a real zero, so 0 alone does not show that the server answered.
 */
package com.telvavio.android.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class MailCountEntity extends BaseEntity {

     private static final long serialVersionUID = -8471507162800296239L;
     
     public String error ;
     public int count ;
 
     public static MailCountEntity toObject(String jsonData)
     {
          MailCountEntity entity = new MailCountEntity();
          try
          {
               JSONObject json = new JSONObject(jsonData);
               
               if (json.has("error"))
               {
                    entity.error = json.get("error").toString();
               }
               if (json.has("count"))
               {
        	    	    // getInt also accepts a numeric string, so "3" gives 3.
        	    	    entity.count = json.getInt("count");
               }
               
          } catch (JSONException e)
          {
              e.printStackTrace();
          }
         
          return entity;
     }

     public String getError()
     {
          return error;
     }

     public void setError(String error)
     {
          this.error = error;
     }

     public int getCount()
     {
          return count;
     }

     public void setCount(int count)
     {
          this.count = count;
     }
}
