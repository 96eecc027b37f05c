package it.quarovex.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Util {
	
	/**
	 * Esegue l'Encrypt secondo DES specificata
	 * 
	 * @param DES[]  des il vettore da 8 ottetti secondo specifica DES,
	 *               la medesima chiave serve per la successiva fase di decrypt
	 * @param String data la stringa in chiaro
	 * 
	 * @return String encription la stringa criptata 
	 */
	public static String desEncrypt(final byte[] des, final String data ) {
		String encription = null;
		try
		{	
			IvParameterSpec iv = new IvParameterSpec(des);	
			SecretKeySpec keySpec = new SecretKeySpec(des, "DES");		
			Cipher encrCipher = Cipher.getInstance("DES/CBC/PKCS7Padding");
			encrCipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
			byte[] decrypted = encrCipher.doFinal( data.getBytes() );					
			encription = Base64.encodeToString(decrypted, Base64.DEFAULT);	
		} catch (Exception e) {
		} 	
		return encription;
	}
	
	/**
	 * Esegue il Decrypt secondo DES specificata
	 * 
	 * @param DES[]  des il vettore da 8 ottetti secondo specifica DES,
	 *               la stessa chiave utilizzata per l'encript
	 * @param String data la stringa criptata
	 * 
	 * @return String decrypted la stringa in chiaro
	 */
	public static String desDecrypt(final byte[] des, final String data ) {
		String decrypted = null;
		try {
			 	IvParameterSpec iv = new IvParameterSpec(des);	
			 	SecretKeySpec keys = new SecretKeySpec(des, "DES");
			 	Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding");
			 	cipher.init(Cipher.DECRYPT_MODE, keys, iv);
			 	byte[] data2 = Base64.decode(data, Base64.DEFAULT);		 
			 	byte[] plainText = new byte[cipher.getOutputSize( data2.length ) ];		
			 	ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 	bos.write( cipher.doFinal(data2) );		 	
			 	plainText = bos.toByteArray();
			 	bos.close();		 	
			 	decrypted = new String(plainText, "UTF8");
			 			 	
		} catch ( Exception exp ) {
		 		exp.printStackTrace();
		} 
		return decrypted;
	}
	
	/** Hash MD5 **/
	public static String md5(String s) {
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	        {
	            String h = Integer.toHexString(0xFF & messageDigest[i]);
	            while (h.length() < 2)
	                h = "0" + h;
	            hexString.append(h);
	        }
	        return hexString.toString();

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		return null;
	}
	
	/** Ritorna MD5 di ANDROID_ID **/
	public static String getMd5AndroidId(Context ctx) {
		String androidID = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); 
		return md5(androidID).toUpperCase(Locale.ITALY);
	}
	
	/** Ritorna il nome del device **/
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  if (model.startsWith(manufacturer))
	    return model;
	  else
	    return manufacturer + " " + model;
	}
	
	/** Ritorna i minuti residui ad un orario HH:MM - 60*HH+MM **/
	public static int minutiResidui(String sOrario) {
		int nRet = 0;
		
		try {
			Calendar oCalDb = Calendar.getInstance();
			int nOraDb = oCalDb.get(Calendar.HOUR_OF_DAY);
			int nMinDb = oCalDb.get(Calendar.MINUTE);
			int nMinTotDb = 60*nOraDb+nMinDb;
			int nDbTime = Integer.parseInt(sOrario.substring(0,2))*60+Integer.parseInt(sOrario.substring(3));
			nRet = nDbTime >= nMinTotDb ? nDbTime-nMinTotDb : 0;
		} catch (Exception oException) {
			nRet = -1;
		}
		
		return nRet;
	}
	
	/** Ritorna la differenza oraria tra due orari HH:MM - (sArrivo-sPartenza) **/
	public static String differenzaOrari(String sPartenza, String sArrivo) {
		String rAns = "--:--";
		
		if(sArrivo.length() > 10) {
			sArrivo = sArrivo.substring(7);
		}
		if(sPartenza.length() > 10) {
			sPartenza = sPartenza.substring(7);
		}
		
		try {
			SimpleDateFormat oSdf = new SimpleDateFormat("HH:mm", Locale.ITALY);
			Calendar cp = Calendar.getInstance();    
	        cp.setTime(oSdf.parse(sPartenza));
	        Calendar ca = Calendar.getInstance();
	        ca.setTime(oSdf.parse(sArrivo));
	        // se l'arrivo precede la partenza si passa al giorno successivo
	        long millis = ca.getTimeInMillis() >= cp.getTimeInMillis() 
	        		? ca.getTimeInMillis() - cp.getTimeInMillis()
	        		: DateUtils.DAY_IN_MILLIS - (cp.getTimeInMillis() - ca.getTimeInMillis());
	        rAns = DateUtils.formatElapsedTime(millis / 1000);
		} catch (Exception oException) {
		}
		
		return rAns;
	}
	
	/**
	 * Verifica se una stringa e' numerica
	 * **/
	public static boolean isNumeric(String str) {
	    try {
	        Double.parseDouble(str);
	    } catch(NumberFormatException nfe) {
	        return false;
	    }
	    return true;
	}
	
	/** Scrive file da stringa nella radice della memoria esterna **/
	public static boolean writeFile(String sFileName, String sText) {
		boolean rAns = false;
		try {		
			File oFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), sFileName);			
			FileOutputStream fOut = new FileOutputStream(oFile, false);
			fOut.write(sText.getBytes());
			fOut.close();
			rAns = true;
		} catch (Exception oException) {
			oException.printStackTrace();
		}
		return rAns;
	}
	
	/** Legge file dalla radice della memoria esterna sottoforma di stringa **/
	public static String readFile(String sFileName) {
		try {
			File oFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), sFileName);
			if(oFile.exists()) {
				FileInputStream fin = new FileInputStream(oFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
				  sb.append(line).append("\n");
				}
				String sRet = sb.toString();
				fin.close();
				return sRet;
			} else {
				return null;
			}
		} catch (Exception oException) {
			oException.printStackTrace();
		}
		return null;
	}
	
	/** Tenta il parsing delle date ottenute dal riconoscimento vocale **/
	public static Calendar parseVoiceDate(ArrayList<String> aMatches) {
		Calendar oRet = null;
		SimpleDateFormat oSdf = new SimpleDateFormat("dd MMMM yyyy HH mm", Locale.ITALY);
		SimpleDateFormat oSdfTime = new SimpleDateFormat("HH mm", Locale.ITALY);
		SimpleDateFormat oSdfDate = new SimpleDateFormat("dd MMMM yyyy", Locale.ITALY);			
		String sCurrTime = oSdfTime.format(Calendar.getInstance().getTime());
		String sCurrDate = oSdfDate.format(Calendar.getInstance().getTime());
		
		for ( int i = 0; i < aMatches.size(); i++ ) {
			Date oDate = null;
			String sMatch = aMatches.get(i);
			if(sMatch.length() > 4) {
				sMatch = sMatch.substring(0, sMatch.length()-4)+sMatch.substring(sMatch.length()-4).replace("e", " ");
				sMatch = sMatch.replace("una","1").replace("primo","1").replace("  "," ");
				
				try {
					oDate = oSdf.parse(sMatch);
				} catch(ParseException oException) {
				}
				// solo data: si aggiunge l'ora corrente
				if(oDate == null) {
					try {
						String sDayTime = sMatch+" "+sCurrTime;
						oDate = oSdf.parse(sDayTime);
					} catch(ParseException oException) {
					}		
				}
				// solo ora: si antepone la data corrente
				if(oDate == null) {
					try {
						String sDateTime = sCurrDate+" "+sMatch;
						oDate = oSdf.parse(sDateTime);
					} catch(ParseException oException) {
					}		
				}
				if(oDate != null) {
					oRet = Calendar.getInstance();
					oRet.setTime(oDate);
					return oRet;
				}
			}
		}
		
		return oRet;
	}
	
}
