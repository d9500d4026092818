/*
 * Persists the app's custom patterns, selected local music, saved Wi-Fi credentials and known
 * access points in one SQLite database whose schema comes from DBHelper. Callers normally reach it
 * through getInstance. Every public method follows the same sequence: open() takes a writable
 * database from the helper, the query or write runs on the shared DB field, and close() shuts both
 * the database and the helper. Because close() nulls the helper, the next open() builds a fresh
 * one, so no connection stays open between calls. Custom patterns are stored as Gson JSON text,
 * while the other tables use plain columns.
 */
package com.welbera.itwinkle.wifi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welbera.itwinkle.wifi.bean.CustomPattern;
import com.welbera.itwinkle.wifi.bean.Music;
import com.welbera.itwinkle.wifi.bean.WiFiItem;

import java.util.ArrayList;
import java.util.List;

public class DBAdapter {
	private Context mContext;
	DBHelper mHelper;
	SQLiteDatabase DB;
	/**
	 * Lazily created single instance; it keeps the Context of the first caller for its whole life.
	 */
	private static DBAdapter mAdapter;
	
	/**
	 * Synchronized so two threads cannot both see null and create separate adapters; the context
	 * argument is ignored after the first call.
	 */
	public synchronized static DBAdapter getInstance(Context context){
		if(mAdapter==null)
			mAdapter=new DBAdapter(context);
		return mAdapter;
	}

	public DBAdapter(Context context) {
		super();
		this.mContext = context;
		mHelper = new DBHelper(context);
	}

	/**
	 * Recreates the helper when an earlier close() has nulled it, then stores the writable
	 * database in DB for the calling method.
	 */
	private void open() {
		if (mHelper == null) {
			mHelper = new DBHelper(mContext);
			DB = mHelper.getWritableDatabase();
		} else {
			DB = mHelper.getWritableDatabase();
		}
	}

