package it.quarovex.tbus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.larvalabs.svgandroid.SVGParser;

import it.quarovex.util.FormHelper;
import it.quarovex.util.MyLog;
import it.quarovex.util.Util;

import java.util.List;
import java.util.Locale;

public class TbusUtil {
	/**
	 * Vai a MainActivity.
	 */
	public static void goToMainActivity(Context oContext) {
		Intent intent=new Intent(oContext,MainActivity.class);  
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		oContext.startActivity(intent);
	}
	
	/** 
	 * Mantieni lo schermo acceso o fallo spegnere normalmente.
	 */
	public static void keepScreenOnOff(Activity oActivity,boolean bMode) {
		if (bMode) oActivity.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else oActivity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Vero se il processo sProcessName (nome.pacchetto) è in esecuzione nel sistema.
	 */
	public static boolean isProcessRunning(Context oContext,String sProcessName) {
		ActivityManager oActivityManager=(ActivityManager)oContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> aProcs=oActivityManager.getRunningAppProcesses();
		boolean bRunning=false;
		for (int i=0;i<aProcs.size();i++) {
			if (aProcs.get(i).processName.toLowerCase(Locale.ITALY).indexOf(sProcessName.toLowerCase(Locale.ITALY))!=-1) {bRunning=true;break;}
		}
		return bRunning;
	}
	
	/**
	 * Scrive la chiave cifrata che disabilita il banner pubblicitario.
	 */
	public static void setBanerDisabled(Context oContext) {
		String sId=Util.getMd5AndroidId(oContext);
		String sDesData=Util.desEncrypt(Constants.TBUS_DES_KEY,sId+"-PAYED");
		if (sDesData!=null) {Util.writeFile("/Android/data/.tbuskey",sDesData);}
	}

	/**
	 * Vero se Talkback è in esecuzione.
	 */
	public static boolean isTalkbackEnabled(Context oContext) {
		return isProcessRunning(oContext,"marvin.talkback");
	}
	
	/**
	 * Vero se il banner pubblicitario è disabilitato: Talkback attivo oppure chiave valida per questo dispositivo.
	 */
	public static boolean isBanerDisabled(Context oContext) {
		boolean bDisable=false;
		if (!isTalkbackEnabled(oContext)) {
			String sData=Util.readFile("/Android/data/.tbuskey");
			if (sData==null) {bDisable=false;} else {
				String sDesData=Util.desDecrypt(Constants.TBUS_DES_KEY,sData);
				if (sDesData==null) {bDisable=false;} else {
					String sId=Util.getMd5AndroidId(oContext);
					if (sDesData.equals(sId+"-PAYED")) {bDisable=true;} else {bDisable=false;}
				}
			}
		} else {bDisable=true;}
		return bDisable;
	}
	
	/**
	 * Rimuovo l'eventuale "TDAY" e quanto segue dalla linea del bus.
	 */
	public static String normalizeTripShortName(String sIn) {
		String sOut=sIn;
		int iPos=sOut.toLowerCase(Locale.getDefault()).indexOf("tday");
		if (iPos!=-1) {
			sOut=sOut.substring(0,iPos).trim();
			if (sOut.length()==0) {sOut="?";}
		}
		return sOut;
	}
	
	/**
	 * Rimuove il testo fino a "walk to" compreso.
	 */
	public static String normalizeHtmlInstructions(String sIn) {
		String sOut=sIn;
		int iPos=sOut.toLowerCase(Locale.getDefault()).indexOf("walk to");
		if (iPos!=-1) {sOut=sOut.substring(iPos+7).trim();}
		return sOut;
	}
	
	/**
	 * Normalizza Maiuscole e minuscole in un indirizzo o altri dati.
	 */
	public static String normalizeAddress(String sDati) {
		String[] aStrings=sDati.split(" ");
		String sResult="";
		for (int i=0;i<aStrings.length;i++) {
			aStrings[i]=aStrings[i].trim();
			if (aStrings[i].length()>0) {
				if (aStrings[i].length()>2) {
					aStrings[i]=aStrings[i].substring(0,1).toUpperCase(Locale.ITALY)+aStrings[i].substring(1).toLowerCase(Locale.ITALY);
				}
				sResult+=aStrings[i]+" ";
			}
		}
		return sResult;
	}
	
	/**
	 * Crea un'immagine quadrata con gli angoli arrotondati e il nome della linea, nei colori indicati.
	 */
	public static ImageView createImageSquare(Object oObject,String sForeColor,String sBackColor,String sTripShortName) {
		if (sForeColor.equals("null") && sBackColor.equals("null")) {sForeColor="#000000";sBackColor="#D0D0D0";}
		String sXml=
			  "<?xml version='1.0'?>" +
			  "<svg width='320' height='320' xmlns='http://www.w3.org/2000/svg'>" +
			  "<g>" +
			  "<rect fill='"+sBackColor+"' x='10' y='10' width='300' height='300' rx='70' ry='70' stroke-width='4' stroke='"+sForeColor+"' />" +
			  "<text fill='"+sForeColor+"' x='158' y='205' font-size='130' font-family='serif' text-anchor='middle' xml:space='preserve'>"+normalizeTripShortName(sTripShortName.trim())+"</text>" +
			  "</g>" +
			  "</svg>";
		ImageView oImage;
		if (oObject.getClass().toString().equals("class android.widget.ImageView")) {
			((ImageView)oObject).setLayerType(View.LAYER_TYPE_SOFTWARE,null);
			((ImageView)oObject).setImageDrawable(SVGParser.getSVGFromString(sXml).createPictureDrawable());
			((ImageView)oObject).setContentDescription(sTripShortName);
			oImage=(ImageView)oObject;
		} else {
			oImage=new ImageView((Context)oObject);
			oImage.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
			oImage.setImageDrawable(SVGParser.getSVGFromString(sXml).createPictureDrawable());
			oImage.setContentDescription(sTripShortName);			
		}
	    return oImage;
	}
	
	/**
	 * Crea l'immagine di una freccia nei colori indicati.
	 */
	public static void createImageArrow(Context oContext,ImageView oImage,String sForeColor,String sBackColor) {
		if (sForeColor.equals("null") && sBackColor.equals("null")) {sForeColor="#000000";sBackColor="#D0D0D0";}
		String sXml=
			  "<svg width='400' height='480' xmlns='http://www.w3.org/2000/svg'>" +
			  "<g>" +
			  "<path d='m0,0l0,480l400,-240l-400,-240z' fill='"+sBackColor+"' stroke-width='12' stroke='"+sForeColor+"'/>" +
			  "</g>" +
			  "</svg>";

		oImage.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		oImage.setImageDrawable(SVGParser.getSVGFromString(sXml).createPictureDrawable());
		oImage.setContentDescription(oContext.getString(R.string.label_direzione));
	}
	
	/**
	 * Vibrazione/feedback tattile.
	 */
	public static void vibrazione(Context oContext) {
		if ((Boolean)FormHelper.getPreference(oContext,"setting_feedback_tattile",false)) {
			Vibrator oVibrator=(Vibrator)oContext.getSystemService(Context.VIBRATOR_SERVICE);
			oVibrator.vibrate(80); // 0.080sec
		}
	}
	
	/**
	 * Formatta la distanza della fermata in metri o km.
	 */
	public static void formattaDistanzaFermata(Context oContext,View oView,int iIdResource,int iMetri) {
		TextView oText=(TextView)oView.findViewById(iIdResource);
		String sText=oText.getText().toString();
		String sDistance;
		if (iMetri<1000) {
			sDistance=" ("+iMetri+" "+oContext.getString(R.string.label_metri)+")";
		} else {
			sDistance=" ("+(iMetri/100/10.0)+" "+oContext.getString(R.string.label_chilometri)+")";
		}
		int iPos=sText.indexOf(" (");if (iPos!=-1) {sText=sText.substring(0,iPos);}
		sText+=sDistance;
		oText.setText(sText);
		oText.setContentDescription(sText);
	}

	/**
	 * Formatta il tempo residuo al passaggio della fermata selezionata.
	 * Se sono oltre 60 minuti si ragiona in ore, altrimenti mostro minuti,
	 * altrimenti in caso di solo un minuto non posso usare il plurale.
	 */
	public static String formattaTempoResiduo(Context oContext,int iMin) {
		return (iMin==0)?oContext.getString(R.string.label_in_arrivo):((iMin==1)?oContext.getString(R.string.label_in_arrivo_tra)+" "+iMin+" "+oContext.getString(R.string.label_minuto):((iMin<=60?oContext.getString(R.string.label_in_arrivo_tra)+" "+iMin+" "+oContext.getString(R.string.label_minuti):oContext.getString(R.string.label_in_arrivo_tra)+" "+iMin/60+" "+oContext.getString(R.string.label_ore_e)+" "+iMin%60+" "+oContext.getString(R.string.label_minuti))));		
	}	
	
	/**
	 * Visualizza una alert box per l'eccezione, traducendo alcuni messaggi comuni, gestendo il caso di timeout di
	 * connessione e simili casi comuni.
	 */
    public static void showAlertException(Context context,Exception ex,String sNum,Boolean bFinish) {
    	MyLog.exception(context,ex);
    	String sMessage;
    	if (ex.toString().indexOf("Timeout")!=-1 ||
    		ex.toString().indexOf("TIMEDOUT")!=-1) {
    		sMessage=context.getString(R.string.msg_timeout_connessione);
    	}
    	else if (ex.toString().indexOf("Response")!=-1) {
    		sMessage=context.getString(R.string.msg_response_exception);
    	}
    	else if (ex.toString().indexOf("Unable to resolve")!=-1) {
    		sMessage=context.getString(R.string.msg_errore_connessione);
    	}
    	else {
        	sMessage="Exception n."+sNum+"\n"+(ex.getMessage()==null?ex.toString():ex.getMessage());
    	}
    	FormHelper.showAlert(context,sMessage,bFinish);
    }

    /**
     * Lo stesso di sopra ma senza distruggere la attività...
     */
    public static void showAlertException(Context context,Exception ex,String sNum) {
    	showAlertException(context,ex,sNum,false);
    }
}
