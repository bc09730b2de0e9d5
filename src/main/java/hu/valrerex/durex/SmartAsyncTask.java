/*
 * Runs a background job behind an optional progress dialog and turns its SmartAsyncTaskData result
 * into success, error alerts or automatic retries. The constructors store the display flags and,
 * with showProgress, create or reuse a ProgressDialog whose show is posted one second later, so
 * hideDialog can still cancel it. The base doInBackground only waits for the application's login
 * to finish. onPostExecute then reads the error code and calls onDone, shows an alert, or
 * schedules retryDelay, which calls onRetry until the count reaches 2. The alert buttons call back
 * into onRetry and onCancel, and the base onRetry does nothing.
 */
package hu.valrerex.durex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public class SmartAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	Activity mActivity;
	String mTitle;
	ProgressDialog mDialog;
	boolean mShowProgress;
	/**
	 * Lets a successful result keep the dialog open: hideDialog(false) dismisses only when this is
	 * true, while a forced hide always dismisses when progress is shown.
	 */
	boolean mHideProgress;
	boolean mShowMessages;
	int mRetryCnt;
	/**
	 * Text toasted by onDone after success, or null for no toast.
	 */
	String mToastMsg;
	
	// ErrorHandling iformations
	final public static int ERROR_NO = 0;
	/**
	 * Codes read from SmartAsyncTaskData.error: ERROR_NO runs onDone, the two custom codes show an
	 * alert with the result's message, and any other nonzero code retries while a network is
	 * active.
	 */
	final public static int ERROR_NET = 1;
	final public static int ERROR_COSTUM = 2;
	final public static int ERROR_COSTUM_ALLOWRETRY = 3;
	
	/* Construktor */
	public SmartAsyncTask(Activity act,String title, boolean showProgress, boolean hideProgress, boolean showMessages, int retryCnt, String toastMsg, ProgressDialog dialog)
	{
		mRetryCnt = retryCnt;
		mActivity= act;
		mTitle = title;
		mShowProgress = showProgress;
		mHideProgress = hideProgress;
		mShowMessages = showMessages;
		mToastMsg = toastMsg;
		// mDialog is set only here, so without showProgress it stays null and every dismiss is
		// skipped by the mShowProgress check in hideDialog.
		if(mShowProgress)
		{
			// A new dialog cannot be cancelled by the user; a passed-in dialog keeps its own
			// cancel setting, gets the title without the trailing dots, and is scheduled only if
			// it is not already visible.
			if(dialog == null)
			{
				mDialog = new ProgressDialog(mActivity);
				mDialog.setMessage(title+"...");
				mDialog.setCancelable(false);
				// mHandler and mRunnable already exist here although declared further down,
				// because field initializers run before the constructor body.
				showDialog();
			} else
			{
				mDialog = dialog;
				dialog.setMessage(title);
				if(!mDialog.isShowing())
					showDialog();
			}
		}	
	}
	
	/* Construktor */
	public SmartAsyncTask(Activity act,String title, boolean showProgress, boolean hideProgress, boolean showMessages, int retryCnt, ProgressDialog dialog)
	{
		// Same setup as the constructor above, but with no toast after onDone.
		mRetryCnt = retryCnt;
		mActivity= act;
		mTitle = title;
		mShowProgress = showProgress;
		mHideProgress = hideProgress;
		mShowMessages = showMessages;
		mToastMsg = null;
		if(mShowProgress)
		{
			if(dialog == null)
			{
				mDialog = new ProgressDialog(mActivity);
				mDialog.setMessage(title+"...");
				mDialog.setCancelable(false);
				showDialog();
			} else
			{
				mDialog = dialog;
				dialog.setMessage(title);
				if(!mDialog.isShowing())
					showDialog();
			}
		}	
	}
	
	// Ha meg kell mutatni a progressdialog. (1mp-el posztazva, ha gyorsabbhoz felugrana, akkor meg sem jelenik meg)
	Runnable mRunnable = new Runnable()
	{
		public void run() 
		{
			mDialog.show();
		}
	};
	
	// Handler a prograssdialog későbbi megjelenítéséhez
	Handler mHandler = new Handler();
	
	//----------------------
	//		onPostExecute
	//----------------------
	@Override
	protected void onPostExecute(Result result) 
	{
		super.onPostExecute(result);
		// Results that arrive after cancel, or while the activity is finishing, are dropped, and the
		// progress dialog is closed, so no dialog stays or opens on a closing window.
		if(isCancelled() || mActivity.isFinishing())
		{
			hideDialog(true);
			return;
		}
		 
		// result must be a non-null SmartAsyncTaskData for this cast and field read to succeed.
		mError = ((SmartAsyncTaskData)result).error;
		if(mError == ERROR_NO)
		{
			hideDialog(false);
			// With hideProgress false the dialog stays up here and is handed on to onDone.
			onDone(result,mDialog);
		}else
		{				
			// Le van-e állítva a net vagy csak invalid response joot
			if(isNetworkConnected(mActivity))
			{
				// Have network -> invalid Response
				mEMessage = ((SmartAsyncTaskData)result).costumEMessage;
				if(mError == ERROR_COSTUM || mError == ERROR_COSTUM_ALLOWRETRY)
				{
					hideDialog(true);
					showErrors(mActivity,mError,mEMessage);
				}else
				{
					// Other errors while online retry after 500 ms, and the progress dialog stays
					// visible meanwhile. A show still pending is dropped: a retried task that shares
					// the dialog posts its own and closes the dialog.
					mHandler.removeCallbacks(mRunnable);
					new Handler().postDelayed(retryDelay, 500);  // 0,5 mp múlva
				}				      
			} else
			{
				// Network Problem -> show netProblem dialog
				hideDialog(true);
				showErrors(mActivity, ERROR_NET,"");
			}
		}
	}
	
	String mEMessage;
	int mError;
	private final Runnable retryDelay = new Runnable()
	{
 	  public void run()
 	  {
 		 // mRetryCnt counts retries already made: a task built with 0 calls onRetry(1), one built
 		 // with 1 calls onRetry(2), and one built with 2 or more goes straight to giving up.
 		 if(mRetryCnt < 2)
 		 {
  		 	onRetry(++mRetryCnt,mDialog);
 		 } else
 		 {
 			// Nem sikerült az adatátvitel
 			
 			if(mShowMessages)
 			{
  		 		// mError is never a custom code here, so showErrors gives the network dialog for
  		 		// ERROR_NET and otherwise an error dialog with no button added by this class.
  		 		showErrors(mActivity,mError,mEMessage);
 			}else
 			{
 				onCancel();
 			}
 		 }
 	  }
	};
	
	//----------------------
	//		 showDialog
	//----------------------
	public void showDialog()
	{
		if(mHandler != null)
			mHandler.postDelayed(mRunnable,1000);
	}
	
	//----------------------
	//		 hideDialog
	//----------------------
	public void hideDialog(boolean force)
	{
		// The pending show is removed first; otherwise a dialog dismissed before its one-second
		// delay ran out would still pop up afterwards.
		if(mHandler != null)
			mHandler.removeCallbacks(mRunnable);
		if(mShowProgress && (force || mHideProgress))
			mDialog.dismiss();
	}
	
	//----------------------
	//		doInBackground
	//----------------------
	@Override
	protected Result doInBackground(Params... params) 
	{
		// Polls every 100 ms on the background thread until Globals reports no login in progress;
		// an interrupt is swallowed and the loop goes on.
		Globals context = (Globals) mActivity.getApplication();
		while(context.isLoginInProgress())
		{
			try
			{
				Log.d("MYTAG", "LOGIN WAIT SLEEP");
				Thread.sleep(100);
			} catch (Exception e)
			{
			
			}
		}
		return null;
	}
	
	//----------------------
	//		onRetry
	//----------------------
	public void onRetry(int retryCnt,ProgressDialog dialog)
	{
	}
	
	//----------------------
	//		onCancel
	//----------------------
	public void onCancel()
	{
		// Reached from every cancel button and when retries run out with messages off; forcing the
		// hide closes the dialog even when hideProgress is false.
		hideDialog(true);
	}
	
	//----------------------
	//		onDone
	//----------------------
	public void onDone(Result result, ProgressDialog dialog)
	{
		if (mToastMsg != null)
			Toast.makeText(mActivity, mToastMsg, Toast.LENGTH_SHORT).show();
	}
	
	// ----------------------------------------  Extra errors  --------------------------------------
	private void showErrors(Context context,int error,String eMessage)
	{
		// A null activity shows nothing and leaves the progress dialog as it is.
		if(mActivity == null) return;
		
		AlertDialog dialog;
		if(error == ERROR_NET)
		{
			dialog  = Messages.createNetErrorDialog(mActivity);
			// The retry buttons pass 0 to onRetry, unlike the automatic path, which passes the
			// incremented count.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Újra", new DialogInterface.OnClickListener() 
			{
  		      public void onClick(DialogInterface dialog, int id)
  			  {
  		    	   // Try Again
  		    	  onRetry(0,mDialog);
  			  }
  		    });
  		    
  		    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Mégsem", new DialogInterface.OnClickListener() 
  		    {
  		      public void onClick(DialogInterface dialog, int id) 
  		      {
  		    	  onCancel();  // Cancel
  		      }
  		    });
		}else
		{
			dialog  = Messages.createErrorDialog(mActivity,eMessage,mTitle);
			// A plain custom error offers only a button that cancels, with no way to retry.
			if(error == ERROR_COSTUM)
			{
	    	    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() 
	  		    {
	  		      public void onClick(DialogInterface dialog, int id)
	  			  {
	  		    	  onCancel();
	  			  }
	  		    });
			}else if(error == ERROR_COSTUM_ALLOWRETRY)
			{
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Újra", new DialogInterface.OnClickListener() 
	  		    {
	  		      public void onClick(DialogInterface dialog, int id)
	  			  {
	  		    	  onRetry(0,mDialog);
	  			  }
	  		    });
			    
			    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Mégsem", new DialogInterface.OnClickListener() 
			    {
			      public void onClick(DialogInterface dialog, int id) 
			      {
			    	  onCancel();
			      }
			    });
			}
		}
	    dialog.show();
	}
	// ----------------------------------------  Network --------------------------------------
  	static public boolean isNetworkConnected(Activity context)
  	{
  		// Any active network counts as connected: only a null getActiveNetworkInfo gives false,
  		// and its connected state is not checked.
  		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
  		NetworkInfo ni =  cm.getActiveNetworkInfo();

  		if (ni != null)
  		{
  			return true;
  		} else
  		{
  			return false;
  		}
  	}
	// -----------------------------------------------------------------------------------
  		
  	//---------------------------
  	//		SmartAsyncTaskData
  	//---------------------------
  	public static class SmartAsyncTaskData
 	{
 		/**
 		 * error picks the onPostExecute branch, costumEMessage is the alert text for the custom
 		 * codes, and data carries the payload.
 		 */
 		int error = ERROR_NO;
 		String handleableError = "";
 		String costumEMessage;
 		Object data; 		
 		public SmartAsyncTaskData()
 		{
 			error = ERROR_NO;
 			handleableError = "";
 		}
 	};
  		
}