	/**
	 * Closing and nulling the helper as well as the database means the next open() rebuilds the
	 * helper, and no handle survives between calls.
	 */
	private void close() {
		if (DB != null) {
			DB.close();
			DB = null;
		}
		if (mHelper != null) {
			mHelper.close();
			mHelper = null;
		}

	}
	/**
	 * 保存一个自定义的命令。命令体是一个对象，是由多种参数混合而成
	 * @param cmd
	 */
	public void saveCMD(CustomPattern cmd) {
		open();
		// Only fields annotated with Gson's @Expose are written, and getCMD reads with the same
		// setting, so both sides see the same field set.
		GsonBuilder builder = new GsonBuilder();
		builder.excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();
		String gsonString = gson.toJson(cmd);
		ContentValues values = new ContentValues();
		values.put(DBHelper.FIELD_GSON, gsonString);
		// Upsert keyed by cmd.mID: if a row with that _ID exists, its gson column is replaced;
		// otherwise a new row is inserted and SQLite assigns the _ID, so a pattern whose mID is 0
		// gets a new row because autoincrement IDs start at 1.
		Cursor cursor = DB.query(DBHelper.TABLE_NAME, null, DBHelper.FIELD_ID
				+ "=?", new String[] { "" + cmd.mID }, null, null, null);
		// 判断该参数将要保存的是保存的还是更新的
		if (cursor.moveToFirst()) {
			DB.update(DBHelper.TABLE_NAME, values, DBHelper.FIELD_ID + "=?",
					new String[] { "" + cmd.mID });
		} else {
			DB.insert(DBHelper.TABLE_NAME, "", values);
		}
		cursor.close();
		close();
	}
	/**
	 * 获取数据库中保存的所有自定义参数列表
	 * @return
	 */
	public List<CustomPattern> getCMD() {
		open();
		GsonBuilder builder = new GsonBuilder();
		builder.excludeFieldsWithoutExposeAnnotation();
		Gson gson = builder.create();
		List<CustomPattern> cmsd = new ArrayList<CustomPattern>();
		// Rows come back newest first by _ID descending, e.g. stored IDs 1,2,3 give patterns
		// 3,2,1.
		Cursor cursor = DB.query(DBHelper.TABLE_NAME, null, null, null, null,
				null, DBHelper.FIELD_ID + " desc");
		// 列表为倒序
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String gsonString = cursor.getString(cursor
						.getColumnIndex(DBHelper.FIELD_GSON));
				long rowId = cursor.getLong(cursor
						.getColumnIndex(DBHelper.FIELD_ID));
				CustomPattern cmd = gson.fromJson(gsonString,
						CustomPattern.class);
				// The row's _ID overrides whatever ID the JSON carried, so a later saveCMD or
				// deleteCMD with this object targets this same row.
				cmd.mID=rowId;
				cmsd.add(cmd);
				cursor.moveToNext();
			}
		}
		cursor.close();
		close();
		return cmsd;
	}
	/**
	 * 删除一个自定义参数
	 * @param mID
	 * @return
	 */
	public int deleteCMD(long mID) {
		open();
		// Returns the number of rows removed, 0 when no pattern has that ID.
		int rows = DB.delete(DBHelper.TABLE_NAME, DBHelper.FIELD_ID + "=?",
				new String[] { "" + mID });
		close();
		return rows;
	}
	/**
	 * 获取当前数据库中所有的音乐列表
	 * @return
	 */
	public List<Music> getMusic(){
		open();
		List<Music> mList=new ArrayList<Music>();
		// Rows are read in the table's natural order, and each becomes a Music with only name and
		// path set.
		Cursor cursor = DB.query(DBHelper.LOCAL_MUSIC_TABLE_NAME, null, null, null, null, null, null);
		if(cursor.moveToFirst()){
			while(!cursor.isAfterLast()){
				String name=cursor.getString(cursor.getColumnIndex(DBHelper.FIELD_LOCAL_MUSIC_NAME));
				String path=cursor.getString(cursor.getColumnIndex(DBHelper.FIELD_LOCAL_MUSIC_PATH));
				Music music=new Music();
				music.mName=name;
				music.mPath=path;
				mList.add(music);
				cursor.moveToNext();
			}
		}
		cursor.close();
		close();
		return mList;
	}
	/**
	 * 标记通过编辑使中的歌曲。该方法会删除以前保存的歌曲，将现在选中的歌曲全部保存，并标记
	 * @param mList
	 * @return
	 */
	public int saveMusic(List<Music> mList){
		open();
		int id=0;
		//先删除所有歌曲
		DB.delete(DBHelper.LOCAL_MUSIC_TABLE_NAME, null, null);
		// The table has just been emptied, so the list passed in becomes the entire saved
		// selection; an empty list clears it.
		for (Music music : mList) {
			ContentValues values=new ContentValues();
			values.put(DBHelper.FIELD_LOCAL_MUSIC_NAME, music.mName);
			values.put(DBHelper.FIELD_LOCAL_MUSIC_PATH, music.mPath);
			// The return value is the sum of the new row IDs, not a count: if the last ID was 4,
			// three songs give 5+6+7=18, and a failed insert adds -1.
			id+=DB.insert(DBHelper.LOCAL_MUSIC_TABLE_NAME, "", values);
		}
		close();
		return id;
	}
	//保存ssid
		public void saveSSID(String ssid,String password){
			// Every double quote is removed before the lookup, so the quoted and unquoted forms of
			// a name address the same row, as in the other SSID methods; a null ssid makes
			// replaceAll throw NullPointerException.
			ssid=ssid.replaceAll("\"", "");
			open();
			Cursor cursor = DB.query(DBHelper.SSID_TABLE_NAME, null, DBHelper.SSID_FIELD_NAME+"=?", new String[]{ssid} , null, null, null);
			// Inserts when no row has this name; otherwise it rewrites name and password on every
			// matching row and leaves ip and count as they were.
			if(cursor.getCount()==0){
				ContentValues values=new ContentValues();
				values.put(DBHelper.SSID_FIELD_NAME, ssid);
				values.put(DBHelper.SSID_FIELD_PASSWORD, password);
				DB.insert(DBHelper.SSID_TABLE_NAME, "", values);
			}else {
				ContentValues values=new ContentValues();
				values.put(DBHelper.SSID_FIELD_NAME, ssid);
				values.put(DBHelper.SSID_FIELD_PASSWORD, password);
				DB.update(DBHelper.SSID_TABLE_NAME, values, DBHelper.SSID_FIELD_NAME+"=?", new String[]{ssid});
			}
			cursor.close();
			close();
		}

		public void deleteSSID(String ssid){
			ssid=ssid.replaceAll("\"", "");
			open();
			DB.delete(DBHelper.SSID_TABLE_NAME, DBHelper.SSID_FIELD_NAME+"=?", new String[]{ssid});
			close();
		}

		public void updatePaword(String ssid,String password){
			ssid=ssid.replaceAll("\"", "");
			open();
			ContentValues values=new ContentValues();
			values.put(DBHelper.SSID_FIELD_NAME, ssid);
			values.put(DBHelper.SSID_FIELD_PASSWORD, password);
			// Update only, with no insert: if the SSID has no row, nothing is stored. updateIP and
			// updateCount behave the same way.
			DB.update(DBHelper.SSID_TABLE_NAME, values, DBHelper.SSID_FIELD_NAME+"=?", new String[]{ssid});
			close();
		}

		public void updateIP(String ssid,String ip){
			ssid=ssid.replaceAll("\"", "");
			open();
			ContentValues values=new ContentValues();
			values.put(DBHelper.SSID_FIELD_NAME, ssid);
			values.put(DBHelper.SSID_FIELD_IP, ip);
			DB.update(DBHelper.SSID_TABLE_NAME, values, DBHelper.SSID_FIELD_NAME+"=?", new String[]{ssid});
			close();

		}

		public void updateCount(String ssid,int count){
			ssid=ssid.replaceAll("\"", "");
			open();
			ContentValues values=new ContentValues();
			values.put(DBHelper.SSID_FIELD_NAME, ssid);
			// The int goes into a column declared as text; getCountBySSID reads it back with
			// getInt.
			values.put(DBHelper.SSID_FIELD_COUNT, count);
			DB.update(DBHelper.SSID_TABLE_NAME, values, DBHelper.SSID_FIELD_NAME+" =?", new String[]{ssid});
			close();

		}

		public String getIPBySsid(String ssid) {
			String ip=null;
			// A null ssid skips the database entirely and returns null; an unknown SSID or a
			// stored null IP also yields null.
			if(ssid!=null){
				ssid=ssid.replaceAll("\"", "");
				open();
				Cursor cursor = DB.query(DBHelper.SSID_TABLE_NAME, null, DBHelper.SSID_FIELD_NAME+"=?", new String[]{ssid}, null, null, null);
				if(cursor.moveToFirst()){
					ip=cursor.getString(cursor.getColumnIndex(DBHelper.SSID_FIELD_IP));
				}
				cursor.close();
				close();
			}
			return ip;
		}

		public String getPasswordBySSIS(String ssid) {
			ssid=ssid.replaceAll("\"", "");
			open();
			Cursor cursor = DB.query(DBHelper.SSID_TABLE_NAME, null, DBHelper.SSID_FIELD_NAME+"=?", new String[]{ssid}, null, null, null);
			String pw=null;
			if(cursor.moveToFirst()){
				pw=cursor.getString(cursor.getColumnIndex(DBHelper.SSID_FIELD_PASSWORD));
			}
			cursor.close();
			close();
			//返回该SSID对应的密码
			return pw;
		}

		public int getCountBySSID(String ssid) {
			ssid=ssid.replaceAll("\"", "");
			open();
			//查询次数
			Cursor cursor = DB.query(DBHelper.SSID_TABLE_NAME, null, DBHelper.SSID_FIELD_NAME+"=?", new String[]{ssid}, null, null, null);
			// Returns 0 when the SSID is unknown; when several rows share the name, the first
			// row's count is used.
			if(cursor.getCount()==0){
				cursor.close();
				close();
				return 0;
			}else {
				int count=0;
				if(cursor.moveToFirst()){
					count=cursor.getInt(cursor.getColumnIndex(DBHelper.SSID_FIELD_COUNT));
				}
				cursor.close();
				close();
				return count;
			}
		}


		//添加一个AP
		public long saveAp(WiFiItem wifi){
			open();
			long ret=0;
			//通过SSID查询该AP是否存在
			Cursor cursor = DB.query(DBHelper.AP_TABLE_NAME, null, DBHelper.AP_FIELD_SSID+"=?", new String[]{wifi.mSSID}, null, null, null);
			// The match is on SSID alone, so a second AP with the same SSID but a different MAC
			// overwrites the first row's MAC and index.
			int count=cursor.getCount();
			ContentValues values=new ContentValues();
			values.put(DBHelper.AP_FIELD_SSID, wifi.mSSID);
			values.put(DBHelper.AP_FIELD_MAC, wifi.mMac);
			values.put(DBHelper.AP_FIELD_INDEX, wifi.mIndex);
			if(count>0){
				//如果数据库中保存过此设备，则直接更新
				DB.update(DBHelper.AP_TABLE_NAME, values, DBHelper.AP_FIELD_SSID+"=?", new String[]{wifi.mSSID});
			}else {
				//保存新的wifi
				ret=DB.insert(DBHelper.AP_TABLE_NAME, "", values);
			}
			cursor.close();
			close();
			//返回新插入记录的ID，更新时为0
			return ret;
		}
	public WiFiItem getLast(){
			open();
			// Scans every AP row for the largest _index. Starting at 0 means only positive indexes
			// qualify, so an empty table or all-zero indexes return a WiFiItem with unset fields.
			// On ties the first row read wins, because the test is strictly greater.
			int maxIndex=0;
			WiFiItem wifiItem=new WiFiItem();
			Cursor cursor = DB.query(DBHelper.AP_TABLE_NAME, null, null, null, null, null, null);
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					int index=cursor.getInt(cursor.getColumnIndex(DBHelper.AP_FIELD_INDEX));
					if(index>maxIndex) {
						maxIndex = index;
						//取出wifi对象
						String ssid = cursor.getString(cursor.getColumnIndex(DBHelper.AP_FIELD_SSID));
						String mac = cursor.getString(cursor.getColumnIndex(DBHelper.AP_FIELD_MAC));
						String newSSID = cursor.getString(cursor.getColumnIndex(DBHelper.AP_FIELD_NEW_SSID));
						wifiItem.mIndex=maxIndex;
						wifiItem.mSSID = ssid;
						wifiItem.mMac = mac;
						wifiItem.mNewSSID = newSSID;
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
			close();
			return wifiItem;
	}

		/**
		 * Deletes every AP row whose _index equals the given value passed as a string argument.
		 */
		public void remove(int index){
			open();
			//删除指定index的AP
			DB.delete(DBHelper.AP_TABLE_NAME, DBHelper.AP_FIELD_INDEX+"=?", new String[]{index+""});
			close();
		}

		public boolean existsAp(String mac){
			open();
			boolean exists=false;
			Cursor cursor = DB.query(DBHelper.AP_TABLE_NAME, null, DBHelper.AP_FIELD_MAC+"=?", new String[]{mac}, null, null, null);
			int count=cursor.getCount();
			if(count>0){
				exists=true;
			}
			cursor.close();
			close();
			return exists;
		}

		public int getIndex(){
			open();
			// Uses the same scan as getLast but returns only the largest index, e.g. indexes 1,3,2
			// give 3, and 0 for an empty table.
			int max=0;
			Cursor cursor = DB.query(DBHelper.AP_TABLE_NAME, null, null, null, null, null, null);
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					int index=cursor.getInt(cursor.getColumnIndex(DBHelper.AP_FIELD_INDEX));
					if(index>max)max=index;
					cursor.moveToNext();
				}
			}
			cursor.close();
			close();
			return max;
		}


		public void clearAp(){
			open();
			DB.delete(DBHelper.AP_TABLE_NAME, null, null);
			close();
		}


		public WiFiItem getFirstWiFi() {
			open();
			// Starting at 99 means only rows with _index below 99 can be chosen; with none, the
			// returned item keeps its default fields, and ties keep the first row read.
			int minIndex=99;
			WiFiItem wifiItem=new WiFiItem();
			Cursor cursor = DB.query(DBHelper.AP_TABLE_NAME, null, null, null, null, null, null);
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					int index=cursor.getInt(cursor.getColumnIndex(DBHelper.AP_FIELD_INDEX));
					if(index<minIndex) {
						minIndex = index;
						//取出wifi对象
						String ssid = cursor.getString(cursor.getColumnIndex(DBHelper.AP_FIELD_SSID));
						String mac = cursor.getString(cursor.getColumnIndex(DBHelper.AP_FIELD_MAC));
						String newSSID = cursor.getString(cursor.getColumnIndex(DBHelper.AP_FIELD_NEW_SSID));
						wifiItem.mIndex=minIndex;
						wifiItem.mSSID = ssid;
						wifiItem.mMac = mac;
						wifiItem.mNewSSID = newSSID;
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
			close();
			return wifiItem;
		}

		public List<WiFiItem> getWiFiList() {
			open();
			List<WiFiItem> list=new ArrayList<>();
			// Highest _index first. saveAp does not set new_ssid, so rows stored only through it
			// yield a null mNewSSID.
			Cursor cursor = DB.query(DBHelper.AP_TABLE_NAME, null, null, null, null, null, DBHelper.AP_FIELD_INDEX+" desc");
			if(cursor.moveToFirst()){
				while(!cursor.isAfterLast()){
					//取出wifi对象
					int index=cursor.getInt(cursor.getColumnIndex(DBHelper.AP_FIELD_INDEX));
					String ssid = cursor.getString(cursor.getColumnIndex(DBHelper.AP_FIELD_SSID));
					String mac = cursor.getString(cursor.getColumnIndex(DBHelper.AP_FIELD_MAC));
					String newSSID = cursor.getString(cursor.getColumnIndex(DBHelper.AP_FIELD_NEW_SSID));
					Log.i("sys111","db--->"+ssid+","+newSSID+","+index);
					WiFiItem wifiItem=new WiFiItem();
					wifiItem.mIndex=index;
					wifiItem.mMac=mac;
					wifiItem.mNewSSID=newSSID;
					wifiItem.mSSID=ssid;
					list.add(wifiItem);
					cursor.moveToNext();
				}
			}
			cursor.close();
			close();
			return list;
		}

	public int getWiFiCount(){
		open();
		Cursor cursor = DB.query(DBHelper.AP_TABLE_NAME, null, null, null, null, null, DBHelper.AP_FIELD_INDEX+" desc");
		int count=cursor.getCount();
		cursor.close();
		close();
		// An empty table reports 1, so the result is at least 1 and cannot tell zero rows from
		// one.
		if(count<=0)count=1;
		return count;
	}


}
