/*
 * Builds one row per match from a JSONArray. Each row shows the other user's rounded square
 * picture, display name and last action time. An item with a lastMessage gets a preview of that
 * message, the normal style and an unread badge. An item without one gets a fixed text, white text
 * on the active background and no badge. Rows are recycled, so each branch sets every style field
 * itself. getChatId reads an item's id for the caller.
 */
package hu.valrerex.durex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class matchListAdapter extends BaseAdapter
{
  JSONArray items = new JSONArray();
  private Activity mActivity;
  
  public matchListAdapter(Activity a) 
  {
    mActivity = a;
  }

  
  @Override
  public int getCount() 
  {
    // One row per match, with no extra rows.
    return items.length();
  }

  @Override
  public JSONObject getItem(int position)
  {
	JSONObject object = null;
	try
	{
		 object = items.getJSONObject(position);
	} catch (Exception e)
	{
		e.printStackTrace();
	}
    return object;
  }
  
  String imageUrl;
  Bitmap placeholder;
  /**
   * Returns the item's "id", or an empty string when the position or the field is missing, so
   * callers get "" rather than an exception.
   */
  public String getChatId(int position)
  {
	  String id = "";
	  try
	{
		JSONObject object = items.getJSONObject(position);
		id = object.getString("id");
	} catch (Exception e)
	{
		e.printStackTrace();
	}
	return id;
  }

  @Override
  public long getItemId(int position) 
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) 
  {
    // Unlike the chat adapter, rows are recycled here, so every value that differs between rows
    // has to be set on each call.
    if (convertView == null ) 
    {
      convertView = mActivity.getLayoutInflater().inflate(R.layout.layout_listitem, parent,false);
    }

    try
	{	
	    JSONObject jsono = items.getJSONObject(position);
	    // toUser and its profilePictureSquare are required; a missing one ends this row at once
	    // through the catch below.
	    JSONObject toUserj = jsono.getJSONObject("toUser");
		JSONObject imagej = toUserj.getJSONObject("profilePictureSquare");
		// lastMessage is optional, and whether it is present decides the row style below.
		JSONObject lastMessagej = jsono.optJSONObject("lastMessage");
  
        // profile image
        String sqimage = imagej.getString("image");
        
        byte[] imageAsBytes = Base64.decode(sqimage.getBytes(), Base64.DEFAULT);
        Bitmap bm = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        bm = MainActivity.getRoundedCornerBitmap(mActivity, bm);
        ImageView profileImg = (ImageView)convertView.findViewById(R.id.profileImg);
        profileImg.setImageBitmap(bm);
        // profile name
        TTextView profileName = (TTextView)convertView.findViewById(R.id.profileName);
        profileName.setText(toUserj.getString("displayName"));
  
        // LastMessageDate
        TTextView lastMessageDate = (TTextView)convertView.findViewById(R.id.lastMessageDate);
        // lastAction is in seconds and is multiplied by 1000 for the milliseconds SimpleDateFormat
        // expects.
        lastMessageDate.setText(new SimpleDateFormat("yyyy/MM/dd - HH:mm").format(jsono.getLong("lastAction") * 1000));
        
        TTextView infoText = (TTextView)convertView.findViewById(R.id.infoText);
        ImageView arrowBtn = (ImageView)convertView.findViewById(R.id.arrowBtn);
        
        // Both branches set text colours, background, arrow and unread count, so a reused view
        // shows no leftover style.
        if(lastMessagej != null)
        {
        	// Direction "to" marks the partner's message, whose text shows as is; the user's own
        	// text gets the "Én: " prefix.
        	boolean extMessage = lastMessagej.getString("direction").equals("to");
	        String msgType = lastMessagej.getString("type");
	       // MessageType
	  		if(msgType.equals("text"))
	  		{
	  			if(extMessage)
	  			{
	  				infoText.setText(lastMessagej.getString("message"));
	  			}else
	  			{
	  				infoText.setText("Én: "+lastMessagej.getString("message"));
	  			}
	  		}else if(msgType.equals("image"))
	  		{
	  			if(extMessage)
	  			{
	  				infoText.setText("Beszélgetőpartnered megosztott egy képet.");
	  			}else
	  			{
	  				infoText.setText("Megosztottál egy képet.");
	  			}
	  		}else if(msgType.equals("location"))
	  		{
	  			if(extMessage)
	  			{
	  				infoText.setText("Beszélgetőpartnered megosztotta a pozícióját.");
	  			}else
	  			{
	  				infoText.setText("Megosztottad a pozíciódat.");
	  			}
	  		}
	  		
	        // Colors
	        infoText.setTextColor(Color.parseColor("#6D6F73"));
	        profileName.setTextColor(Color.parseColor("#6D6F73"));
	        lastMessageDate.setTextColor(Color.parseColor("#808389"));
	        
	        // Background
	        convertView.setBackgroundResource(R.drawable.selector_gradient_itembg);
	        
	        // ArrowBtn
            arrowBtn.setImageResource(R.drawable.arrow);
            
            // Unread messages
            TBTextView messageCnt = (TBTextView)convertView.findViewById(R.id.messageCnt);
            // unread is required; a count of 0 or less hides the badge, while 3 shows "3".
            int messageCntNum = jsono.getInt("unread");
            if(messageCntNum > 0)
            {
	            messageCnt.setText(String.valueOf(messageCntNum));
	            messageCnt.setVisibility(View.VISIBLE);
            }else
            {
            	messageCnt.setVisibility(View.GONE);
            }
        }else
        {
        	// Without a last message the row takes the highlighted style: white text, the active
        	// background and arrow2.
        	infoText.setText("Kölcsönösen tetszetek egymásnak.");
        	// Colors
        	infoText.setTextColor(Color.parseColor("#FFFFFF"));
            profileName.setTextColor(Color.parseColor("#FFFFFF"));
            lastMessageDate.setTextColor(Color.parseColor("#FFFFFF"));
            
            // Background
            convertView.setBackgroundResource(R.drawable.selector_gradient_itembg_active);
            
            // ArrowBtn
            arrowBtn.setImageResource(R.drawable.arrow2);
            
            // No unread count
            convertView.findViewById(R.id.messageCnt).setVisibility(View.GONE);
        }
	} catch (Exception e)
	{
		e.printStackTrace();
	}
	return convertView;
  }
}
