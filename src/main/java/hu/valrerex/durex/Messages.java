/*
 * Holds dialog and toast helpers with Hungarian texts, plus detectError. DataHandler calls
 * detectError after every request to turn the status code and JSON into the error field of
 * SmartAsyncTaskData. Each dialog builder returns a non-cancelable dialog that is not yet shown,
 * except ShowMessage, which shows its own.
 */
package hu.valrerex.durex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import org.json.JSONObject;

public class Messages {
	
	/**
	 * Chooses its text from connectivity. With a network present the request itself failed, so it
	 * shows the communication-error text. Without one it shows the no-connection text.
	 */
	public static AlertDialog createNetErrorDialog(Activity act){
		AlertDialog dialog = new AlertDialog.Builder(act).create();
		if (isNetworkConnected(act)) {
		dialog.setMessage("Kommunikációs hiba.");
		} else {
		dialog.setMessage("Nincs internetkapcsolat.");	
		}
    	dialog.setTitle("Hiba");
    	dialog.setCancelable(false);
    	// The click handler is empty; an AlertDialog button closes the dialog by itself.
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Mégsem", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
          	//do nothing
          }
         });
    	dialog.setIcon(android.R.drawable.ic_dialog_alert);    	
    	return dialog;
	}
	
	/**
	 * Has no buttons and cannot be cancelled, so the caller must add a button or dismiss it in
	 * code.
	 */
	public static AlertDialog createErrorDialog(Activity act, String message, String title){
		AlertDialog dialog = new AlertDialog.Builder(act).create();   	
    	dialog.setMessage(message);  	
    	dialog.setTitle(title);
    	dialog.setCancelable(false);
    	dialog.setIcon(android.R.drawable.ic_dialog_alert);
    	return dialog;
	}
	
	public static void ShowMessage(Context context, String message, String title){
    	AlertDialog dialog = new AlertDialog.Builder(context).create();
    	dialog.setTitle(title);
    	dialog.setMessage(message);
    	dialog.setCancelable(false);
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int buttonId) {
    	//Do nothing...
    	}
    	});
    	dialog.setIcon(android.R.drawable.ic_dialog_alert);
    	dialog.show();
    }
	
	/**
	 * Like createErrorDialog, but it takes a CharSequence so the message can carry styled text.
	 */
	public static AlertDialog ShowMessageEV(Context context, CharSequence message, String title){
    	AlertDialog dialog = new AlertDialog.Builder(context).create();
    	dialog.setTitle(title);
    	dialog.setMessage(message);
    	dialog.setCancelable(false);
    	dialog.setIcon(android.R.drawable.ic_dialog_alert); 
    	return dialog;
    }
	
	@SuppressWarnings("deprecation")
	public static boolean isNetworkConnected(Activity context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
         // There are no active networks.
         return false;
        } else
         return true;
	}
	
	/**
	 * Cancels the previous toast and shows a new one, which the caller keeps for the next call.
	 */
	public static Toast showAToast(Context context,Toast toast,String s,int duration){   
    	   // The old toast is cancelled first, so rapid calls replace the message instead of
    	   // queuing it.
    	   if (toast != null) {
    		   toast.cancel();
    	   }
    	   toast = Toast.makeText(context, s, duration);
    	   toast.show(); 
    	   return toast;
	 }
	
	public static void hideAToast(Toast toast){
 	   if (toast != null) {
 		   toast.cancel();
 	   }
	 }
	
	  
	 /**
	  * Returns true when the call failed. A non-200 code, or SESSION_TIMED_OUT after
	  * restoreSession, sets ERROR_NET. An exception, such as a null obj or a context that is not a
	  * MainActivity, also sets the generic message.
	  */
	 public static boolean detectError(Context context, int code, JSONObject obj, SmartAsyncTask.SmartAsyncTaskData sdata){
		 try {
			// Checks the status first; on a non-200 code the JSON is never read, so a null obj is
			// safe only on that path.
			if (code!=200) {
				sdata.error = SmartAsyncTask.ERROR_NET;
			} else {
				if (obj.has("error") && obj.getBoolean("error")){				
					// Any other errorMessage leaves sdata.error as it was, and the return value
					// then depends on that earlier value.
					if (obj.getString("errorMessage").equals("SESSION_TIMED_OUT")){
						((MainActivity) context).restoreSession();
						sdata.error = SmartAsyncTask.ERROR_NET;					
					}
				} else {
					sdata.error = SmartAsyncTask.ERROR_NO;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			sdata.error = SmartAsyncTask.ERROR_NET;
			sdata.costumEMessage = "Kommunikációs hiba.";
		} 
		 // Maps the error field to the return value: only ERROR_NO gives false, and any other
		 // value means failure.
		 if (sdata.error == SmartAsyncTask.ERROR_NO) {
			 return false;
		 } else {
			 return true;
		 }
	 }
	
}
