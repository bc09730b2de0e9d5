/*
 * TextView that sets the helvetica_thin.otf typeface from Typefaces.get in both its code and XML
 * constructors.
 */
package hu.valrerex.durex;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TTextView extends TextView
{
	public TTextView(Context context)
	{
		super(context);
		
		Typeface typeface = Typefaces.get(context,"helvetica_thin.otf");
		this.setTypeface(typeface);
	}
	
	public TTextView (Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	    
		Typeface typeface = Typefaces.get(context,"helvetica_thin.otf");
		this.setTypeface(typeface);
	}
}
