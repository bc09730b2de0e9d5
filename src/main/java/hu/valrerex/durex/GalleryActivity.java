/*
 * Shows one server image in a zoomable TouchImageView. The intent extra "url" loses its first
 * character and is appended to serverUrl, so "/img/a.jpg" loads serverUrl + "img/a.jpg".
 */
package hu.valrerex.durex;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.androidquery.AQuery;

public class GalleryActivity extends FragmentActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);
		
		TouchImageView img = (TouchImageView) findViewById(R.id.thumbImg);
		String url = getResources().getString(R.string.serverUrl) + getIntent().getStringExtra("url").substring(1);
		AQuery aq = new AQuery(GalleryActivity.this);
		// Skips the memory cache but uses the file cache; a target width of 0 loads the image
		// without downsampling.
		aq.id(img).image(url,false,true,0,0,null,-2);
          
	}
}
