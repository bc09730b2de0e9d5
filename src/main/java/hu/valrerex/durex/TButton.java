/*
 * Button that sets the helvetica_thin.otf typeface from Typefaces.get in every constructor, so
 * buttons built in code and inflated from XML, with or without a style, share that font.
 */
package hu.valrerex.durex;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class TButton extends Button 
{

	public TButton(Context context)
	{
		super(context);
		
		Typeface typeface = Typefaces.get(context,"helvetica_thin.otf");
		this.setTypeface(typeface);
	}
	
	public TButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		Typeface typeface = Typefaces.get(context,"helvetica_thin.otf");
		this.setTypeface(typeface);
	}
	
	public TButton (Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	    
		Typeface typeface = Typefaces.get(context,"helvetica_thin.otf");
		this.setTypeface(typeface);
	}
}
