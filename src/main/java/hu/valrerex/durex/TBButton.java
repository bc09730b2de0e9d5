/*
 * Button that sets the helvetica_normal.ttf typeface from Typefaces.get in every constructor, so
 * buttons built in code and inflated from XML, with or without a style, get the same font.
 */
package hu.valrerex.durex;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class TBButton extends Button 
{
	
	public TBButton(Context context)
	{
		super(context);
		
		Typeface typeface = Typefaces.get(context,"helvetica_normal.ttf");
		this.setTypeface(typeface);
	}
	
	public TBButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		Typeface typeface = Typefaces.get(context,"helvetica_normal.ttf");
		this.setTypeface(typeface);
	}
	
	public TBButton (Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	    
		Typeface typeface = Typefaces.get(context,"helvetica_normal.ttf");
		this.setTypeface(typeface);
	}
}
