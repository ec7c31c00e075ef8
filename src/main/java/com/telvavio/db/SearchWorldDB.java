/*
 * Caches location records in the searchworld table, one row per location with its names, up to two
 * tags, help and guide URLs and exchange-rate columns. A private constructor and getInstance keep
 * one shared instance until clear drops it. insert writes rows and updateInfo rewrites them
 * matched on key, while updateRate rewrites only the rate columns, matched on currency_code. Most
 * single-value lookups select by key and return an empty string, or an empty locationInfo, when no
 * row matches. queryAllInfo rebuilds full objects in reverse cursor order.
 */
package com.telvavio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvavio.model.locationInfo;
import com.telvavio.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SearchWorldDB {
	private SQLiteDatabase db=null;
	private static SearchWorldDB searchWorldDB;
	private Context context;
	/**
	 * Private, so instances come only from getInstance, which caches the first one built.
	 */
	private SearchWorldDB(Context context){
		DatabaseHelper database = new DatabaseHelper(context);
		db = database.getReadableDatabase();
		this.context=context;
	}
	 
	public static SearchWorldDB getInstance(Context context){
		if(searchWorldDB==null){
			searchWorldDB = new SearchWorldDB(context);
		}
		return searchWorldDB;
	}
	
	/**
	 * Tags beyond the second are dropped, and with fewer tags the local columns are left unset.
	 * The exchange columns are written only when getExchange is non-null.
	 */
	public void insert(locationInfo info){
		ContentValues values = new ContentValues();
		values.put("id", info.getId());
		values.put("name", info.getName());
		values.put("english_name", info.getEnglish_name());
		// Stored after Util.formatUpdateTime, so queryTime returns the formatted value, not the
		// raw one.
		values.put("updated_at", Util.formatUpdateTime(info.getUpdated_at()));
		values.put("key", info.getKey());
		
		if(info.getTags()!=null&&info.getTags().size()>0){
			values.put("local1", info.getTags().get(0));
		}
		if(info.getTags()!=null&&info.getTags().size()>1){
			values.put("local2", info.getTags().get(1));
		}
		values.put("guide_url", info.getGuide_url());
		values.put("help_url", info.getHelp_url());
		if(info.getExchange()!=null){
			values.put("ex_updated_at", info.getExchange().updated_at);
			values.put("rmb_to_other", info.getExchange().rmb_to_other);
			values.put("currency_name", info.getExchange().currency_name);
			values.put("currency_code", info.getExchange().currency_code);
			values.put("other_to_rmb", info.getExchange().other_to_rmb);
			values.put("country", info.getExchange().country);
		}
        // Nothing here checks for an existing row with this key; queryKey reports whether one
        // exists.
        db.insert("searchworld", null, values);
	}
	
	/**
	 * Counts rows by opening a cursor over the whole table.
	 */
	public int querySum(){
	    Cursor c =db.query("searchworld", null, null,null , null, null, null);
	    int num=c.getCount();
		c.close();
		return num;
	}
	
	public boolean queryKey(String key){
		boolean flag;
		String[] args = {key};
		Cursor c =db.query("searchworld", null, "key=?", args, null, null, null);
		if(c.getCount()>0){
			flag=true;
		}else{
			flag=false;
		}
		c.close();
		return flag;
	}
	
	/**
	 * Returns "" when no row has this key; with several matches, the first in cursor order wins.
	 */
	public String queryTime(String key){
		String updated_at="";
		String[] args = {key};
		String[] columns ={"updated_at"};
		Cursor c =db.query("searchworld", columns, "key=?", args, null, null, null);
		c.moveToFirst();
		if(c.getCount()>0){
			updated_at =c.getString(c.getColumnIndex("updated_at"));
		}
		c.close();
		return  updated_at;
	}
	
	/**
	 * Precondition: the table must hold a row, since getString on an empty cursor throws. No ORDER
	 * BY is given, so which row comes first depends on the table's natural order.
	 */
	public String queryFirstID(){
		String[] columns ={"id"};
		Cursor c =db.query("searchworld", columns, null, null, null, null, null);
		c.moveToFirst();
	    String id = c.getString(c.getColumnIndex("id"));
		c.close();
		return id;
	}
	
	public List<locationInfo> queryAllInfo(){
		List<locationInfo> list =new ArrayList<locationInfo>();
	    Cursor c =db.query("searchworld", null, null, null, null, null, null);
	    // Walks from the last cursor position to the first, so the list reverses the table's
	    // natural order.
	    for(int i=c.getCount()-1;i>=0;i--){
	    	locationInfo info=new locationInfo();
	    	c.moveToPosition(i);
			info.setId(c.getString(c.getColumnIndex("id")));
			info.setName(c.getString(c.getColumnIndex("name")));
			info.setEnglish_name(c.getString(c.getColumnIndex("english_name")));
			info.setUpdated_at(c.getString(c.getColumnIndex("updated_at")));
			info.setKey(c.getString(c.getColumnIndex("key")));
			// Always two entries, either of which may be null when the row had fewer tags.
			ArrayList<String> tags=new ArrayList<String>();
			tags.add(c.getString(c.getColumnIndex("local1")));
			tags.add(c.getString(c.getColumnIndex("local2")));
		    info.setTags(tags);
		    // Writes into the exchange instance the new locationInfo already holds, then sets it
		    // back.
		    locationInfo.Exchange exchange=info.exchange;
		    exchange.updated_at=c.getString(c.getColumnIndex("ex_updated_at"));
		    exchange.country=c.getString(c.getColumnIndex("country"));
		    exchange.currency_code=c.getString(c.getColumnIndex("currency_code"));
		    exchange.currency_name=c.getString(c.getColumnIndex("currency_name"));
		    exchange.other_to_rmb=c.getString(c.getColumnIndex("other_to_rmb"));
		    exchange.rmb_to_other=c.getString(c.getColumnIndex("rmb_to_other"));  
		    info.setExchange(exchange);
		    info.setHelp_url(c.getString(c.getColumnIndex("help_url")));
		    info.setGuide_url(c.getString(c.getColumnIndex("guide_url")));
		    list.add(info);
	    }
		c.close();
		return list;
	}
	
	/**
	 * Deletes every row whose id equals the first row's id, so, like queryFirstID, it needs a
	 * non-empty table.
	 */
	public void delete(){
		String id=queryFirstID();
		String whereClause = "id=?";
		String[] whereArgs = new String[]{id};
		db.delete("searchworld",whereClause, whereArgs);
	}
	
	public void clear() {
		if(searchWorldDB!=null){
			searchWorldDB=null;
		}
	}
	
	/**
	 * Unlike insert, missing tags are written as explicit nulls, so stale local1 or local2 values
	 * are cleared. Exchange columns are left untouched. Every row with this key is rewritten,
	 * including its id and key.
	 */
	public void updateInfo(locationInfo info){
		ContentValues values = new ContentValues();
		values.put("id", info.getId());
		values.put("name", info.getName());
		values.put("english_name", info.getEnglish_name());
		values.put("updated_at", Util.formatUpdateTime(info.getUpdated_at()));
		values.put("key", info.getKey());
		if(info.getTags()!=null&&info.getTags().size()>0){
			values.put("local1", info.getTags().get(0));
		}else{
			values.putNull("local1");
		}
		if(info.getTags()!=null&&info.getTags().size()>1){
			values.put("local2", info.getTags().get(1));
		}else{
			values.putNull("local2");
		}
		values.put("guide_url", info.getGuide_url());
		values.put("help_url", info.getHelp_url());
		db.update("searchworld", values, "key=?", new String[]{info.getKey()});
	}

	/**
	 * When the key matches, returns a locationInfo with only id and exchange filled; otherwise
	 * returns a new, unfilled locationInfo.
	 */
	public locationInfo queryExchange(String lastWorldCity) {
		locationInfo locationInfo=new locationInfo();
		String[] args = {lastWorldCity};
		String[] columns = new String[] {"id","ex_updated_at","rmb_to_other","currency_name","currency_code","other_to_rmb","country"};
		Cursor c =db.query("searchworld", columns, "key=?", args, null, null, null);
		c.moveToFirst();
		if(c.getCount()>0){
			locationInfo.Exchange exchange= locationInfo.exchange;
			exchange.updated_at=c.getString(c.getColumnIndex("ex_updated_at"));
			exchange.rmb_to_other=c.getString(c.getColumnIndex("rmb_to_other"));
			exchange.currency_name=c.getString(c.getColumnIndex("currency_name"));
			exchange.currency_code=c.getString(c.getColumnIndex("currency_code"));
			exchange.other_to_rmb=c.getString(c.getColumnIndex("other_to_rmb"));
			exchange.country=c.getString(c.getColumnIndex("country"));
			locationInfo.setExchange(exchange);
			locationInfo.setId(c.getString(c.getColumnIndex("id")));
		}
		c.close();
		return locationInfo;
	}
	
	/**
	 * Returns "" when nothing matches, but a matching row whose help_url is NULL yields null; the
	 * three lookups below behave the same way.
	 */
	public String queryHelpURL(String key){
		String url="";
		String[] args = {key};
		String[] columns = {"help_url"};
		Cursor c =db.query("searchworld", columns, "key=?", args, null, null, null);
		if(c.getCount()>0){
			c.moveToFirst();
			url=c.getString(c.getColumnIndex("help_url"));
		}
		c.close();
		return url;
	}

	public String queryGuideURL(String key) {
		String url="";
		String[] args = {key};
		String[] columns = {"guide_url"};
		Cursor c =db.query("searchworld", columns, "key=?", args, null, null, null);
		if(c.getCount()>0){
			c.moveToFirst();
		    url=c.getString(c.getColumnIndex("guide_url"));
		}
		c.close();
		return url;
	}
	
	public String queryEnglishName(String key){
		String name="";
		String[] args = {key};
		String[] columns = {"english_name"};
		Cursor c =db.query("searchworld", columns, "key=?", args, null, null, null);
		if(c.getCount()>0){
			c.moveToFirst();
			name=c.getString(c.getColumnIndex("english_name"));
		}
		c.close();
		return name;
	}
	
	public String queryChineseName(String key){
		String name="";
		String[] args = {key};
		String[] columns = {"name"};
		Cursor c =db.query("searchworld", columns, "key=?", args, null, null, null);
		if(c.getCount()>0){
			c.moveToFirst();
			name=c.getString(c.getColumnIndex("name"));
		}
		c.close();
		return name;
	}

	/**
	 * key is compared with currency_code, not with the key column, so every location sharing that
	 * currency gets the new rates. Country, currency name and code stay unchanged.
	 */
	public void updateRate(String key, locationInfo locationInfo){
		ContentValues values = new ContentValues();
		values.put("ex_updated_at", locationInfo.getExchange().updated_at);
		values.put("rmb_to_other", locationInfo.getExchange().rmb_to_other);
		values.put("other_to_rmb", locationInfo.getExchange().other_to_rmb);
		db.update("searchworld", values, "currency_code=?", new String[]{key});
	}
	
	/**
	 * Empties the table through raw SQL; unlike delete, it works even when the table has no rows.
	 */
	public void deleteAll(){
		db.execSQL("delete from searchworld;");
	}
}
