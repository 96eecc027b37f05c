/*
 * Logging gated on the device's ANDROID_ID: only when it matches a fixed id is each message
 * appended, with a time stamp, to a file on external storage and echoed to logcat. exception()
 * filters exceptions and routes them through text().
 */
package it.quarovex.util;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import it.quarovex.tbus.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyLog {
	
	/*
	 * scrive sulla console il valore della stringa passata
	 */
	public static void text(Context context, String sText) {
		
		String sAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// log only on the debug device
		if (sAndroidId.equals("0123456789abcdef")) {
			
			File oFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), 
					Constants.FILE_LOG); 
			Date oDate1 = new Date();
			Date oDate2 = new Date(oFile.lastModified());
			// The file is deleted when it was last changed more than 12 hours (43,200,000 ms) ago,
			// so a write after that gap starts a new file.
			if ((oDate1.getTime() - oDate2.getTime()) > 60 * 60 * 12 * 1000)
				oFile.delete();
				
			try {
				SimpleDateFormat oDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ITALY);
				FileOutputStream oOutputStream = new FileOutputStream(oFile, true);
				String sLine = "[" + oDateFormat.format(Calendar.getInstance().getTime()) + "] - " + sText;
				// Write failures are printed and swallowed, and the logcat line is written either
				// way.
				oOutputStream.write((sLine + "\r\n").getBytes());
				oOutputStream.close();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Log.i("Tbus", sText);
		}
	}
	
	/*
	 * scrive sulla console il valore della eccezione passata
	 */
	public static void exception(Context context, Exception ex) {
		
		// Any exception whose text mentions Interrupted is dropped, and socket timeouts are logged
		// as one short line instead of a full stack trace.
		if (ex.toString().indexOf("Interrupted")==-1) {
			if (ex.toString().indexOf("SocketTimeoutException")!=-1) {
				text(context, "MyLog.exception() - java.net.SocketTimeoutException");
			} else {
				ex.printStackTrace();
				StringWriter errors = new StringWriter();
				ex.printStackTrace(new PrintWriter(errors));
				text(context, errors.toString());			
			}
		}
	}
	
}
