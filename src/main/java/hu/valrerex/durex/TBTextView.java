/*
 * TextView that sets the helvetica_normal.ttf typeface from Typefaces.get in both its code and XML
 * constructors.
 */
package hu.valrerex.durex;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TBTextView extends TextView 
{

	public TBTextView(Context context)
	{
		super(context);
		
		Typeface typeface = Typefaces.get(context,"helvetica_normal.ttf");
		this.setTypeface(typeface);
	}
	
	public TBTextView (Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	    
		Typeface typeface = Typefaces.get(context,"helvetica_normal.ttf");
		this.setTypeface(typeface);
	}
}
