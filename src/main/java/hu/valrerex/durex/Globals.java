/*
 * Application-wide holder of two flags, login in progress and app running. GcmIntentService posts
 * a notification only when isRunning is false.
 */
package hu.valrerex.durex;

import android.app.Application;

public class Globals extends Application{
	private boolean loginInProgress = false;
	private boolean appIsRunninng = false;
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    public void setLoginInProgress(boolean InProgress){
    	loginInProgress = InProgress;
    }

	public boolean isLoginInProgress() {
		return loginInProgress;
	}
	
	public boolean isRunning(){
		return appIsRunninng;
	}
	
	public void setAppIsRunning(boolean isRunning){
		appIsRunninng = isRunning;
	}
}
