/*
 * EditText that sets the helvetica_thin.otf typeface from Typefaces.get in every constructor, so
 * fields built in code and inflated from XML, with or without a style, share that font.
 */
package hu.valrerex.durex;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class TEditText extends EditText 
{

	public TEditText(Context context)
	{
		super(context);
		
		Typeface typeface = Typefaces.get(context,"helvetica_thin.otf");
		this.setTypeface(typeface);
	}
	
	public TEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		Typeface typeface = Typefaces.get(context,"helvetica_thin.otf");
		this.setTypeface(typeface);
	}
	
	public TEditText (Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	    
		Typeface typeface = Typefaces.get(context,"helvetica_thin.otf");
		this.setTypeface(typeface);
	}
}
