/*
 * Runs the whole app in one activity: a drawer-menu screen host that signs in through a Facebook
 * session and then switches the match, match-list and chat, tips, profile and web-site screens by
 * changing view visibility. Network work goes through SmartAsyncTask subclasses that call
 * DataHandler with their string arguments and then update the shared fields and list adapters in
 * onDone; each rebuilds itself from the saved arguments in onRetry. The session callback starts
 * loginTask when the session opens, and its onDone fills the profile form and picks the first
 * screen. While resumed, a Handler posts mDataUpdater 20 seconds after each match-list load to
 * refresh the open chat and the match list, and an update broadcast triggers the same refresh. The
 * match-list and message-list tasks compare the token and chat id they started with against the
 * current fields before they apply a result.
 */
package hu.valrerex.durex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import hu.valrerex.durex.SmartAsyncTask.SmartAsyncTaskData;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All UI state lives in plain fields that the anonymous listeners, the inner task classes, the
 * updater runnable and the broadcast receiver read and write.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity {
	
	/**
	 * Choices accepted by selectScreen, which first hides every content view and then shows and
	 * prepares the one chosen; only SITE uses the URL argument.
	 */
	public enum Screens {
		MATCH,
		MATCHLIST,
		TIPS,
		PROFILE,
		SITE
	};
	
	/**
	 * Request code for both the image chooser and the camera capture; onActivityResult treats any
	 * other code as a session login result.
	 */
	static final int REQUEST_TAKE_PHOTO = 1;
	
	/**
	 * Set to this in onCreate so the anonymous listeners and the inner tasks can pass the activity
	 * without writing MainActivity.this.
	 */
	Activity mainActivity;
	/**
	 * Facebook session, or null when onCreate found no cached session to reopen and connectToFB
	 * has not run yet; checked before it is closed and before activity results are passed to it.
	 */
	Session currentSession;
	/**
	 * Absolute path of the last temp file made by createImageFile; onActivityResult reads it when
	 * a camera result carries no URI.
	 */
	String mCurrentPhotoPath;
	
	/**
	 * Queue of nearby profiles not shown yet: getNearbyTask appends a fetched batch, getNextMatch
	 * shows index 0 and removes it, and selectScreen(MATCH) resets it to empty.
	 */
	JSONArray nerbyJArray = new JSONArray();
	/**
	 * While true, selectScreen refuses every screen change and the save button checks the form
	 * before saving; it is set from the server's visible flag at login and cleared once all four
	 * form values are non-empty.
	 */
	boolean profileIncomplete = false;
	
	/**
	 * Access token sent as the first argument of every task; tasks that compare it with their own
	 * first argument drop results that belong to an older token.
	 */
	String currAccToken = "";
	/**
	 * Id of the chat shown in the chat window, or empty when none is open; the updater, the push
	 * receiver, the touch handler and back handling all branch on whether it is empty.
	 */
	String currChatId = "";
	/**
	 * Guards the scroll-to-top loader so only one request for older messages runs at a time; set
	 * before that request and cleared by the message tasks.
	 */
	boolean chatListLoading = false;
	/**
	 * Own display name given to the chat adapter; replaced by the saved name after a successful
	 * profile save.
	 */
	String profileName = "";
	
	/**
	 * Last toast shown, passed back to Messages.showAToast with each new message.
	 */
	Toast toast;
	/**
	 * Page sizes: a match-list page of exactly 15 rows or a message page of exactly 30 is taken to
	 * mean that more may follow.
	 */
	static final int MATCHPAGECNT = 15;
	static final int CHATPAGECNT = 30;
	
	/**
	 * True until the first parsed nearby response after selectScreen(MATCH); it decides whether an
	 * empty result shows the in-screen message or a toast.
	 */
	boolean isNerbyFirst;
	
	/**
	 * Own picture after rounding by getRoundedCornerBitmap, shared with the chat adapter.
	 */
	Bitmap profileImage;
	/**
	 * Id of the profile on the match card; the like and dislike buttons send it with their vote.
	 */
	String matchUserId;
	
	
	/**
	 * Handler created on the main thread in onCreate, used only to post and remove mDataUpdater.
	 */
	Handler dataUpdaterHandler;
	
	
	/**
	 * On open it stores the token, hides the login button and starts loginTask; on close it stops
	 * the periodic refresh and shows the login button again. Any state that is neither opened nor
	 * closed changes nothing.
	 */
	Session.StatusCallback sessionStatusCallback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        if (state.isOpened()) {
	        	currAccToken = session.getAccessToken();
	            Log.d("MYTAG", "FB SESS OPENED");
	            findViewById(R.id.loginBtn).setVisibility(View.GONE);
	            findViewById(R.id.loginBtnText).setVisibility(View.GONE);
	            // The token is the only task argument; loginTask's onDone fills the profile form
	            // and chooses the first screen.
	            new loginTask(mainActivity,  "Bejelentkez\u00e9s", false, false, true, 0, null).execute(currAccToken);
	        } else if (state.isClosed()) {
	        	currAccToken = session.getAccessToken();
	            Log.d("MYTAG2", "FB SESS CLOSED");
	            // Removing the pending updater here keeps the 20-second refresh from firing after
	            // the session is gone.
	            dataUpdaterHandler.removeCallbacks(mDataUpdater);
	            findViewById(R.id.loginBtnText).setVisibility(View.VISIBLE);
	            findViewById(R.id.loginBtn).setVisibility(View.VISIBLE);
	        }
	    }
	};
	
	/**
	 * Wires every control once: sizes the drawer, sets handlers for login, menu, gender switches,
	 * profile save, menu items, match voting, the chat list and chat input, and the mood buttons,
	 * sets up the web view, and last tries to reopen a cached session.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mainActivity = this;
		
		dataUpdaterHandler = new Handler();
		
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The drawer takes 80% of the screen width, e.g. 1080 px gives 864 px.
        int menuwidth = (int) Math.round(metrics.widthPixels * 0.8);
        FrameLayout leftDrawer = (FrameLayout) findViewById(R.id.leftDrawer);
        leftDrawer.getLayoutParams().width = menuwidth;
        
        
        
        TButton loginBtn = (TButton) findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button signs out when a session is open, which runs the callback's
				// closed branch, and otherwise starts a new login.
				if(currentSession != null && currentSession.getState().isOpened())
					currentSession.closeAndClearTokenInformation();
				else
					connectToFB();
			}
		});
        
        TButton menuBtn = (TButton) findViewById(R.id.menuBtn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
              	FrameLayout leftDrawer = (FrameLayout) findViewById(R.id.leftDrawer);
				drawerLayout.openDrawer(leftDrawer);
			}
		});
        
        
        // Own gender is a two-way switch: choosing one clears the other's background, and
        // getProfileGuiData reads the choice only from whether girlSelBtn has a background.
        TTextView boySelBtn = (TTextView) findViewById(R.id.boySelBtn);
        boySelBtn.setOnClickListener(new View.OnClickListener() {
        	@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				TTextView girlSelBtn = (TTextView) findViewById(R.id.girlSelBtn);
				girlSelBtn.setBackgroundResource(0);
				v.setBackgroundResource(R.drawable.switch_btn_sell);
			}
		});
        
        TTextView girlSelBtn = (TTextView) findViewById(R.id.girlSelBtn);
        girlSelBtn.setOnClickListener(new View.OnClickListener() {
        	@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				TTextView boySelBtn = (TTextView) findViewById(R.id.boySelBtn);
				boySelBtn.setBackgroundResource(0);
				v.setBackgroundResource(R.drawable.switch_btn_selr);
				
			}
		});
        
        
        // Wanted-gender buttons toggle on their own, with a null background meaning off;
        // getProfileGuiData maps both on to any, one on to male or female, and both off to an
        // empty value.
        TTextView mboySelBtn = (TTextView) findViewById(R.id.mboySelBtn);
        mboySelBtn.setOnClickListener(new View.OnClickListener() {
        	@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if(v.getBackground() == null)
					v.setBackgroundResource(R.drawable.switch_btn_sell);
				else
					v.setBackgroundResource(0);
				
			}
		});
        
        TTextView mgirlSelBtn = (TTextView) findViewById(R.id.mgirlSelBtn);
        mgirlSelBtn.setOnClickListener(new View.OnClickListener() {
        	@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if(v.getBackground() == null)
					v.setBackgroundResource(R.drawable.switch_btn_selr);
				else
					v.setBackgroundResource(0);
			}
		});
        
        TButton logoutBtn = (TButton) findViewById(R.id.logoutBtn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				logoutUser();
			} 
		});
        
        TButton saveProfileBtn = (TButton) findViewById(R.id.saveProfileBtn);
        saveProfileBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				// If the profile was incomplete, the form is checked first and only a complete
				// form is sent. The previous flag goes as the sixth argument, so setProfileTask
				// opens the match screen after the save that completes the profile.
				String[] pdata = getProfileGuiData();
				boolean prevProfileIncomplete = profileIncomplete;
				if(profileIncomplete) {
					profileIncomplete = isProfileIncomplete(pdata);
					if(profileIncomplete) {
						toast = Messages.showAToast(mainActivity, toast, "A profilod nem teljes.\nA tov\u00e1bbl\u00e9p\u00e9shez t\u00f6ltsd ki a hi\u00e1nyz\u00f3 adatokat.", Toast.LENGTH_SHORT);
						return;
					}
				}
				
				// Arguments are token, name, age, genderMatch, gender, and the previous incomplete
				// flag as text.
				new setProfileTask(mainActivity, "Profil ment\u00e9se", true, true, true, 0, null).execute(currAccToken, pdata[0],pdata[1],pdata[2],pdata[3],String.valueOf(prevProfileIncomplete));
			} 
		});
        
        
        TButton matchMenuBtn = (TButton) findViewById(R.id.matchMenuBtn);
        matchMenuBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// Menu items switch the screen and then close the drawer; selectScreen returns
        		// early while the profile is incomplete, and the drawer still closes.
        		selectScreen(Screens.MATCH,"");
        		closeMenu();
			} 
		});
        
        TButton chatMenuBtn = (TButton) findViewById(R.id.chatMenuBtn);
        chatMenuBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		selectScreen(Screens.MATCHLIST,"");
        		closeMenu();
			} 
		});
        
        TButton tipsMenuBtn = (TButton) findViewById(R.id.tipsMenuBtn);
        tipsMenuBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		selectScreen(Screens.TIPS,"");
        		closeMenu();
			} 
		});
        
        TButton profileMenuBtn = (TButton) findViewById(R.id.profileMenuBtn);
        profileMenuBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		selectScreen(Screens.PROFILE,"");
        		closeMenu();
			} 
		});
        
        
        TButton siteMenuBtn = (TButton) findViewById(R.id.siteMenuBtn);
        siteMenuBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// The menu's site entry opens the URL from the siteUrl string resource.
        		selectScreen(Screens.SITE, getResources().getString(R.string.siteUrl));
        		closeMenu();
			} 
		});
        
        
        WebView ww = (WebView) findViewById(R.id.siteScreenWW);
        
        ww.setWebViewClient(new WebViewClient() 
        {
            @Override
            public void onPageFinished(WebView view, String url) {
            	// selectScreen loads about:blank before the target URL, so the progress bar is
            	// hidden only when a real page finishes loading.
            	if(!url.equals("about:blank")) {
            		ProgressBar linDialog = (ProgressBar) findViewById(R.id.siteScreenWWProg);
            		linDialog.setVisibility(View.GONE);
            	}
            }
            
            // Links load inside this web view instead of going to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = ww.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        ww.setBackgroundColor(Color.TRANSPARENT);






        // A vote is sent in the background and the next queued card is shown at once without
        // waiting; doMatchTask's onDone does nothing.
        TButton matchScreenDislikeBtn = (TButton) findViewById(R.id.matchScreenDislikeBtn);
        matchScreenDislikeBtn.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
            	  new doMatchTask(mainActivity,"",false,false,false, 0, null).execute(currAccToken, matchUserId, "no");
            	  getNextMatch();
              }
        });

        TButton chatScreenDislikeBtn = (TButton) findViewById(R.id.chatScreenDislikeBtn);
        chatScreenDislikeBtn.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
            	  // Dismissing a chat deletes the match, clears the chat id, closes the chat
            	  // window and reloads the first match-list page.
            	  new deleteMatchTask(mainActivity,"Elutasit\u00e1s",false,false, true, 0, null).execute(currAccToken, currChatId);
            	  currChatId = "";
            	  findViewById(R.id.chatDismatch).setVisibility(View.GONE);
            	  findViewById(R.id.chatWindow).setVisibility(View.GONE);
            	  new getMatchListTask(mainActivity,"Lista frissit\u00e9se",false,false, true, 0, null).execute(currAccToken, "");
              }
        });
        
        TButton matchScreenLikeBtn = (TButton) findViewById(R.id.matchScreenLikeBtn);
        matchScreenLikeBtn.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
            	  new doMatchTask(mainActivity,"",false,false,false, 0, null).execute(currAccToken, matchUserId, "yes");
            	  getNextMatch(); 
              }
        });
        
        
        
        ListView matchList = (ListView) findViewById(R.id.matchList);
		matchListAdapter adapter = new matchListAdapter(mainActivity);
		matchList.setAdapter(adapter);
		// A match that has a lastMessage loads its newest message page. A match without one shows
		// the empty-chat panel and hides the position request button, and nothing is fetched.
		matchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView matchList = (ListView) parent;
				matchListAdapter adapter = (matchListAdapter) matchList.getAdapter();
				currChatId =  adapter.getChatId(position);
				
				JSONObject lastMessagej = adapter.getItem(position).optJSONObject("lastMessage");
				
				ListView chatList = (ListView) findViewById(R.id.chatList);
	        	chatListAdapter cadapter = (chatListAdapter) chatList.getAdapter();
	        	// The adapter is emptied first so rows from the previous chat do not show while
	        	// the new page loads.
	        	cadapter.items = new JSONArray();
	        	if(lastMessagej != null) {
	        		cadapter.showProgress();
	            	cadapter.notifyDataSetChanged();
	        		findViewById(R.id.chatDismatch).setVisibility(View.GONE);
	        		Button cbtn = ((TButton) findViewById(R.id.requestPositionBtn));
	        		cbtn.setVisibility(View.VISIBLE);
	        		// Reset so a loading flag left over from another chat does not block the
	        		// scroll loader.
	        		chatListLoading = false;
	        		new getMessageListTask(mainActivity,"\u00dczenetek let\u00f6lt\u00e9se",false,false, true, 0, null).execute(currAccToken, currChatId, "");
	        	} else {
	        		cadapter.hideProgress();
	            	cadapter.notifyDataSetChanged();
	        		Button cbtn = ((TButton) findViewById(R.id.requestPositionBtn));
	        		cbtn.setVisibility(View.GONE);
	        		findViewById(R.id.chatDismatch).setVisibility(View.VISIBLE);
	        	}
	        	findViewById(R.id.chatWindow).setVisibility(View.VISIBLE);
			}
		});
        
        ListView chatList = (ListView) findViewById(R.id.chatList);
		chatListAdapter adapter2 = new chatListAdapter(mainActivity);
		chatList.setAdapter(adapter2);
		
		// When scrolling stops with the first row visible, older messages are requested, but only
		// if the adapter's progress row is shown; the message tasks show that row only after a
		// full page of 30.
		chatList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState)
                {
					case SCROLL_STATE_IDLE:
						// Scrolled to the top: load older messages
						if (view.getFirstVisiblePosition() == 0 && !chatListLoading) {
							try {
								chatListAdapter adapter = (chatListAdapter) view.getAdapter();
								if(adapter.isProgressVisible()) {
									// Older pages are appended to the end of items, so the created
									// value of its last entry is the cursor for the next request.
									final String id = adapter.getItem(adapter.items.length() - 1).getString("created");
			            			chatListLoading = true;
			            			new getMessageListTask(mainActivity,"\u00dczenetek let\u00f6lt\u00e9se",false,false, true, 0, null).execute(currAccToken, currChatId, id);
								}
			            	} catch (Exception e) { e.printStackTrace(); }
							
						}
						break;
				}
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                
            }
        });
        
        TEditText texte = (TEditText) findViewById(R.id.chatText);
        texte.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		boolean handled = false;
        		// The keyboard's Done action sends through the same click handler as the send
        		// button.
        		if (actionId == EditorInfo.IME_ACTION_DONE) {
        			TBButton cbtn = (TBButton) findViewById(R.id.chatSendBtn);
                	cbtn.performClick();
                	
        			handled = true;
        		}
        		return handled;
        	}
        });
        
        TBButton chatSendBtn = (TBButton) findViewById(R.id.chatSendBtn);
        chatSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TEditText texte = (TEditText) findViewById(R.id.chatText);
				// Empty text is ignored; the text goes as the third argument with image, latitude
				// and longitude left empty.
				if(texte.getText().length() > 0) {
					new sendMessageTask(mainActivity,"\u00dczenet k\u00fcld\u00e9se",true,true, true, 0, null).execute(currAccToken, currChatId, texte.getText().toString(), "","","");
					texte.setText("");
				}
			}
        } );
        
        ImageButton chatPositionBtn = (ImageButton) findViewById(R.id.chatPositionBtn);
        chatPositionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is sent only when GPSTracker reports that it can get a location,
				// otherwise a toast is shown; the tracker is stopped after either branch.
				GPSTracker mGPS = new GPSTracker(mainActivity);
				
				if(mGPS.canGetLocation )
	        	{
	        		Double glat = mGPS.getLatitude();
		            Double glong = mGPS.getLongitude();
		            new sendMessageTask(mainActivity,"Poz\u00edci\u00f3 k\u00fcld\u00e9se",true,true, true, 0, null).execute(currAccToken, currChatId, "","",String.valueOf(glat),String.valueOf(glong));
	        		
	        	}
	        	else
	        	{
	        		toast = Messages.showAToast(mainActivity, toast, "Az aktu\u00e1lis poz\u00edci\u00f3 nem meghat\u00e1rozhat\u00f3.", Toast.LENGTH_SHORT);
	        		
	        	}  
				
				mGPS.stopUsingGPS();
			}
        } );
        
        ImageButton chatPictureBtn = (ImageButton) findViewById(R.id.chatPictureBtn);
        chatPictureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chooser offers the gallery picker with the camera intent as an extra choice.
				// The camera intent gets an output file only when a camera app exists and a temp
				// file could be created.
				Intent pickIntent = new Intent(Intent.ACTION_PICK);
		        pickIntent.setType("image/*");

		        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        // Ensure that there's a camera activity to handle the intent
		        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
		            // Create the File where the photo should go
		            File photoFile = null;
		            try {
		                photoFile = createImageFile();
		            } catch (IOException ex) {
		                // Error occurred while creating the File
		                ex.printStackTrace();
		            }
		            // Continue only if the File was successfully created
		            if(photoFile != null) {
		                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		            }
		        }

		        String pickTitle = "V\u00e1lassz egy k\u00e9pet";
		        Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
		        chooserIntent.putExtra (Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePictureIntent });
		        MainActivity.this.startActivityForResult(chooserIntent, REQUEST_TAKE_PHOTO);
			}
        } );
        
        Button requestPositionBtn = (Button) findViewById(R.id.requestPositionBtn);
        requestPositionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asking for the partner's position is a plain text message with fixed wording,
				// sent like any typed message.
				new sendMessageTask(mainActivity,"Poz\u00edci\u00f3 k\u00e9r\u00e9se",true,true, true, 0, null).execute(currAccToken, currChatId, "Szeretn\u00e9m tudni, hogy \u00e9ppen hol vagy.", "","","");
			}
        } );
        
        // Binds moodBtn1 to moodBtn12, looked up by resource name, to showTips with the zero-based
        // index, e.g. moodBtn3 calls showTips(2).
        for(int i = 1; i <= 12; i++) {
        	int temp = i - 1;
        	int resourceId = this.getResources().getIdentifier("moodBtn" + String.valueOf(i), "id", this.getPackageName());
        	TButton moodBtn = (TButton) findViewById(resourceId);
            // copy sets the listener's own mi field and returns the listener, so each button keeps
            // its own index without capturing the loop variable.
            moodBtn.setOnClickListener(new View.OnClickListener() {
        		int mi;
    			@Override
    			public void onClick(View v) {
    				showTips(mi);
    			}
    			
    			public View.OnClickListener copy(int temp) {
    			   mi=temp;
    			   return(this);
    			}
    			
            } .copy(temp) );
              
        }
        
      // Reopens a cached session without showing any login UI. A null result means there is none,
      // so the start screen is hidden at once; otherwise loginTask hides it when it finishes or is
      // cancelled.
      currentSession = Session.openActiveSession(this, false, sessionStatusCallback);
      if (currentSession == null) {
    	  RelativeLayout startScreen = (RelativeLayout) findViewById(R.id.startScreen);
    	  startScreen.setVisibility(View.GONE);
      }
		
        
	}
	
	/**
	 * Same cached-session reopen as in onCreate, without the start-screen handling.
	 */
	public void restoreSession() {
		currentSession = Session.openActiveSession(this, false, sessionStatusCallback);
	}
	
	/**
	 * Shows one product card for the chosen mood from one of three resource sets picked at random.
	 * Each set's URL, text and picture arrays are indexed by moodId, so with the twelve mood
	 * buttons each array needs entries for indexes 0 to 11. Side padding is 10% of screen width,
	 * e.g. 108 px at 1080 px.
	 */
	public void showTips(int moodId) {
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int padding = Math.round(metrics.widthPixels * 0.1f);
		LinearLayout tipsScreenInfo = (LinearLayout) this.findViewById(R.id.tipsScreenInfo);
		tipsScreenInfo.setPadding(padding, 0, padding, 0);
		
		Random rn = new Random();
		// nextInt(3) gives 0 to 2, so rval is 1, 2 or 3 and one of the branches below assigns the
		// arrays.
		int rval = rn.nextInt(3) + 1;
		
		String[] prodUrlArray = null;
		String[] prodTextArray = null;
		String[] prodPicArray = null;
		
		if(rval == 1) {
			prodUrlArray = getResources().getStringArray(R.array.prodUrl1Array);
			prodTextArray = getResources().getStringArray(R.array.prodText1Array);
			prodPicArray = getResources().getStringArray(R.array.prodPic1Array);
		} else if(rval == 2) {
			prodUrlArray = getResources().getStringArray(R.array.prodUrl2Array);
			prodTextArray = getResources().getStringArray(R.array.prodText2Array);
			prodPicArray = getResources().getStringArray(R.array.prodPic2Array);
		} else if(rval == 3) {
			prodUrlArray = getResources().getStringArray(R.array.prodUrl3Array);
			prodTextArray = getResources().getStringArray(R.array.prodText3Array);
			prodPicArray = getResources().getStringArray(R.array.prodPic3Array);
		}
		
		
		
		// The picture entry is a drawable name that is resolved to a resource id at run time.
		int resourceId = this.getResources().getIdentifier(prodPicArray[moodId], "drawable", this.getPackageName());
		
		TTextView prodText = (TTextView) this.findViewById(R.id.tipsScreenInfoText);
		// Text entries may contain HTML markup, which Html.fromHtml renders.
		prodText.setText(Html.fromHtml(prodTextArray[moodId]));
		ImageView prodImage = (ImageView) this.findViewById(R.id.tipsScreenInfoImg);
		prodImage.setImageResource(resourceId);
		final String url = prodUrlArray[moodId];
		TButton prodBuy = (TButton) this.findViewById(R.id.tipsScreenInfoBtn);
		// The buy button opens the entry's URL in the in-app site screen; from there, back returns
		// to this card through onBackPressed.
		prodBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectScreen(Screens.SITE,url);
			}
		});
		
		LinearLayout tipsScreenLay = (LinearLayout) this.findViewById(R.id.tipsScreenLay);
		tipsScreenLay.setVisibility(View.GONE);
		tipsScreenInfo.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Unregisters push on a separate thread, closes the session, clears the chat id and both list
	 * adapters, and returns to the login screen with the top bar hidden.
	 */
	public void logoutUser() {
		// The token and registration id are captured first because closing the session below runs
		// the callback, which overwrites currAccToken.
		final String unregToken = currAccToken;
		final String unregRegId = gcmFunctions.getRegistrationId(mainActivity);
		new Thread(new Runnable() {
			@Override
			public void run() {
				 DataHandler.unregisterPush(getApplicationContext(), unregToken, unregRegId);
			}
		}).start();
		if (currentSession != null && currentSession.getState().isOpened()) {
			currentSession.closeAndClearTokenInformation();
        }
		currChatId = "";
		
		ListView chatList = (ListView) findViewById(R.id.chatList);
    	chatListAdapter cadapter = (chatListAdapter) chatList.getAdapter();
    	cadapter.items = new JSONArray();
    	cadapter.notifyDataSetChanged();
    	
		ListView matchList = (ListView) findViewById(R.id.matchList);
    	matchListAdapter madapter = (matchListAdapter) matchList.getAdapter();
    	madapter.items = new JSONArray();
    	madapter.notifyDataSetChanged();
		
		findViewById(R.id.profileScreen).setVisibility(View.GONE);
        findViewById(R.id.topBar).setVisibility(View.GONE);
        findViewById(R.id.loginScreen).setVisibility(View.VISIBLE);
	}

	/**
	 * While a chat is open and a text field has focus, a touch outside that field and outside the
	 * send button hides the keyboard and takes focus from the chat field. The event is then
	 * dispatched as usual, so the tap still reaches its target.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if(!currChatId.isEmpty() && getCurrentFocus() instanceof TEditText && !isTouchInsideView(ev, getCurrentFocus())) {
        	if(!isTouchInsideView(ev, findViewById(R.id.chatSendBtn))) {
	        	TEditText texte = (TEditText) findViewById(R.id.chatText);
	        	// Turning focusability off and back on removes focus from the field while it stays
	        	// focusable for the next tap.
	        	texte.setFocusableInTouchMode(false);
	        	texte.setFocusable(false);
	        	texte.setFocusableInTouchMode(true);
	        	texte.setFocusable(true);
	        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(texte.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        	}
        }
        return super.dispatchTouchEvent(ev);
    }
	
	 /**
	  * Compares raw screen coordinates with the view's on-screen bounds, with edges counting as
	  * outside, e.g. a view at x 100 with width 50 contains raw x strictly between 100 and 150.
	  */
	 private boolean isTouchInsideView(final MotionEvent ev, final View currentFocus) {
	        final int[] loc = new int[2];
	        currentFocus.getLocationOnScreen(loc);
	        return ev.getRawX() > loc[0] && ev.getRawY() > loc[1] && ev.getRawX() < (loc[0] + currentFocus.getWidth()) && ev.getRawY() < (loc[1] + currentFocus.getHeight());
	}
	
	 /**
	  * Reads the profile form as name, age, genderMatch and gender. Gender is male unless
	  * girlSelBtn has a background, and genderMatch stays empty when neither wanted-gender button
	  * is on, which isProfileIncomplete counts as incomplete.
	  */
	 public String[] getProfileGuiData() {
			TEditText profileUser = (TEditText) findViewById(R.id.profileUser);
			TEditText profileAge = (TEditText) findViewById(R.id.profileAge);
			String genderMatch = "";
			String gender = "male";
			
			boolean mgirlsel = false;
			boolean mboysel = false;
			
			if(findViewById(R.id.mgirlSelBtn).getBackground() != null)
				mgirlsel = true;
			if(findViewById(R.id.mboySelBtn).getBackground() != null)
				mboysel = true;
			
			if(mgirlsel && mboysel)
				genderMatch = "any";
			else if(mgirlsel && !mboysel)
				genderMatch = "female";
			else if(mboysel && !mgirlsel)
				genderMatch = "male";
			
			boolean sel = false;
			
			if(findViewById(R.id.girlSelBtn).getBackground() != null)
				sel = true;
			
			if(sel)
				gender = "female";
			
			String[] data = {profileUser.getText().toString(), profileAge.getText().toString(),genderMatch,gender}; 
			
			return data;
		}
	 
	 
	 /**
	  * True when any of the four values is empty; getProfileGuiData always sets gender to male or
	  * female, so with its data this checks name, age and genderMatch.
	  */
	 public boolean isProfileIncomplete(String[] data) {
		 return (data[0].isEmpty() || data[1].isEmpty() || data[2].isEmpty() || data[3].isEmpty());
	 }
	
	public void closeMenu() {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
      	FrameLayout leftDrawer = (FrameLayout) findViewById(R.id.leftDrawer);
		drawerLayout.closeDrawer(leftDrawer);
	}
	
	/**
	 * While the profile is incomplete, this only shows a toast. Otherwise it closes any open chat,
	 * hides the keyboard, hides every screen and then shows and prepares the chosen one.
	 */
	public void selectScreen(Screens screen, String siteUrl) {
		if(profileIncomplete) {
			toast = Messages.showAToast(mainActivity, toast, "A profilod nem teljes.\nA tov\u00e1bbl\u00e9p\u00e9shez t\u00f6ltsd ki a hi\u00e1nyz\u00f3 adatokat.", Toast.LENGTH_SHORT);
			return;
		}
		
		// Clearing the chat id keeps the updater and the push receiver from loading messages for a
		// chat that is no longer shown.
		currChatId = "";
		
		if(getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		findViewById(R.id.loginScreen).setVisibility(View.GONE);
		findViewById(R.id.profileScreen).setVisibility(View.GONE);
    	findViewById(R.id.siteScreen).setVisibility(View.GONE);
    	findViewById(R.id.matchScreen).setVisibility(View.GONE);
    	findViewById(R.id.matchListScreen).setVisibility(View.GONE);
    	findViewById(R.id.chatWindow).setVisibility(View.GONE);
    	findViewById(R.id.uprofileScreen).setVisibility(View.GONE);
    	findViewById(R.id.tipsScreen).setVisibility(View.GONE);
    	
    	if(screen == Screens.PROFILE) {
    		findViewById(R.id.profileScreen).setVisibility(View.VISIBLE);
    	} else if(screen == Screens.SITE) {
    		ProgressBar linDialog = (ProgressBar) findViewById(R.id.siteScreenWWProg);
    		linDialog.setVisibility(View.VISIBLE);
    		WebView ww = (WebView) findViewById(R.id.siteScreenWW);
    		// about:blank clears the old page first; the web view client ignores its finish event,
    		// so the progress bar stays until the real page ends.
    		ww.loadUrl("about:blank");
    		ww.loadUrl(siteUrl);
    		findViewById(R.id.siteScreen).setVisibility(View.VISIBLE);
    	} else if (screen == Screens.MATCH) {
    		// The card is cleared and the queue reset so getNearbyData starts a new first batch
    		// and an empty result shows the in-screen message.
    		findViewById(R.id.matchScreenDislikeBtn).setVisibility(View.GONE);
        	findViewById(R.id.matchScreenLikeBtn).setVisibility(View.GONE);
        	findViewById(R.id.matchScreenMessage).setVisibility(View.GONE);
			findViewById(R.id.matchScreenShadow).setVisibility(View.GONE);
        	((ImageView) findViewById(R.id.matchScreenImg)).setImageBitmap(null);
			((TBTextView) findViewById(R.id.matchScreenName)).setText("");
        	((TTextView) findViewById(R.id.matchScreenAge)).setText("");
        	
        	nerbyJArray = new JSONArray();
        	isNerbyFirst = true;
        	getNerbyData();
    		
    		findViewById(R.id.matchScreen).setVisibility(View.VISIBLE);
    	} else if (screen == Screens.MATCHLIST)  {
    		findViewById(R.id.matchListScreen).setVisibility(View.VISIBLE);
    		new getMatchListTask(mainActivity,"Lista frissit\u00e9se",false,false, true, 0, null).execute(currAccToken, "");
    	} else if (screen == Screens.TIPS)  {
    		DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		// The mood grid gets 20% of the screen width as side padding, e.g. 216 px at 1080 px.
    		int padding = Math.round(metrics.widthPixels * 0.2f);
    		LinearLayout tipsScreenLay = (LinearLayout) this.findViewById(R.id.tipsScreenLay);
    		tipsScreenLay.setPadding(padding, 0, padding, 0);
    		
    		LinearLayout tipsScreenInfo = (LinearLayout) this.findViewById(R.id.tipsScreenInfo);
    		tipsScreenInfo.setVisibility(View.GONE);
    		tipsScreenLay.setVisibility(View.VISIBLE);
    		
    		findViewById(R.id.tipsScreen).setVisibility(View.VISIBLE);
    	}
    	
	}
	
	/**
	 * When GPSTracker cannot give a location, 0.0, 0.0 is sent and the request still goes out; the
	 * tracker is stopped after the task is created.
	 */
	public void getNerbyData() {
		GPSTracker mGPS = new GPSTracker(mainActivity);
		Double glat = 0.0;
        Double glong = 0.0;
        
        if(mGPS.canGetLocation )
    	{
    		glat = mGPS.getLatitude();
            glong = mGPS.getLongitude();
    	}
        new getNearbyTask(mainActivity,"P\u00e1rkeres\u00e9s",false,false, true, 0, null).execute(currAccToken, String.valueOf(glat), String.valueOf(glong));
		
        mGPS.stopUsingGPS();
	}

	/**
	 * Builds a new session that asks for profile, birthday and photo read permissions, with single
	 * sign-on suppressed. The request code set here differs from REQUEST_TAKE_PHOTO, so
	 * onActivityResult passes the login result to currentSession, which then calls
	 * sessionStatusCallback.
	 */
	public void connectToFB() {
			currentSession = new Session.Builder(this).build();
			currentSession.addCallback(sessionStatusCallback);
			
			List<String> permissions = new ArrayList<String>();
			permissions.add("public_profile");
			permissions.add("user_birthday"); 
			permissions.add("user_photos");  
			Session.OpenRequest openRequest = new Session.OpenRequest(this);
					openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
					openRequest.setRequestCode(64206);
					openRequest.setPermissions(permissions);
			currentSession.openForRead(openRequest);
	}
	
	
	
	
	/**
	 * Clips the bitmap with a 500 px corner radius, which for a square bitmap up to 1000 px wide
	 * makes the corners meet in a circle, then draws a 6 px white ring. The ring uses half the
	 * width as centre x, centre y and radius, which fits the square profile pictures passed in.
	 */
	public static Bitmap getRoundedCornerBitmap(Activity act,Bitmap bitmap) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	    bitmap.getHeight(), Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPx = 500.0f;
	    final float borderSizePx = 6.0f;

	    final float x = bitmap.getWidth()/2.0f;
	    
	    paint.setAntiAlias(true);
	    // The opaque rounded shape acts as a mask: with SRC_IN, the bitmap drawn next is kept only
	    // where the mask was drawn.
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);


	    paint.setColor(Color.WHITE);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(borderSizePx);
	    // The stroke is centred on the circle edge, so half of the 6 px, about 3 px, falls outside
	    // the bitmap and the ring looks about 3 px thick.
	    canvas.drawCircle(x, x, x, paint);
	    
	    paint.setXfermode(null);
	    canvas.drawBitmap(output, rect, rect, paint);
	    
	    return output;
	}
	
	
	/**
	 * Same SRC_IN clip with a corner radius of 5 density-independent pixels, e.g. 15 px at density
	 * 3, and with no border.
	 */
	public static Bitmap getRoundedCornerBitmap2(Activity act,Bitmap bitmap) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	    bitmap.getHeight(), Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    DisplayMetrics metrics = act.getResources().getDisplayMetrics();

	    float cornerPx = metrics.density * 5.0f;

	    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPx =  cornerPx;

	    paint.setAntiAlias(true);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    
	    
	    return output;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker chooser and the camera share this request code. If data holds a URI, an image
		// was picked by it. Otherwise the camera wrote to mCurrentPhotoPath. Every other code is
		// passed to the Facebook session as the login result.
		if(requestCode == REQUEST_TAKE_PHOTO) {
			// A cancelled or failed pick or capture does nothing.
			if(resultCode == Activity.RESULT_OK){
				if(data != null && data.getData() != null) {
					Uri imageUri = data.getData();
					
					try {
						// A picked image is decoded and encoded again as JPEG at quality 100, so
						// the upload is JPEG whatever the source format.
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(
					            this.getContentResolver(), imageUri);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] imageBytes = stream.toByteArray();
						
						
						String imgEncoded = Base64.encodeToString(imageBytes, Base64.DEFAULT);
						// The image goes as the fourth argument, with text, latitude and longitude
						// empty.
						new sendMessageTask(mainActivity,"K\u00e9p felt\u00f6lt\u00e9se",true,true, true, 0, null).execute(currAccToken, currChatId, "", imgEncoded,"","");
					}
					catch (Exception e) {
					    e.printStackTrace();
					}
				} else {
					// A camera photo is sent as the file's raw bytes in Base64, and the temp file
					// is deleted after the send task has been started.
					File file = new File(mCurrentPhotoPath);
	
					int size = (int) file.length();
					byte[] bytes = new byte[size];
					try {
					    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
					    buf.read(bytes, 0, bytes.length);
					    buf.close();
					    
					    
					    String imgEncoded = Base64.encodeToString(bytes, Base64.DEFAULT);
						new sendMessageTask(mainActivity,"K\u00e9p felt\u00f6lt\u00e9se",true,true, true, 0, null).execute(currAccToken, currChatId, "", imgEncoded,"","");
						
					    file.delete();
					} catch (FileNotFoundException e) {
					    e.printStackTrace();
					} catch (IOException e) {
					    e.printStackTrace();
					}
				}
			}
		} else if(currentSession != null) {
			// Login results go to the session, which then reports the new state to
			// sessionStatusCallback.
			currentSession.onActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	 /**
	  * Logs in with the token and a push registration id, keeping Globals' login-in-progress flag
	  * set until it finishes or is cancelled; on success it fills the profile form and chooses
	  * between the profile and match screens.
	  */
	 private class loginTask extends SmartAsyncTask<String, Void,SmartAsyncTaskData>  {
	      String[] mIds;
	      Activity mActivity;
	      String mText;

	      public loginTask(Activity act,String text, boolean showProgress, boolean hideProgress, boolean showMessages, int retryCnt, ProgressDialog dialog) {
	    	  super(act,text,showProgress,hideProgress,showMessages, retryCnt, dialog);
	    	  mActivity = act;
	    	  mText = text;
	    	  Globals appState = ((Globals) mActivity.getApplication());
	    	  appState.setLoginInProgress(true);
	      }

	      protected SmartAsyncTaskData doInBackground(String... udata) {
	        mIds = udata;
	        // Push registration runs inside the background work so its id can be sent with the
	        // login request.
	        String regid = gcmFunctions.initGCM(mainActivity);
	        return DataHandler.doLogin(mActivity, udata[0], regid);
	        
	      }

	      @Override
	      public void onRetry(int retryCnt, ProgressDialog dialog) {
	        // A retry is a new task with the same arguments and the new retry count.
	        new loginTask(mActivity,mText,false,false, true, retryCnt, null).execute(mIds);
	      }
	      
	      @Override
	      public void onCancel() {
	    	  super.onCancel();
	    	  Globals appState = ((Globals) mActivity.getApplication());
	    	  appState.setLoginInProgress(false);
	    	  // The start screen is hidden so a failed login does not leave the user on it.
	    	  RelativeLayout startScreen = (RelativeLayout) findViewById(R.id.startScreen);
	    	  startScreen.setVisibility(View.GONE);
	      }

	      @Override
	      public void onDone(SmartAsyncTaskData result,ProgressDialog dialog) {
	      
			JSONObject json = (JSONObject) result.data;
			 try {
				 JSONObject json2 = json.getJSONObject("profilePictureSquare");
				 
				 String sqimage = json2.getString("image");
				 
				 // A false visible flag from the server marks the profile as incomplete; the
				 // filled form is checked again below.
				 profileIncomplete = !json.getBoolean("visible");
				 
				 byte[] imageAsBytes = Base64.decode(sqimage.getBytes(), Base64.DEFAULT);
				 profileImage = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
				 profileImage = getRoundedCornerBitmap(mainActivity, profileImage);
				 ImageView image = (ImageView) findViewById(R.id.profileImg);
				 image.setImageBitmap(profileImage);
				 String uname = json.getString("displayName");
				 // profileName keeps its old value when the server name is empty, while the form
				 // and the chat adapter still get the empty name.
				 if(!uname.isEmpty())
					 profileName = uname;
				 ( (TEditText) findViewById(R.id.profileUser)).setText(uname);
				 
				 ListView chatList = (ListView) findViewById(R.id.chatList);
				 chatListAdapter cadapter = (chatListAdapter) chatList.getAdapter();
				 cadapter.setProfileImage(profileImage);
				 cadapter.setProfileName(uname);
				 
				 String age = json.getString("age");
				 // An age of "0" is shown as an empty field, which makes the form count as
				 // incomplete.
				 if(!age.equals("0"))
					 ( (TEditText) findViewById(R.id.profileAge)).setText(json.getString("age"));
				 else
					 ( (TEditText) findViewById(R.id.profileAge)).setText("");
				 
				 String gender = json.getString("gender");
				 // performClick runs the same switch handlers as a tap; any value other than male
				 // selects the girl button.
				 if(gender.equals("male"))
					 findViewById(R.id.boySelBtn).performClick();
				 else
					 findViewById(R.id.girlSelBtn).performClick();
				 
				 // Any genderMatch other than male or female turns both buttons on, which
				 // getProfileGuiData reads back as any.
				 String genderMatch = json.getString("genderMatch");
				 if(genderMatch.equals("male")){
					 findViewById(R.id.mgirlSelBtn).setBackgroundResource(0);
					 findViewById(R.id.mboySelBtn).setBackgroundResource(R.drawable.switch_btn_sell);
				 } else if(genderMatch.equals("female")){
					 findViewById(R.id.mboySelBtn).setBackgroundResource(0);
					 findViewById(R.id.mgirlSelBtn).setBackgroundResource(R.drawable.switch_btn_selr);
				 } else {
					 findViewById(R.id.mboySelBtn).setBackgroundResource(R.drawable.switch_btn_sell);
					 findViewById(R.id.mgirlSelBtn).setBackgroundResource(R.drawable.switch_btn_selr);
				 }
				 
				 // The badge shows unread messages plus new matches, e.g. 2 + 1 shows 3, and is
				 // hidden at 0.
				 int unreadMsgCnt = json.getInt("unreadMessages");
				 unreadMsgCnt += json.getInt("newMatchCount");
				 
				 TTextView ucntLabel = (TTextView) findViewById(R.id.unreadMsgCnt);
				 if(unreadMsgCnt == 0)
					 ucntLabel.setVisibility(View.GONE);
				 else {
					 ucntLabel.setText(String.valueOf(unreadMsgCnt));
					 ucntLabel.setVisibility(View.VISIBLE);
				 }
				 
				 
				 // A profile the server marks incomplete is accepted here when the filled form
				 // already has all four values.
				 if(profileIncomplete) {
					 String[] data = getProfileGuiData();
					 profileIncomplete = isProfileIncomplete(data);
				 }
				 
				 findViewById(R.id.topBar).setVisibility(View.VISIBLE);
				 findViewById(R.id.loginScreen).setVisibility(View.GONE);
				 RelativeLayout startScreen = (RelativeLayout) findViewById(R.id.startScreen);
		    	 startScreen.setVisibility(View.GONE);
		    	 
				 // An incomplete profile lands on the profile screen with navigation blocked; a
				 // complete one goes to the match screen.
				 if(profileIncomplete)
				 {
					 findViewById(R.id.profileScreen).setVisibility(View.VISIBLE);
				 }
				 else
				 {
					 selectScreen(Screens.MATCH,"");
				 }
			 }
			 catch (Exception e) {
			     e.printStackTrace();
			 }
			 // These steps run even when parsing threw, so the in-progress flag is cleared and the
			 // refresh cycle restarts either way.
			 Globals appState = ((Globals) mActivity.getApplication());
			 appState.setLoginInProgress(false);
			 
			 // An intent that carries the update extra jumps to the match list here.
			 updateMatchScreen();

			 dataUpdaterHandler.removeCallbacks(mDataUpdater);
			 // Starts the 20-second refresh cycle; getMatchListTask's onDone keeps posting it
			 // again.
			 dataUpdaterHandler.postDelayed(mDataUpdater, 20000);
	      }


	 }
	 
	/**
	 * Shows the head of the queue and removes it. An empty queue hides the vote buttons of the card
	 * already voted on and triggers a new nearby fetch instead. A card with no pictures is shown
	 * without one.
	 */
	public void getNextMatch() {
		try {
			if(nerbyJArray.length() > 0) {	
				JSONObject profile = nerbyJArray.getJSONObject(0);
				String age = profile.getString("age");
				String displayName = profile.getString("displayName");
				matchUserId = profile.getString("id");
				JSONArray profileImagesJArray = profile.getJSONArray("pictures");
				JSONObject pj = profileImagesJArray.optJSONObject(0);
				// optJSONObject yields null for an empty pictures array, and the empty string then
				// decodes to no bitmap.
				String pstring = pj == null ? "" : pj.getString("image");
				
				byte[] imageAsBytes = Base64.decode(pstring.getBytes(), Base64.DEFAULT);
				Bitmap profileImage = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
				ImageView image = (ImageView) findViewById(R.id.matchScreenImg);
				image.setImageBitmap(profileImage);
				findViewById(R.id.matchScreenShadow).setVisibility(View.VISIBLE);
				((TBTextView) findViewById(R.id.matchScreenName)).setText(Html.fromHtml("<b>" + displayName + ", </b>"));
				((TTextView) findViewById(R.id.matchScreenAge)).setText(age + " \u00e9ves");
				
				findViewById(R.id.matchScreenDislikeBtn).setVisibility(View.VISIBLE);
	        	findViewById(R.id.matchScreenLikeBtn).setVisibility(View.VISIBLE);
	        	// Removal copies every entry except the first into a new array that replaces the
	        	// queue.
	        	nerbyJArray = removeFromJSONArray(nerbyJArray,0);
			} else {
				findViewById(R.id.matchScreenDislikeBtn).setVisibility(View.GONE);
				findViewById(R.id.matchScreenLikeBtn).setVisibility(View.GONE);
				// An empty queue starts a fetch whose onDone calls this method again when it gets
				// profiles.
				getNerbyData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches profiles near the given coordinates and appends them to the queue, with the
	 * match-screen spinner shown from construction until it is done or cancelled.
	 */
	private class getNearbyTask extends SmartAsyncTask<String, Void,SmartAsyncTaskData>  {
	      String[] mIds;
	      Activity mActivity;
	      String mText;
	      

	      public getNearbyTask(Activity act, String text, boolean showProgress, boolean hideProgress, boolean showMessages, int retryCnt, ProgressDialog dialog) {
	    	  super(act,text,showProgress,hideProgress,showMessages, retryCnt, dialog);
	    	  mActivity = act;
	    	  mText = text;
	    	  // The spinner is shown in the constructor, so it appears as soon as the task is
	    	  // created, before it runs.
	    	  ProgressBar matchScreenProg = (ProgressBar) findViewById(R.id.matchScreenProg);
	    	  matchScreenProg.setVisibility(View.VISIBLE);
	    	  
	      }

	      protected SmartAsyncTaskData doInBackground(String... udata) {
	        mIds = udata;
	        return DataHandler.getNearby(mActivity, udata[0], udata[1], udata[2]);
	        
	      }
	      
		 @Override
		 public void onRetry(int retryCnt, ProgressDialog dialog) {
				new getNearbyTask(mActivity, mText, false, false, true, retryCnt, null).execute(mIds);
		 }
	      
	      
	      @Override
	      public void onCancel() {
	    	  super.onCancel();
	    	  ProgressBar matchScreenProg = (ProgressBar) findViewById(R.id.matchScreenProg);
	    	  matchScreenProg.setVisibility(View.GONE);
	      }
 
	      @Override
	      public void onDone(SmartAsyncTaskData result,ProgressDialog dialog) {
	    	  ProgressBar matchScreenProg = (ProgressBar) findViewById(R.id.matchScreenProg);
	    	  matchScreenProg.setVisibility(View.GONE);
	    	  
	    	  
				
			JSONObject data = (JSONObject) result.data;
			try {
				 JSONArray jsona = data.getJSONArray("nearby");
				 if(jsona.length() > 0) 
				 {
					for(int i = 0; i < jsona.length(); i++)
						nerbyJArray.put(jsona.get(i));
					 
					 // A batch is fetched only when the queue is empty, so it shows its first card.
					 // An empty first batch shows the message, an empty later batch a toast.
					 getNextMatch();
				 } else {
					 if(isNerbyFirst)
						 findViewById(R.id.matchScreenMessage).setVisibility(View.VISIBLE);
					 else
						 toast = Messages.showAToast(mainActivity, toast, "Nincs a k\u00f6zeledben t\u00f6bb megfelel\u0151 partner.", Toast.LENGTH_SHORT);
					 
				 }
				 // Cleared after any parsed response, so later empty results show a toast instead
				 // of the message.
				 isNerbyFirst = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
	      }


	 }
	
	/**
	 * Loads one page of matches. An empty second argument loads the first page, which replaces the
	 * list, and a lastAction cursor loads the following page, which is appended. A full page of 15
	 * starts the next request, so pages chain until a shorter one arrives.
	 */
	private class getMatchListTask extends SmartAsyncTask<String, Void,SmartAsyncTaskData>  {
      String[] mIds;
      Activity mActivity;
      String mText;

      public getMatchListTask(Activity act, String text, boolean showProgress, boolean hideProgress, boolean showMessages, int retryCnt, ProgressDialog dialog) {
    	  super(act,text,showProgress,hideProgress,showMessages, retryCnt, dialog);
    	  mActivity = act;
    	  mText = text;
    	  ProgressBar linDialog = (ProgressBar) findViewById(R.id.matchListScreenProg);
    	  linDialog.setVisibility(View.VISIBLE);
      }

      protected SmartAsyncTaskData doInBackground(String... udata) {
        mIds = udata;
        return DataHandler.getMatchList(mActivity, udata[0], udata[1]);
        
      }

      @Override
      public void onRetry(int retryCnt, ProgressDialog dialog) {
    	  new getMatchListTask(mActivity,mText,false,false, true, retryCnt, dialog).execute(mIds);
      }

      @Override
      public void onCancel() {
    	  super.onCancel();
    	  // Cancels and results for an older token are ignored, e.g. after logout or a new login.
    	  if(currAccToken.equals(mIds[0])) {
        	  ProgressBar linDialog = (ProgressBar) findViewById(R.id.matchListScreenProg);
        	  linDialog.setVisibility(View.GONE);
        	  
    		  dataUpdaterHandler.removeCallbacks(mDataUpdater);
			  // Reposting here keeps the refresh cycle going after a cancelled load.
			  dataUpdaterHandler.postDelayed(mDataUpdater, 20000);
        	}
      }

      @Override
      public void onDone(SmartAsyncTaskData result,ProgressDialog dialog) {
    	  
    	  if(currAccToken.equals(mIds[0])) {
    		  ProgressBar linDialog = (ProgressBar) findViewById(R.id.matchListScreenProg);
    		  linDialog.setVisibility(View.GONE);
    		  
    		  JSONObject json = (JSONObject) result.data;
    		  try {
    			 JSONArray jlist = json.getJSONArray("matchList");
    			 
    			int unreadMsgCnt = json.getInt("unreadMessages");
    			unreadMsgCnt += json.getInt("newMatchCount");
    			TTextView ucntLabel = (TTextView) findViewById(R.id.unreadMsgCnt);
				 if(unreadMsgCnt == 0)
					 ucntLabel.setVisibility(View.GONE);
				 else {
					 ucntLabel.setText(String.valueOf(unreadMsgCnt));
					 ucntLabel.setVisibility(View.VISIBLE);
				 }
    			 
    			 ListView matchList = (ListView) findViewById(R.id.matchList);
    			 matchListAdapter adapter = (matchListAdapter) matchList.getAdapter();
    			 if(mIds[1].isEmpty()) {
    				 adapter.items = jlist;
    			 } else {
    				 // addToJSONArray leaves out the first row of the following page.
    				 adapter.items = addToJSONArray(adapter.items,jlist);
    			 }
    			 
				 adapter.notifyDataSetChanged();
				
				 TTextView matchListMessage = (TTextView) findViewById(R.id.matchListScreenMessage);
				 // The empty-list message depends on the combined list, not only on this page.
				 if(adapter.items.length() == 0)
					 matchListMessage.setVisibility(View.VISIBLE);
				 else
					 matchListMessage.setVisibility(View.GONE);
				 
				 
				 // A full page means there may be more; request the next page
				 if(jlist.length() == MATCHPAGECNT) {
					 try {
						 // The last row's lastAction becomes the cursor of the next request.
						 JSONObject oldestAction = jlist.getJSONObject(jlist.length() - 1);
						 String oldestActionTime = oldestAction.getString("lastAction");
						 new getMatchListTask(mainActivity,"Lista frissit\u00e9se",false,false, true, 0, null).execute(currAccToken, oldestActionTime);
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				 }
				  
				
				 // Every page in the chain reposts the updater, so the 20 seconds count from the
				 // last page loaded.
				 dataUpdaterHandler.removeCallbacks(mDataUpdater);
				 dataUpdaterHandler.postDelayed(mDataUpdater, 20000);
				 
    		  } catch (Exception e) {
				 e.printStackTrace();
    		  }
    	  }
      }


 }
	
	/**
	 * One refresh step: it reloads the open chat's newest page if a chat is open, and always the
	 * first match-list page. The cycle continues because getMatchListTask's onDone posts this
	 * again.
	 */
	Runnable mDataUpdater = new Runnable() {
        @Override
        public void run() {
        	if(!currChatId.isEmpty())
        		 new getMessageListTask(mainActivity,"\u00dczenetek let\u00f6lt\u00e9se",false,false, true, 0, null).execute(currAccToken, currChatId, "");
        	new getMatchListTask(mainActivity,"Lista frissit\u00e9se",false,false, true, 0, null).execute(currAccToken, "");
        }
    };
	
	
	/**
	 * Loads a chat page: an empty cursor loads the newest page and a created value loads the older
	 * page that follows it. Results are applied only while both the token and the chat id still
	 * match the ones the task was started with.
	 */
	private class getMessageListTask extends SmartAsyncTask<String, Void,SmartAsyncTaskData>  {
		String[] mIds;
		Activity mActivity;
		String mText;

		public getMessageListTask(Activity act, String text, boolean showProgress, boolean hideProgress, boolean showMessages, int retryCnt, ProgressDialog dialog) {
    	  super(act,text,showProgress,hideProgress,showMessages, retryCnt, dialog);
    		mActivity = act;
    		mText = text;
		}

		protected SmartAsyncTaskData doInBackground(String... udata) {
			mIds = udata;
			return DataHandler.getMessageList(mActivity, udata[0], udata[1], udata[2]);
        
		}

		@Override
		public void onRetry(int retryCnt, ProgressDialog dialog) {
			new getMessageListTask(mActivity, mText, false,false,true, retryCnt, dialog).execute(mIds);
		}

		@Override
		public void onCancel() {
        	super.onCancel();
		}
      
		@Override
		public void onDone(SmartAsyncTaskData result,ProgressDialog dialog) {	
			if(currAccToken.equals(mIds[0]) && currChatId.equals(mIds[1])) {
				JSONObject json = (JSONObject) result.data;
				try {
					JSONArray jlist = json.getJSONArray("messages");
					JSONObject userJ = json.getJSONObject("toUser");
					 
					 ListView chatList = (ListView) findViewById(R.id.chatList);
					 chatListAdapter adapter = (chatListAdapter) chatList.getAdapter();
					 // A page shorter than 30 means there are no older messages, so the progress
					 // row that enables scroll loading is hidden.
					 if(jlist.length() < CHATPAGECNT)
						 adapter.hideProgress();
					 else
						 adapter.showProgress();
					 
					 int index = -1;
					 if(mIds[2].isEmpty()) {
						 // A full first page keeps the older rows already loaded, the ones after
						 // the row that ends it, so a reload does not drop the pages scrolled to.
						 String lastCreated = jlist.length() == CHATPAGECNT ? jlist.getJSONObject(CHATPAGECNT - 1).getString("created") : null;
						 // For example, a full page whose last row has created C, with 50 stored
						 // rows and C stored at index 29, keeps stored rows 30 to 49 after the new
						 // page; if C is not stored, none are kept.
						 boolean older = false;
						 for(int i = 0; lastCreated != null && i < adapter.items.length(); i++) {
							 if(older)
								 jlist.put(adapter.items.get(i));
							 else
								 older = adapter.items.getJSONObject(i).getString("created").equals(lastCreated);
						 }
	    				 adapter.items = jlist;
	    			 } else {
	    				 // For an older page, index is the length of the fetched page and the list
	    				 // is moved to that position after the rows are appended.
	    				 index = jlist.length();
	    				 adapter.items = addToJSONArray(adapter.items,jlist);
	    			 }
					 // The partner object is kept in the adapter for openUserProfile to read.
					 adapter.setUserJ(userJ);
			         adapter.notifyDataSetChanged();
			         if(index != -1)
			        	 chatList.setSelection(index);
					 // The loading flag is released after a newest-page load or a full older page.
					 // After a short older page it stays set until the chat is reopened or a
					 // message is sent, so no more scroll requests are made.
					 if((index == CHATPAGECNT) || index == -1)
						 chatListLoading = false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}


	 }
	
	
	/**
	 * Sends text, an image or coordinates to the current chat. The reply carries the current
	 * message page, which replaces the chat list and releases the scroll-loading flag.
	 */
	private class sendMessageTask extends SmartAsyncTask<String, Void,SmartAsyncTaskData>  {
	      String[] mIds;
	      Activity mActivity;
	      String mText;

	      public sendMessageTask(Activity act, String text, boolean showProgress, boolean hideProgress, boolean showMessages, int retryCnt, ProgressDialog dialog) {
	    	  super(act,text,showProgress,hideProgress,showMessages, retryCnt, dialog);
	    	  mActivity = act;
	    	  mText = text;
	    	  // Created when sending to a chat that had no messages, this switches the window from
	    	  // the empty-chat panel to the normal view.
	    	  findViewById(R.id.chatDismatch).setVisibility(View.GONE);
	      	  findViewById(R.id.requestPositionBtn).setVisibility(View.VISIBLE);
	      }

	      protected SmartAsyncTaskData doInBackground(String... udata) {
	        mIds = udata;
	        // Arguments are token, chat id, text, Base64 image, latitude and longitude, with
	        // unused parts passed as empty strings.
	        return DataHandler.sendMessage(mActivity, udata[0], udata[1], udata[2], udata[3], udata[4], udata[5]);
	        
	      }

	      @Override
	      public void onRetry(int retryCnt, ProgressDialog dialog) {
	    	  new sendMessageTask(mActivity,mText,true,true,true, retryCnt, dialog).execute(mIds);
	      }

	      @Override
	      public void onCancel() {
	    	 super.onCancel();
	      }

	      @Override
	      public void onDone(SmartAsyncTaskData result,ProgressDialog dialog) {
	    	  
	    	  JSONObject json = (JSONObject) result.data;
	    	  try {
	    		 JSONArray jlist = json.getJSONArray("messages");
	    		 JSONObject userJ = json.getJSONObject("toUser");
	    		 
				 ListView chatList = (ListView) findViewById(R.id.chatList);
				 chatListAdapter adapter = (chatListAdapter) chatList.getAdapter();
				 adapter.items = jlist;
				 adapter.setUserJ(userJ);
				 if(jlist.length() < CHATPAGECNT)
					 adapter.hideProgress();
				 else
					 adapter.showProgress();
				 adapter.notifyDataSetChanged();
				 chatListLoading = false;
			} catch (Exception e) {
				 e.printStackTrace();
			}
	      }


	 }
	
	/**
	 * Sends a yes or no vote for a profile id; the reply is not used, and the caller has already
	 * moved to the next card.
	 */
	private class doMatchTask extends SmartAsyncTask<String, Void,SmartAsyncTaskData>  {
      String[] mIds;
      Activity mActivity;
      String mText;

      public doMatchTask(Activity act, String text, boolean showProgress, boolean hideProgress, boolean showMessages, int retryCnt, ProgressDialog dialog) {
    	  super(act,text,showProgress,hideProgress,showMessages, retryCnt, dialog);
    	  mActivity = act;
    	  mText = text;
      }

      protected SmartAsyncTaskData doInBackground(String... udata) {
        mIds = udata;
        return DataHandler.doMatch(mActivity, udata[0], udata[1], udata[2]);
        
      }

      @Override
      public void onRetry(int retryCnt, ProgressDialog dialog) {
    	  new doMatchTask(mActivity,mText,false,false,false, retryCnt, dialog).execute(mIds);
      }

      @Override
      public void onCancel() {
    	 super.onCancel();
      }

      @Override
      public void onDone(SmartAsyncTaskData result,ProgressDialog dialog) {

      }


 }
	
	
	/**
	 * Deletes the match for a chat id; callers update the screen themselves, so onDone does
	 * nothing.
	 */
	private class deleteMatchTask extends SmartAsyncTask<String, Void,SmartAsyncTaskData>  {
        String[] mIds;
        Activity mActivity;
        String mText;

        public deleteMatchTask(Activity act, String text, boolean showProgress, boolean hideProgress, boolean showMessages, int retryCnt, ProgressDialog dialog) {
      	  super(act,text,showProgress,hideProgress,showMessages, retryCnt, dialog);
      	  mActivity = act;
      	  mText = text;
        }

        protected SmartAsyncTaskData doInBackground(String... udata) {
          mIds = udata;
          return DataHandler.deleteMatch(mActivity, udata[0], udata[1]);
        }

        @Override
        public void onRetry(int retryCnt, ProgressDialog dialog) {
      	  new deleteMatchTask(mActivity,mText,false,false,false, retryCnt, dialog).execute(mIds);
        }

        @Override
        public void onCancel() {
      	 super.onCancel();
        }

        @Override
        public void onDone(SmartAsyncTaskData result,ProgressDialog dialog) {

        }
   }
	
	
	/**
	 * Saves the form values. On success it updates the cached name in the field and the chat
	 * adapter, shows a confirmation toast, and opens the match screen when the sixth argument was
	 * "true".
	 */
	private class setProfileTask extends SmartAsyncTask<String, Void,SmartAsyncTaskData>  {
      String[] mIds;
      Activity mActivity;
      String mText;

      public setProfileTask(Activity act, String text, boolean showProgress, boolean hideProgress, boolean showMessages, int retryCnt, ProgressDialog dialog) {
    	  super(act,text,showProgress,hideProgress,showMessages, retryCnt, dialog);
    	  mActivity = act;
    	  mText = text;
      }

      protected SmartAsyncTaskData doInBackground(String... udata) {
        mIds = udata;
        // The sixth argument is kept local; only the token and the four form values go to
        // DataHandler.
        return DataHandler.setProfile(mActivity, udata[0], udata[1], udata[2], udata[3],udata[4]);
      }

      @Override
      public void onRetry(int retryCnt, ProgressDialog dialog) {
    	  new setProfileTask(mActivity,mText,true,true,true, retryCnt, dialog).execute(mIds);
      }

     
      @Override
      public void onCancel() {
    	 super.onCancel();
      }

      @Override
      public void onDone(SmartAsyncTaskData result,ProgressDialog dialog) {
 	  		
 	  		profileName = mIds[1];
 	  		ListView chatList = (ListView) findViewById(R.id.chatList);
			chatListAdapter adapter = (chatListAdapter) chatList.getAdapter();
			adapter.setProfileName(profileName);
 	  		toast = Messages.showAToast(mainActivity, toast, "Profil elmentve.", Toast.LENGTH_SHORT);
 	  		
 	  		// Only the save that completes a profile marked incomplete moves on to matching.
 	  		// profileIncomplete was already cleared before the save started, so selectScreen is
 	  		// not blocked here.
 	  		if(mIds[5].equals("true"))
 	  			selectScreen(Screens.MATCH,"");
      }
	}
	 
	// Appends the items of jsona2 to jsona1, skipping its first item
	public JSONArray addToJSONArray(JSONArray jsona1, JSONArray jsona2) {
		// Starting at index 1 means a one-item or empty second array adds nothing.
		for(int i = 1; i < jsona2.length(); i++) {
			try {
				// jsona1 is changed in place and is also the return value.
				jsona1.put(jsona2.get(i));
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return jsona1;
	}

	/**
	 * Builds a new array without the entry at index; an index outside the range gives a full copy.
	 */
	public JSONArray removeFromJSONArray(JSONArray jsona, int index) {
		JSONArray jsona2 = new JSONArray();
		
		for(int i = 0; i < jsona.length(); i++) {
			if(i != index) {
				try {
					jsona2.put(jsona.get(i));
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}

		return jsona2;
	}
	
	
	/**
	 * Back closes layers in order: the partner profile overlay, then an open chat with a
	 * match-list reload, then the tips card or the site opened from it, and otherwise the default
	 * back handling.
	 */
	@Override
	public void onBackPressed() {
		if(findViewById(R.id.uprofileScreen).getVisibility() == View.VISIBLE)
			findViewById(R.id.uprofileScreen).setVisibility(View.GONE);
		else if(!currChatId.isEmpty())
		{
			currChatId = "";
			new getMatchListTask(mainActivity,"Lista frissit\u00e9se",false,false, true, 0, null).execute(currAccToken, "");
			findViewById(R.id.chatWindow).setVisibility(View.GONE);
		}
		else if(findViewById(R.id.tipsScreenInfo).getVisibility() == View.VISIBLE)
		{
			FrameLayout siteScreen = (FrameLayout) findViewById(R.id.siteScreen);
			// With the site screen visible, back blanks the web view and returns to the tips card.
			// Without it, back goes from the card to the mood grid.
			if(siteScreen.getVisibility() == View.VISIBLE) {
				siteScreen.setVisibility(View.GONE);
				WebView ww = (WebView) findViewById(R.id.siteScreenWW);
				ww.loadUrl("about:blank");
				findViewById(R.id.tipsScreenInfo).setVisibility(View.VISIBLE);
				findViewById(R.id.tipsScreen).setVisibility(View.VISIBLE);
				
			} else {
				findViewById(R.id.tipsScreenInfo).setVisibility(View.GONE);
				findViewById(R.id.tipsScreenLay).setVisibility(View.VISIBLE);
			}
		}
		else
			super.onBackPressed();
	}
	
	/**
	 * Fills the partner profile overlay from the toUser object that the chat adapter received with
	 * the last message response. Any JSON or decode error leaves the overlay hidden and shows
	 * nothing.
	 */
	public void openUserProfile() {  
		 ListView chatList = (ListView) findViewById(R.id.chatList);
		 chatListAdapter adapter = (chatListAdapter) chatList.getAdapter();
		 JSONObject userJ = adapter.getUserJ();
		 
		 
		 
		 
		 try {
			 String uprofileName = userJ.getString("displayName");
			 String uprofileAge = userJ.getString("age");
			 String uprofileInterests = userJ.getString("genderMatch");
			 
			 // Known genderMatch values become display words; any other value is shown as
			 // received.
			 if(uprofileInterests.equals("any")) {
				 uprofileInterests = "fi\u00fak, l\u00e1nyok";
			 } else if(uprofileInterests.equals("male")) {
				 uprofileInterests = "fi\u00fak";
			 } else if(uprofileInterests.equals("female")) {
				 uprofileInterests = "l\u00e1nyok";
			 }
			 
			 ((TBTextView) findViewById(R.id.uProfileName)).setText(uprofileName);
			 ((TBTextView) findViewById(R.id.uProfileAge)).setText(uprofileAge);
			 ((TBTextView) findViewById(R.id.uProfileInterests)).setText(uprofileInterests);
			
			 JSONObject json2 = userJ.getJSONObject("profilePictureSquare");
			 String sqimage = json2.getString("image");
			 byte[] imageAsBytes = Base64.decode(sqimage.getBytes(), Base64.DEFAULT);
			 Bitmap bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
			 
			 bm = getRoundedCornerBitmap(mainActivity, bm);
			 ImageView profileImg = (ImageView) findViewById(R.id.uprofileImg);
			 profileImg.setImageBitmap(bm);
			 
			 TButton upScreenDislikeBtn = (TButton) findViewById(R.id.upScreenDislikeBtn);
			 // The listener is set each time the overlay opens. It deletes the match for the chat
			 // open at click time, closes the overlay and the chat, and reloads the match list.
			 upScreenDislikeBtn.setOnClickListener(new View.OnClickListener() {
		              @Override
		              public void onClick(View v) {
		            	  new deleteMatchTask(mainActivity,"Elutasit\u00e1s",false,false, true, 0, null).execute(currAccToken, currChatId);
		            	  currChatId = "";
		            	  findViewById(R.id.uprofileScreen).setVisibility(View.GONE);
		            	  findViewById(R.id.chatWindow).setVisibility(View.GONE);
		            	  new getMatchListTask(mainActivity,"Lista frissit\u00e9se",false,false, true, 0, null).execute(currAccToken, "");
		         }
		     });
			 findViewById(R.id.uprofileScreen).setVisibility(View.VISIBLE);
		 }
		 catch (Exception e) {
		
		 }
	
		
		 
	 }
	
	
	/**
	 * Marks the app as running in Globals and registers for update broadcasts. With an open
	 * session it takes the current token, handles an update extra and restarts the refresh cycle;
	 * without one it only drops the update extra.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		 Globals appState = (Globals) mainActivity.getApplication();
	     appState.setAppIsRunning(true);
	     
    	 IntentFilter filter = new IntentFilter();
    	 filter.addAction("hu.valrerex.durex.update");
		 registerReceiver(mMessageReceiver, filter);
    	 
		 

    	 if(currentSession != null && currentSession.getState().isOpened()) {
    		 currAccToken = currentSession.getAccessToken();
    		 updateMatchScreen();
    		 dataUpdaterHandler.removeCallbacks(mDataUpdater);
			 dataUpdaterHandler.postDelayed(mDataUpdater, 20000);
    	 }
    	 else {
    		 clearUpdateMatchScreen();
    	 }
	}
	
	/**
	 * Stores the new intent so that onResume, which runs after it, sees its update extra in
	 * updateMatchScreen.
	 */
	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	/**
	 * Undoes onResume: it clears the running flag, stops the refresh cycle and unregisters the
	 * receiver registered there.
	 */
	@Override
	protected void onPause() {
		 super.onPause();
		 
		 Globals appState = (Globals) mainActivity.getApplication();
	     appState.setAppIsRunning(false);
	     
		 
		 dataUpdaterHandler.removeCallbacks(mDataUpdater);
		 unregisterReceiver(mMessageReceiver);
	}
	
	
	
	/**
	 * Handles update broadcasts that carry a type and an id. A message for the open chat reloads
	 * that chat's newest page, and every broadcast reloads the match list, whose onDone restarts
	 * the refresh cycle.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			String id = intent.getStringExtra("id");
			// The pending refresh is removed first so it does not run right after this reload.
			dataUpdaterHandler.removeCallbacks(mDataUpdater);
			if(type.equals("message")) {
				if(currChatId.equals(id))
				new getMessageListTask(mainActivity,"\u00dczenetek let\u00f6lt\u00e9se",false,false, true, 0, null).execute(currAccToken, currChatId, "");
			} 
			
			new getMatchListTask(mainActivity,"Lista frissit\u00e9se",false,false, true, 0, null).execute(currAccToken, "");
		}
	};
	
	/**
	 * Creates an empty, uniquely named .jpg file in the app's external files directory, with the
	 * prefix JPEG_ followed by the current time.
	 */
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = getExternalFilesDir(null);
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );

	    // Remember the path so the photo can be read after capture
	    mCurrentPhotoPath = image.getAbsolutePath();
	    return image;
	}
	
	/**
	 * Starts the camera directly with an output file; the result arrives as REQUEST_TAKE_PHOTO
	 * without a URI, so onActivityResult reads it from mCurrentPhotoPath.
	 */
	private void takePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	        // Create the File where the photo should go
	        File photoFile = null;
	        try {
	            photoFile = createImageFile();
	        } catch (IOException ex) {
	            // Error occurred while creating the File
	        	ex.printStackTrace();
	        }
	        // Continue only if the File was successfully created
	        if (photoFile != null) {
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
	            startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
	        }
	    }
	}
	
	/**
	 * Handles the update extra once: removing it from the activity's intent keeps later calls from
	 * jumping to the match list again.
	 */
	public void updateMatchScreen() {
		 Intent currIntent = getIntent();
	     if (getIntent().hasExtra("update")) {
	    	 currIntent.removeExtra("update");
	    	 selectScreen(Screens.MATCHLIST,"");
	     }
	}
	
	/**
	 * Drops the update extra without changing screens; onResume calls this when no session is
	 * open.
	 */
	public void clearUpdateMatchScreen() {
		 Intent currIntent = getIntent();
	     if (getIntent().hasExtra("update")) {
	    	 currIntent.removeExtra("update");
	     }
	}
	

}
