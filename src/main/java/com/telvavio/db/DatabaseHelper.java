/*
 * Opens telvavio.db at version 1 and creates its two tables only when the file is first made.
 * collection is keyed by an autoincrement _id and holds one JSON text per id and token.
 * searchworld has only text columns and no key, so duplicate rows are allowed.
 */
package com.telvavio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库：收藏表collection和目的地表searchworld
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "telvavio.db";
	private static final int VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table collection (_id integer primary key autoincrement, "
				+ "id text, json text, private_token text)");
		// Rows are read back in insertion order: the first row is the oldest destination.
		db.execSQL("create table searchworld (id text, name text, english_name text, "
				+ "updated_at text, key text, local1 text, local2 text, guide_url text, "
				+ "help_url text, ex_updated_at text, rmb_to_other text, currency_name text, "
				+ "currency_code text, other_to_rmb text, country text)");
	}

	/**
	 * Empty, so raising VERSION leaves tables made earlier as they were.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
