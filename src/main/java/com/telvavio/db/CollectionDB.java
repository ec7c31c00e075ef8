/*
 * Stores saved points of interest as raw JSON strings in the collection table, each row tagged
 * with the id taken from the JSON and the user's token. getInstance caches one shared instance,
 * and clear only drops that cache so the next getInstance builds a fresh one. insert and query
 * take the token from Util.getTokenSub, whereas delete, isExistSingle and queryNum take it as an
 * argument, so callers must pass the same value to reach the same rows. query returns rows in
 * descending _id order and rebuilds each one with JSONUtil.toBean.
 */
package com.telvavio.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvavio.model.ServerPoisInfo;
import com.telvavio.util.JSONUtil;
import com.telvavio.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionDB {
	private SQLiteDatabase db=null;
	private static CollectionDB collectionDB;
	private Context context;
	private SharedPreferences sp;
	
	/**
	 * Public, so code can bypass getInstance and hold a separate handle. getReadableDatabase
	 * normally returns a writable database, which insert and delete rely on.
	 */
	public CollectionDB(Context context){
		DatabaseHelper database = new DatabaseHelper(context);
		db = database.getReadableDatabase();
		this.context=context;
	}
	 
	/**
	 * The Context given on the first call is the one kept for all later token lookups.
	 */
	public static CollectionDB getInstance(Context context){
		if(collectionDB==null){
			collectionDB = new CollectionDB(context);
		}
		return collectionDB;
	}
	
	 /**
	  * If the JSON does not parse or has no id, the error is logged and the row is still inserted
	  * without an id, so delete and isExistSingle can never match it by id.
	  */
	 public void insert(String serverPoisInfo) {
        ContentValues cv = new ContentValues();
		try {
			cv.put("id",new JSONObject(serverPoisInfo).getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cv.put("json", serverPoisInfo);
        cv.put("private_token",Util.getTokenSub(context));
        db.insert("collection", null, cv);
    }
	 
	 /**
	  * Removes every row matching both id and token; nothing happens when none match.
	  */
	 public void delete(String id,String token){
		 String whereClause = "id=? and private_token=?";
	     String[] whereArgs = new String[]{id,token};
	     db.delete("collection", whereClause, whereArgs);
	 }
	 
	 public void deleteAll(){
          db.delete("collection", null, null);
     }
	 
	 /**
	  * True when at least one row matches, so duplicates from repeated inserts still count as
	  * existing.
	  */
	 public boolean isExistSingle(String id,String token){
		 boolean isExist;
		 String whereClause ="id=? and private_token=?";
	     String[] whereArgs = {id,token};
	     Cursor c = db.query("collection", null, whereClause, whereArgs, null, null, null,null);
	    if(c.getCount()>0){
	    	c.close();
	    	isExist=true;
	    } else{
	    	c.close();
	    	isExist=false;
	    }
	    return isExist;
	 }
	 
	 /**
	  * Counts the given token's rows by opening a cursor over all their columns.
	  */
	 public int queryNum(String token){
			String whereClause = "private_token=?";
		     String[] whereArgs = {token};
		     Cursor c = db.query("collection",null, whereClause, whereArgs, null, null, null,null);
		     int num=c.getCount();
		     c.close();
		    return num;
		 }
	 /**
	  * Returns only the current token's rows.
	  */
	 public ArrayList<ServerPoisInfo> query(){
		 ArrayList<ServerPoisInfo> list=new ArrayList<ServerPoisInfo>();
		 
		 String token = Util.getTokenSub(context);
		 String whereClause ="private_token=?";
	     String[] whereArgs={token};
		 Cursor c =db.query("collection", null, whereClause, whereArgs, null, null, "_id desc");
	     if(c.moveToFirst()){
	    	 // moveToFirst only guards against an empty result; the loop then positions by index,
	    	 // so i is the row's place in _id desc order.
	    	 for(int i=0;i<c.getCount();i++){
	    		 Log.i("tag", i+"");
	    		 c.moveToPosition(i);
	    		 String id=c.getString(c.getColumnIndex("id"));
	    		 String json = c.getString(c.getColumnIndex("json"));
	    		 // Every getString and getJSONArray below throws if its key is missing, so a row
	    		 // lacking any of these fields is logged and left out of the result rather than
	    		 // stopping the loop.
	    		 try {
						JSONObject jsonObject= new JSONObject(json);
						String address=jsonObject.getString("address");
						String category=jsonObject.getString("category");
						String description=jsonObject.getString("description");
						String lat=jsonObject.getString("lat");
						String lon=jsonObject.getString("lon");
						String name=jsonObject.getString("name");
						String phone_num=jsonObject.getString("phone_num");
						String updated_at=jsonObject.getString("updated_at");
						String price=jsonObject.getString("price");
						String link_url=jsonObject.getString("link");
						String link_name=jsonObject.getString("link_name");
		    	        String star= jsonObject.getString("star");
		    	        String subtitle=jsonObject.getString("subtitle");
		    	        JSONArray img_urls=jsonObject.getJSONArray("img_urls");
				        List<String> imgUrlList=new ArrayList<String>();
				        for(int j=0;j<img_urls.length();j++){
				        	imgUrlList.add(img_urls.getString(j));
				        }
				        ArrayList<ServerPoisInfo.Channel> channelsList = new ArrayList<ServerPoisInfo.Channel>();
	    	        	// channels is optional, but each of its entries needs id, channel_name and
	    	        	// url, or the whole row is skipped.
	    	        	if(jsonObject.has("channels")){
	    	        		 JSONArray channels = jsonObject.getJSONArray("channels");
	    	        		 for (int j = 0; j < channels.length(); j++)
	    	        		 {
	    	        			 JSONObject json_ch = channels.getJSONObject(j);
	    	        			 ServerPoisInfo.Channel  channel = new ServerPoisInfo.Channel();
	    	        			 channel.id =  json_ch.getString("id");
	    	        			 channel.channel_name =  json_ch.getString("channel_name");
	    	        			 channel.url = json_ch.getString("url");
	    	        			 channelsList.add(channel);
	    	        		 }
	    	        	 }
	    	        	// The bean added here is built from the stored JSON string by
	    	        	// JSONUtil.toBean, not from the values read above.
	    	        	list.add(JSONUtil.toBean(json, ServerPoisInfo.class));
			    	} catch (JSONException e) {
						e.printStackTrace();
					} 
	    	 }
	     }
	     
	     c.close();
	     return list;
	 }
	 
	/**
	 * Only drops the static cache; existing references keep working, and the next getInstance
	 * opens a new helper.
	 */
	public void clear() {
		if(collectionDB!=null){
			collectionDB=null;
		}
	} 
	
	
	
}
