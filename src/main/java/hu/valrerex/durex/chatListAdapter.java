/*
 * Builds the rows of a chat conversation from a JSONArray of messages, with one extra row at
 * position 0 for a progress indicator. Each message row maps to items in reverse order and picks a
 * partner or own layout from the message's direction. Its content depends on the type: text,
 * optionally with a position-request button, a Base64 image that may open GalleryActivity, or a
 * location that opens a geo URI. The partner's name and picture come from userJ, and the user's
 * own from setProfileName and setProfileImage. Every failure inside getView is only logged.
 */
package hu.valrerex.durex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class chatListAdapter extends BaseAdapter
{
  /**
   * Messages as received; getView shows them in reverse array order below the progress row.
   */
  JSONArray items = new JSONArray();
  JSONObject userJ;
  /**
   * Read only when the row at position 0 is built, so a change shows once that row is rebuilt.
   */
  boolean progressVisible = true;
  private Activity mActivity;
  
  public chatListAdapter(Activity a) 
  {
    mActivity = a;
  }

  @Override
  public int getCount() 
  {
    // One extra row for the progress indicator at position 0, so an empty array still yields one
    // row.
    return items.length()+1;
  }

  @Override
  public JSONObject getItem(int position)
  {
	JSONObject object = null;
	try
	{
		 // Indexes items directly, without the reversal or progress offset that getView applies;
		 // an index out of range is logged and null is returned.
		 object = items.getJSONObject(position);
	} catch (Exception e)
	{
		e.printStackTrace();
	}
    return object;
  }

  @Override
  public long getItemId(int position) 
  {
    return position;
  }
  
  public void setUserJ(JSONObject uj) 
  {
	  userJ = uj;
  }
  public JSONObject getUserJ() 
  {
	  return userJ;
  }
  
  public void hideProgress()
  {
	  progressVisible = false;
  }
  public void showProgress()
  {
	  progressVisible = true;
  }
  public boolean isProgressVisible()
  {
	  return progressVisible;
  }
  
  /**
   * Shown on the user's own messages, those whose direction is not "to"; both are null until set.
   */
  Bitmap profileBitmap;
  String profileNameText; 
  public void setProfileImage(Bitmap bm)
  {
	  profileBitmap = bm;
  }
  public void setProfileName(String name)
  {
	  profileNameText = name;
  }
  
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) 
  {
  	try
   	{
	  	if(position == 0)  // Progress
	  	{
	    	// Rows are inflated fresh on every call and convertView is never reused, so no state
	    	// from another row carries over.
	    	convertView = mActivity.getLayoutInflater().inflate(R.layout.layout_listprogress, parent,false);
	    	if(!progressVisible)
	    	{
	    		View pBar = convertView.findViewById(R.id.progressBar);
	    		pBar.setVisibility(View.GONE);
	    	}
	    	return convertView;
	  	}
  	
  		// With 3 items (getCount 4), position 1 reads index 2, position 2 index 1 and position 3
  		// index 0, so the last array entry sits right under the progress row.
  		int sPosition = items.length() - position;  // Fordítás
  		JSONObject jsono = items.getJSONObject(sPosition);
  		// userJ must be set before message rows render. The fields read before the inflate below
  		// are optional, so a missing field leaves a new row partly filled, never a recycled one or
  		// null.
  		JSONObject imagej = userJ.optJSONObject("profilePictureSquare");
  		
  		// Rows with direction "to" get the partner layout and partner texts; any other value, even
  		// a missing one, is treated as the user's own message.
  		boolean extMessage = jsono.optString("direction").equals("to");
  		String msgType = jsono.optString("type");
  		
  		  // Layout
  		if(extMessage)
  		{
			convertView = mActivity.getLayoutInflater().inflate(R.layout.layout_chatlistitem, parent,false);
  		}else
  		{
            convertView = mActivity.getLayoutInflater().inflate(R.layout.layout_chatlistitem2, parent,false);
  		}
  		  
  		// LastMessageDate
  		TTextView lastMessageDate = (TTextView)convertView.findViewById(R.id.lastMessageDate);
        // created is in seconds and is multiplied by 1000 for the milliseconds SimpleDateFormat
        // expects; it is formatted in the device's default time zone.
        lastMessageDate.setText(new SimpleDateFormat("yyyy/MM/dd - HH:mm").format(jsono.getLong("created") * 1000));
        
        TTextView infoText = (TTextView)convertView.findViewById(R.id.infoText);
        
       // MessageType
  		if(msgType.equals("text"))
  		{
  	        String msgText = jsono.getString("message");
  	        // text
  			infoText.setText(msgText);
  			// Only a partner message with exactly this text shows the position request. Its button
  			// clicks the activity's chatPositionBtn, so the hosting activity must have that view.
  			if(extMessage && msgText.equals("Szeretném tudni, hogy éppen hol vagy."))
  			{
  				// Show pos request setting
  				RelativeLayout v = (RelativeLayout)convertView.findViewById(R.id.posRequestLay);
  				v.setVisibility(View.VISIBLE);
  				
  				TButton posAllowBtn = (TButton)convertView.findViewById(R.id.posAllowBtn);
  				posAllowBtn.setOnClickListener(new View.OnClickListener() 
      			{
 				    public void onClick(View v) 
 				    {
 				    	// Set Position
 				    	ImageButton button = (ImageButton)mActivity.findViewById(R.id.chatPositionBtn);
 				    	button.performClick();
 				    }
  				});
  			}
  		}else if(msgType.equals("image"))
  		{
  			JSONObject pimagej = jsono.optJSONObject("imageThumb");
  			JSONObject simagej = jsono.optJSONObject("image");
  			// The thumbnail wins when both exist, and only then does tapping the row open
  			// GalleryActivity with imageUrl; a full image alone gets no tap action.
  			if(pimagej != null || simagej != null)
  			{
  				String pimage = "";
  	  			if(pimagej != null)
  	  			{
  					pimage = pimagej.getString("image");
  	  		        if(extMessage)
  	  		        {
  	  		        	infoText.setText("Beszélgetőpartnered megosztott egy képet.\nÉrintsd meg az üzenetet a nagyobb mérethez.");
  	  		        }else
  	  		        {
  	  		        	infoText.setText("Megosztottál egy képet.\nÉrintsd meg az üzenetet a nagyobb mérethez.");
  	  		        }
  	  				
  	  				
  	  				final String imgUrl = jsono.getString("imageUrl");
  	  				convertView.setOnClickListener(new View.OnClickListener() 
  	      			{
  	 				    public void onClick(View v) 
  	 				    {
  	 				    	Intent i = new Intent(mActivity, GalleryActivity.class);
  	 				    	i.putExtra("url", imgUrl);
  	 				    	mActivity.startActivity(i);
  	 				    }
  	 				});
  	  			}else 
  	  			{
  					pimage = simagej.getString("image");
  			        if(extMessage)
  			        {
  			        	infoText.setText("Beszélgetőpartnered megosztott egy képet.");
  			        }else
  			        {
  			        	infoText.setText("Megosztottál egy képet.");
  			        }
  	  			}
  	  			// Either field holds Base64 text, which is decoded to a bitmap and rounded by
  	  			// getRoundedCornerBitmap2.
  	  			byte[] imageAsBytes = Base64.decode(pimage.getBytes(), Base64.DEFAULT);
  		        Bitmap bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
  		        bm = MainActivity.getRoundedCornerBitmap2(mActivity, bm);
  		        ImageView pimagev = (ImageView)convertView.findViewById(R.id.pImage);
  		        pimagev.setImageBitmap(bm);
  		        pimagev.setVisibility(View.VISIBLE);
  			}
  		}else if(msgType.equals("location"))
  		{
  			if(extMessage)
  			{
  				infoText.setText("Beszélgetőpartnered megosztotta a pozícióját.\nÉrintsd meg az üzenetet a megtekintéshez.");
  			}else
  			{
  				infoText.setText("Megosztottad a pozíciódat.\nÉrintsd meg az üzenetet a megtekintéshez.");
  			}
  	        ImageView pimagev = (ImageView)convertView.findViewById(R.id.pImage);
  	        pimagev.setImageResource(R.drawable.maps_icon);
  	        pimagev.setVisibility(View.VISIBLE);
  	        
  			// The coordinates are read as strings and put unchanged into a geo URI whose query
  			// repeats them, so 47.5 and 19.0 give geo:47.5,19.0?q=47.5%2C19.0.
  			final String glat = jsono.getString("latitude");
			final String glong = jsono.getString("longitude");
			String userName;
  	        if(extMessage)
  	        {
  	        	userName = userJ.getString("displayName");
  	        }else
  	        {
  	        	userName = profileNameText;
  	        }
  	        convertView.setOnClickListener(new View.OnClickListener() 
  			{
				    public void onClick(View v) 
				    {
				    	// Megosztott pozíció megnyitása térképen
				        Uri gmmIntentUri = Uri.parse("geo:"+glat+","+glong+"?q=" + Uri.encode(glat+","+glong));
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
						mActivity.startActivity(mapIntent);
				    }
				});
  		}
  		    
  	    TTextView profileName = (TTextView)convertView.findViewById(R.id.profileName);
  	    ImageView profileImg = (ImageView)convertView.findViewById(R.id.profileImg);
  	    
  	    // Partner rows take the name and square picture from userJ; own rows use whatever
  	    // setProfileName and setProfileImage stored.
  	    if(extMessage)
  	    {
  	        // profile name
  			profileName.setText(userJ.getString("displayName"));
  			
  	        // profile image
  			byte[] imageAsBytes = Base64.decode(imagej.getString("image").getBytes(), Base64.DEFAULT);
  	        Bitmap bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
  	        bm = MainActivity.getRoundedCornerBitmap(mActivity, bm);
  	        profileImg.setImageBitmap(bm);
  	        profileImg.setOnClickListener(new View.OnClickListener() 
  			{
				    public void onClick(View v) 
				    {
				    	// Requires the adapter's activity to be a MainActivity.
				    	// Open profile
				    	((MainActivity)mActivity).openUserProfile();
				    }
				});
  	    }else
  	    {
  	    	profileName.setText(profileNameText);
  	    	profileImg.setImageBitmap(profileBitmap);
  	    }
    	
    }catch (Exception e)
    {
    	// Any JSON or decoding failure is only logged, and the row built so far is returned.
    	e.printStackTrace();
    } 
    
    return convertView;
  }
}
