/*
 * Keeps collected JSON records in SQLite tables keyed by the dispatcher's current indexID, then
 * reads them back as an upload payload and deletes what was sent. Static data goes to userInfo,
 * dynamic data to recordInfo (linked by PID), and errors and locations to their own tables under
 * the same ID. getAllCache builds {"Data":[...]} from a limited batch of users and records the IDs
 * it took in static fields (m_icount, m_arrayList, isMaxCount). deleteOldCache and deleteAllCache
 * read that state, so they must follow a getAllCache call. Every method opens a new DBHelper into
 * the shared static fields and closes it in finally.
 */
package com.neusoft.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.neusoft.sdk.util.DBHelper;
import com.neusoft.sdk.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 此类封装了常用的数据库操作。
 * <p>负责处理程序运行过程中所有需要存入SQLite数据库的操作。</p>
 *
 */

public class DBOperate {
	/**
	 * Shared by every method and reassigned on each call, so two calls running at once would
	 * overwrite each other's connection.
	 */
	private static DBHelper dbHelper = null;
	private static SQLiteDatabase db = null;
	private static Cursor cur = null;
	private static Cursor cur2 = null;
	/**
	 * Count of users packed by the last getAllCache call; it always equals m_arrayList.size()
	 * because both grow together.
	 */
	private static int m_icount = 0;
	/**
	 * True only when the last getAllCache stopped early on a size limit; it selects the batch-only
	 * branch of the delete methods.
	 */
	private static boolean isMaxCount;
	/**
	 * Upper limit on the number of users in one getAllCache batch.
	 */
	private static int max_icount = 5;
	/**
	 * userInfo IDs, as strings, that the last getAllCache put into its payload.
	 */
	private static ArrayList<String> m_arrayList = new ArrayList<String>();

	/**
	 * 分别将静态和动态信息保存到表中。
	 * @param context  应用程序上下文。
	 * @param data  包含JsonObject的ArrayList。
	 * @param type S表示静态（单次），D表示动态（多次）。
	 */
    public static void saveJsonData(Context context, ArrayList<JSONObject> data, String type){
    	// Any type other than "S" or "D", including null, stores nothing.
    	if("S".equals(type)){
    		saveStaticDate(context, data);
    	}
    	
    	if("D".equals(type)){
    		saveDynamicDate(context, data);
    	}
    	
    }
    
    
    private static void saveStaticDate(Context context, ArrayList<JSONObject> data){
    	dbHelper = new DBHelper(context);
		try{
			db = dbHelper.getWritableDatabase();
			
			for(int i=0; i<data.size(); i++){
    		 JSONObject mJsonObject = data.get(i);
	    		 // If indexID is still 1, setIndexID() is called first, and the row is written
	    		 // with the indexID read after that call.
	    		 int m_indexID = NeuDispatcher.getInstance().indexID;
	    		 if(m_indexID == 1){
	    		 NeuDispatcher.getInstance().setIndexID();	
	    		 }
	    		 Utils.logger("d", "DBOperate:saveStaticDate() indexID: " + NeuDispatcher.getInstance().indexID);
	    		 // Each JSON object becomes its own row, and all of them share the same ID, so one
	    		 // ID can own several userInfo rows.
	    		 db.execSQL("insert into userInfo values(?,?)", new String[]{NeuDispatcher.getInstance().indexID+"" ,Utils.nvl(mJsonObject.toString())});
    		}
			
		}catch(Exception e){
			
			Utils.logger("e", "save StaticDate error !", e);
		}finally{
			if(db !=null){
				db.close();
			}
			if(dbHelper !=null){
				dbHelper.close();
			}
		}
    }
    
