/*
 * Creates, drops and upgrades the app's SQLite schema by running SQL scripts bundled as assets and
 * chosen by the schema version. onCreate runs the create script, while clearDatabase and onUpgrade
 * run the drop script, and onUpgrade then calls onCreate to rebuild. All three read the asset
 * through streamToString and run it through executeScript. A static helper copies the database
 * file to external storage.
 */
package com.syvozo.android.db;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.syvozo.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class DbHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "tbx.db";
	private static final String TAG = "->DB";
	/**
	 * Besides telling SQLiteOpenHelper when to call onUpgrade, this number picks the asset files,
	 * e.g. 100 gives db/db-100-create.sql and db/db-100-drop.sql.
	 */
	private static final int DATABASE_VERSION = 100;
	private Context context;
			
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context; 
		// Opening here lets SQLiteOpenHelper run onCreate or onUpgrade during construction, which
		// is why the context field is assigned first.
		this.getWritableDatabase();
		
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.i(TAG, "Creating database tables for version "+DATABASE_VERSION);
		
		try {
			AssetManager assetManager = context.getResources().getAssets();
			InputStream inputStream = assetManager.open("db/db-" + DATABASE_VERSION + "-create.sql");
			String script = streamToString(inputStream);
			executeScript(db, script);
		
		} catch (IOException ex) {
			// A missing or unreadable script is only logged, so the database still opens but
			// without the tables.
			Logger.e(TAG, "Failed reating database tables for version "+DATABASE_VERSION, ex);
		
		}
	}
		
	public void clearDatabase(){
		Logger.i("DB->", "Cleaning database");
		SQLiteDatabase db;
		try {
			db = this.getWritableDatabase();
			AssetManager assetManager = context.getResources().getAssets();
			InputStream inputStream = assetManager.open("db/db-" + DATABASE_VERSION + "-drop.sql");
			String script = streamToString(inputStream);
			executeScript(db, script);
		
		} catch (IOException ex) {
			Logger.e(TAG, "Failed Cleaning database " + DATABASE_VERSION, ex);
		
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.i("DB->", "Upgrading database from version " + oldVersion + " to version " + newVersion);
		
		try {
			AssetManager assetManager = context.getResources().getAssets();
			// The drop script for the current version is used whatever oldVersion is, so it has to
			// drop any table an older schema may have left.
			InputStream inputStream = assetManager.open("db/db-" + DATABASE_VERSION + "-drop.sql");
			String script = streamToString(inputStream);
			executeScript(db, script);
		
		} catch (IOException ex) {
			Logger.e("DB->", "Failed pgrading database from version " + oldVersion + " to version " + newVersion, ex);
		
		}

		// Runs even when the drop script failed, so creation may meet tables that still exist.
		onCreate(db);
	}
	
	
	private String streamToString(InputStream is) throws IOException {
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    try {
	        byte[] buffer = new byte[8192];
	        int count;
	        while ((count = is.read(buffer)) > 0) {
	            bytes.write(buffer, 0, count);
	        }
	    } finally {
	        is.close();
	    }
	    // decoded once, so that a character split between two reads stays whole
	    return bytes.toString("UTF-8");
	}
	
	private void executeScript(SQLiteDatabase db, String script) {
		
		// Each ';' ends a statement, so the scripts cannot hold ';' inside string literals or
		// trigger bodies.
		String[] parts = script.split(";");
        for (String part : parts) {
            // Carriage returns, line feeds and tabs are deleted, not turned into spaces, so tokens
            // split across lines in a script need their own separating space.
            String sqlStatement = part.replaceAll("\\r|\\n||\\t", "").trim();
            if (!sqlStatement.isEmpty()) {
                Logger.i(TAG, "Executing: " + sqlStatement);
                db.execSQL(sqlStatement);
            }
        }
		
	}
	
	public static void copyDatabaseToSDCard(){
		try {
	        File sd = Environment.getExternalStorageDirectory();
	        File data = Environment.getDataDirectory();

	        if (sd.canWrite()) {
	            // Resolves to /data/com.syvozo.android/databases/tbx.db under the data directory;
	            // the copy goes to the root of external storage under the same name, replacing any
	            // earlier copy.
	            String  currentDBPath = "//data//" + "com.syvozo.android"
	                    + "//databases//" + DATABASE_NAME;
	            String backupDBPath  = DATABASE_NAME;
	            File currentDB = new File(data, currentDBPath);
	            File backupDB = new File(sd, backupDBPath);
	            
	            if (currentDB.exists()) {
	            	FileChannel src = null, dst = null;
	            	FileInputStream fis = null;
	            	FileOutputStream fos = null;
	            	try{
	                    fis = new FileInputStream(currentDB);
	                    src = fis.getChannel();
	                    fos =new FileOutputStream(backupDB) ;
	                    dst = fos.getChannel();
		                dst.transferFrom(src, 0, src.size());
		                
	            	} finally {
	            		// Each channel and stream is closed on its own with errors ignored, so one
	            		// failing close does not skip the rest.
	            		if (src != null)
		            		try {
			            		src.close();
		            		} catch (Exception e) {}
	            		
	            		if (dst!= null)
		            		try {
			            		dst.close();
		            		} catch (Exception e) {}
		            		
	            		if (fis != null) {
		            		try {
		            		  fis.close();	
		            		}  catch (Exception e) {}
	            		}
	            		if (fos != null) {
		            		try {
			            		fos.close();	
		            		}  catch (Exception e) {}
	            		}
	            	}
	                
	            }
	        }
	    } catch (Exception e) {
	    	// Any failure is only logged, and the caller gets no signal that no copy was made.
	    	Logger.e(TAG, "Couldn't copy database to sd card");
	    }
	}
	
}