    private static void saveDynamicDate(Context context, ArrayList<JSONObject> data){
    	dbHelper = new DBHelper(context);
		try{
			db = dbHelper.getWritableDatabase();
			
			for(int i=0; i<data.size(); i++){
    		 JSONObject mJsonObject = data.get(i);
    		 int m_indexID = NeuDispatcher.getInstance().indexID;
    		 Utils.logger("d", "DBOperate:saveDynamicDate() indexID: " + NeuDispatcher.getInstance().indexID);
    		 // PID links the record to the userInfo row with the same indexID, which is how
    		 // getAllCache finds a user's dynamic data.
    		 db.execSQL("insert into recordInfo values(?,?)", new String[]{m_indexID+"" ,Utils.nvl(mJsonObject.toString())});
    		}
		}catch(Exception e){
			
			// No transaction is used, so rows inserted before a failing item remain.
			Utils.logger("e", "save DynamicDate error !", e);
		}finally{
			if(db !=null){
				db.close();
			}
			if(dbHelper !=null){
				dbHelper.close();
			}
		}
    }
    

	/**
	 * Walks every userInfo row and builds one JSON object per user, with its recordInfo messages
	 * as "Operate" or its errorInfo name and reason, plus location fields. The objects are wrapped
	 * as {"Data":[...]} and appended to data.
	 */
	public static ArrayList<JSONObject> getAllCache(Context context, ArrayList<JSONObject> data) {
		JSONObject mJobject_ID = new JSONObject();
		JSONObject mJsonObject = null;
		JSONArray mJArray = new JSONArray();
		JSONArray mJArray_ID = new JSONArray();
		dbHelper = new DBHelper(context);
		int maxAreaCount = 1000000;
		int totalNumber = 0;
		Cursor cursor2 = null;
		String mLoc = "";
		String mCountry ="";
		String mProvince ="";
		String mCity ="";
		try {
			// Opens a connection only if the shared one is null or closed.
			if (db == null || !db.isOpen()) {
				db = dbHelper.getReadableDatabase();
			}
			// Resets the batch bookkeeping so that a later delete targets only the users packed by
			// this call.
			m_icount = 0;
			isMaxCount = false;
			m_arrayList.clear();
			if (cur != null) {
				cur.close();
			}
			// 取出所有的用户
			cur = db.rawQuery("select * from userInfo ", new String[] {});
			while (cur.moveToNext()) {
				int userId = cur.getInt(0);
				mJArray_ID = new JSONArray();
				
				// 判断单条记录是否含有动态数据
				if (cur2 != null) {
					cur2.close();
				}
				cur2 = db.rawQuery("select * from recordInfo where PID=?",
						new String[] { userId + "" });
				totalNumber = cur2.getCount();
				// The current session's row is skipped while it has no dynamic records, so it
				// stays in the table for records still to come.
				if((userId == NeuDispatcher.getInstance().indexID) && (totalNumber == 0) ){
					continue;
				}
				String mstr_ID = cur.getString(cur.getColumnIndex("msg"));
				mJsonObject = new JSONObject(mstr_ID);
				if (cur2 != null) {
					cur2.close();
				}
				
				//判断异常采集
				cur2 = db.rawQuery("select name,reason from errorInfo where ID=?",
						new String[] { userId + "" });
				// An errorInfo row replaces the "Operate" list: the user gets exception_name and
				// exception_reason from the first matching row instead.
				if(!cur2.moveToNext()){
					cur2.close();
				// 取出单个用户下的所有动态数据
				 cur2 = db.rawQuery("select * from recordInfo where PID=?",
						new String[] { userId + "" });
				while (cur2.moveToNext()) {
					String mstr_record = cur2.getString(cur2
							.getColumnIndex("msg"));
					JSONObject mRecordObject = new JSONObject(mstr_record);
					mJArray_ID.put(mRecordObject);
				}
				
				mJsonObject.put("Operate", mJArray_ID);
				}else{
			    String name =cur2.getString(cur2.getColumnIndex("name"));
			    String reason =cur2.getString(cur2.getColumnIndex("reason"));
			    mJsonObject.put("exception_name", name);
			    mJsonObject.put("exception_reason", reason);
				}
				
				if(cursor2!=null){
					cursor2.close();
				}
				// 获取经度、纬度以及地址信息
				cursor2 = db.rawQuery("select Loc,Country,Province,City from locationInfo where ID=?",
						new String[]{userId+""});
				// When several location rows share the ID, the last row read sets the values.
				while(cursor2.moveToNext()){
					mLoc = cursor2.getString(cursor2.getColumnIndex("Loc"));
					mCountry = cursor2.getString(cursor2.getColumnIndex("Country"));
					mProvince = cursor2.getString(cursor2.getColumnIndex("Province"));
					mCity = cursor2.getString(cursor2.getColumnIndex("City"));
				}
				
			    mJsonObject.put("Loc", mLoc);	
			    mJsonObject.put("Country", mCountry);
			    mJsonObject.put("Province", mProvince);
			    mJsonObject.put("City", mCity);
				
				
				mJArray.put(mJsonObject);
				m_icount++;
				m_arrayList.add(userId+"");
				int decLength = mJArray.toString().length();
				// Reset on every pass, so the flag stays true only when one of the breaks below
				// ends the loop.
				isMaxCount = false;
				// For example, the fifth user packed makes m_icount 5, which equals max_icount, so
				// the loop stops with isMaxCount true.
				if (m_icount >= max_icount) {
					isMaxCount = true;
					break;
				}
				// A second limit: once the serialized array reaches 1,000,000 characters, the
				// batch ends even with fewer than five users.
				if(decLength >= maxAreaCount ){
					isMaxCount = true;
					break;
				}
				
			}
			mJobject_ID.put("Data", mJArray);
			
		} catch (Exception e) {
			
			Utils.logger("e", "save getAllCache error !", e);

		} finally {
			if (cursor2 != null) {
				cursor2.close();
			}
			if (cur2 != null) {
				cur2.close();
			}
			
			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		// Also reached after an exception; the appended object may then lack "Data".
		data.add(mJobject_ID);
		return data;

	}

	/**
	 * Builds a payload for the current indexID only, with "Operate" holding just the single sEvent
	 * string and the same location fields as getAllCache. It reads nothing from recordInfo or
	 * errorInfo.
	 */
	public static ArrayList<JSONObject> getEventDate(Context context, ArrayList<JSONObject> data, String sEvent){
		JSONObject mJobject_ID = new JSONObject();
		JSONObject mJsonObject = null;
		JSONArray mJArray = new JSONArray();
		JSONArray mJArray_ID = new JSONArray();
		dbHelper = new DBHelper(context);
		Cursor cursor2 = null;
		String mLoc = "";
		String mCountry ="";
		String mProvince ="";
		String mCity ="";
		try {
			db = dbHelper.getReadableDatabase();
			int userId =NeuDispatcher.getInstance().indexID;
			cur = db.rawQuery("select * from userInfo where ID=?",new String[]{userId+""});
			while(cur.moveToNext()){
				mJArray_ID = new JSONArray();
				String mstr_ID = cur.getString(cur.getColumnIndex("msg"));
				mJsonObject = new JSONObject(mstr_ID);
				// sEvent is stored as a plain string element, not parsed as JSON.
				mJArray_ID.put(sEvent);
				mJsonObject.put("Operate", mJArray_ID);
				
				if(cursor2!=null){
					cursor2.close();
				}
				cursor2 = db.rawQuery("select name from accountList",null);
				if(cursor2!=null){
					cursor2.close();
				}
				
				// 获取经度、纬度以及地址信息
				cursor2 = db.rawQuery("select Loc,Country,Province,City from locationInfo where ID=?",
						new String[]{userId+""});
				while(cursor2.moveToNext()){
					mLoc = cursor2.getString(cursor2.getColumnIndex("Loc"));
					mCountry = cursor2.getString(cursor2.getColumnIndex("Country"));
					mProvince = cursor2.getString(cursor2.getColumnIndex("Province"));
					mCity = cursor2.getString(cursor2.getColumnIndex("City"));
				}
				
			    mJsonObject.put("Loc", mLoc);	
			    mJsonObject.put("Country", mCountry);
			    mJsonObject.put("Province", mProvince);
			    mJsonObject.put("City", mCity);
				
				mJArray.put(mJsonObject);
				
			}
			mJobject_ID.put("Data", mJArray);
			
		}catch(Exception e){
			
			Utils.logger("e", "save getEventDate error !", e);
			
		}finally {
			if (cursor2 != null) {
				cursor2.close();
			}
			if (cur2 != null) {
				cur2.close();
			}
			
			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
		
		data.add(mJobject_ID);
		return data;
	}
	
    
    /**
     * Removes data that has already been sent, chosen by the isMaxCount flag from the last
     * getAllCache call; the data parameter is not read.
     */
    public static void deleteOldCache(Context context, ArrayList<JSONObject> data){
    	dbHelper = new DBHelper(context);
		try {
			db = dbHelper.getReadableDatabase();
			cur = db.rawQuery("select * from userInfo ", new String[] {});
			cur.getCount();
			// After a size-limited batch, only the IDs it packed are removed from userInfo,
			// recordInfo and errorInfo; locationInfo rows stay, and the early return still runs
			// finally.
			if(isMaxCount){
				for (int i = 0; i < m_icount; i++) {
					String id = m_arrayList.get(i);
					db.execSQL("delete from userInfo where ID ==?" ,new String[]{id});
					db.execSQL("delete from recordInfo where PID ==?" ,new String[]{id});
					db.execSQL("delete from errorInfo where ID ==?" ,new String[]{id});
				}
				return;
			}

			db = dbHelper.getWritableDatabase();
			// Otherwise every user but the current indexID is dropped; if the current user already
			// has dynamic records, they and the other tables are emptied too, but the current
			// session's own row stays for the records still to come.
			db.execSQL("delete from userInfo where ID !=?" ,new String[]{NeuDispatcher.getInstance().indexID+""});
			db.execSQL("delete from recordInfo where PID !=?" ,new String[]{NeuDispatcher.getInstance().indexID+""});
			db.execSQL("delete from errorInfo where ID !=?",new String[]{NeuDispatcher.getInstance().indexID+""});
			cur2 = db.rawQuery("select * from recordInfo where PID=?",
					new String[] { NeuDispatcher.getInstance().indexID+"" });
			if(cur2.getCount() !=0){
				db.execSQL("delete from recordInfo");
				db.execSQL("delete from errorInfo");
				db.execSQL("delete from locationInfo");
			}
		} catch (Exception e) {
           
			Utils.logger("e", "save deleteOldCache error !", e);
		} finally {

			if (cur != null) {
				cur.close();
			}
			if (cur2 != null) {
				cur2.close();
			}
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
    }
    
    /**
     * Same batch-only branch as deleteOldCache; otherwise all four tables are emptied, the current
     * session's rows included.
     */
    public static void deleteAllCache(Context context, ArrayList<JSONObject> data){
    	dbHelper = new DBHelper(context);
		try {
			db = dbHelper.getReadableDatabase();
			cur = db.rawQuery("select * from userInfo ", new String[] {});
			cur.getCount();
			if(isMaxCount){
				for (int i = 0; i < m_icount; i++) {
					String id = m_arrayList.get(i);
					db.execSQL("delete from userInfo where ID ==?" ,new String[]{id});
					db.execSQL("delete from recordInfo where PID ==?" ,new String[]{id});
					db.execSQL("delete from errorInfo where ID ==?" ,new String[]{id});
				}
				return;
			}
			
			db = dbHelper.getWritableDatabase();
			db.execSQL("delete from userInfo");
			db.execSQL("delete from recordInfo");
			db.execSQL("delete from errorInfo");
			db.execSQL("delete from locationInfo");
		} catch (Exception e) {
           
			Utils.logger("e", "save deleteOldCache error !", e);
		} finally {
			
			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
    }
    
    /**
     * accountList is emptied first, so it keeps a single row pairing the current indexID with
     * sUsername.
     */
    public static void saveUsername(Context context, String sUsername){
    	dbHelper = new DBHelper(context);
		try {
			db = dbHelper.getWritableDatabase();
			db.execSQL("delete from accountList");
			// 保存用户名
			db.execSQL("insert into accountList values(?,?)",
					new String[] { NeuDispatcher.getInstance().indexID + "",
							sUsername });
			if (db != null) {
				db.close();
			}

			// The username is then merged into the current user's static JSON so it travels with
			// the next payload.
			db = dbHelper.getReadableDatabase();
			String indexId = NeuDispatcher.getInstance().indexID + "";
			cur = db.rawQuery("select * from userInfo where ID=?",
					new String[] { indexId });
			if (cur.getCount() > 0) {
				// With several rows for this ID, the last one supplies the JSON, and the update
				// below writes that merged JSON into every row with the ID.
				cur.moveToLast();
				String mstr_ID = cur.getString(cur.getColumnIndex("msg"));
				JSONObject mJsonObject = new JSONObject(mstr_ID);
				mJsonObject.put("username", sUsername);

				if (db != null) {
					db.close();
				}
				db = dbHelper.getWritableDatabase();
				Utils.logger("d", "DBOperate:saveStaticDate() indexID: "
						+ NeuDispatcher.getInstance().indexID);
				db.execSQL("update userInfo set msg = ? where ID = ?",
						new String[] { Utils.nvl(mJsonObject.toString()),
								NeuDispatcher.getInstance().indexID + "" });
			}

		} catch (Exception e) {
           
			Utils.logger("e", "saveUsername error !", e);
		} finally{
			if(db !=null){
				db.close();
			}
			if(dbHelper !=null){
				dbHelper.close();
			}
		}
    }
    
    /**
     * Returns the name in the last accountList row, or "" when the table is empty or the query
     * fails.
     */
    public static String getUsername(Context context){
    	String sName ="";
    	Cursor cur = null;
		dbHelper = new DBHelper(context);
		try{
			db = dbHelper.getWritableDatabase();
			cur = db.rawQuery("select name from accountList", null);
			if(cur!=null && cur.getCount()>0){
				cur.moveToLast();
				sName = cur.getString(cur.getColumnIndex("name"));
			}
			
		}catch(Exception e){
			
			Utils.logger("e", "saveUsername error !", e);
		}finally{
			if(null != cur){
				cur.close();
				cur = null;
			}
			if(db !=null){
				db.close();
			}
			if(dbHelper !=null){
				dbHelper.close();
			}
		}
		return sName;
    }
    
    public static void saveErrorInfo(Context context, ArrayList<JSONObject> data){
    	dbHelper = new DBHelper(context);
		try{
			db = dbHelper.getWritableDatabase();
    		for(int i=0; i<data.size(); i++){
    		 JSONObject mJsonObject = data.get(i);
	    		 Utils.logger("d", "DBOperate:saveErrorInfo indexID: " + NeuDispatcher.getInstance().indexID 
	    				 + "\n name:" + mJsonObject.getString("name") + "\n reason:" + mJsonObject.getString("reason"));
	    		 
	    		 // getString throws when "name" or "reason" is missing, which ends the loop in the
	    		 // catch; items inserted before it remain.
	    		 db.execSQL("insert into errorInfo values(?,?,?)", new String[]{NeuDispatcher.getInstance().indexID+"" ,Utils.nvl(mJsonObject.getString("name")),
	    				 Utils.nvl(mJsonObject.getString("reason"))});
    		}
			
		}catch(Exception e){
			
			Utils.logger("e", "save ErrorInfo error !", e);
		}finally{
			if(db !=null){
				db.close();
			}
			if(dbHelper !=null){
				dbHelper.close();
			}
		}
    }
    
    
    /**
     * Each object must hold Loc, Country, Province and City; a missing key stops the loop the same
     * way, and all rows take the current indexID.
     */
    public static void saveLocationInfo(Context context, ArrayList<JSONObject> data){
    	dbHelper = new DBHelper(context);
		try{
			db = dbHelper.getWritableDatabase();
    		for(int i=0; i<data.size(); i++){
    		 JSONObject mJsonObject = data.get(i);
	    		 Utils.logger("d", "DBOperate:saveLocationInfo indexID: " + NeuDispatcher.getInstance().indexID 
	    				 );
	    		 
	    		 db.execSQL("insert into locationInfo values(?,?,?,?,?)", new String[]{NeuDispatcher.getInstance().indexID+"" ,
	    				 Utils.nvl(mJsonObject.getString("Loc")), Utils.nvl(mJsonObject.getString("Country")), Utils.nvl(mJsonObject.getString("Province")),
	    				 Utils.nvl(mJsonObject.getString("City"))});
    		}
			
		}catch(Exception e){
			
			Utils.logger("e", "save saveLocationInfo error !", e);
		}finally{
			if(db !=null){
				db.close();
			}
			if(dbHelper !=null){
				dbHelper.close();
			}
		}
    }
}
