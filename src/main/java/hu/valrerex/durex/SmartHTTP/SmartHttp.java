/*
 * Downloads a URL into a folder on external storage and reuses that copy later, naming each file
 * by the MD5 hash of its URL written in base 36. init creates that folder; without it getFile
 * cannot open its output file and the download fails. cacheFile returns an existing copy, or calls
 * getFile to fetch one and gives null if that fails. cacheImage decodes the result into a Bitmap.
 * getFile reports through three optional callbacks: whole-percent progress, completion or failure.
 */
package hu.valrerex.durex.SmartHTTP;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SmartHttp {

	public static void init(){
		File directory = new File(Environment.getExternalStorageDirectory() + "/SmartHttp/");
		directory.mkdirs();
	}
	
	
	public static boolean getFile(String Url,String LocalName,final OnProgressChange onProgresChange,final OnComplete onComplate,final OnFail onFail){
		HttpURLConnection urlConnection = null;
		OutputStream output = null;
		try {
			URL url = new URL(Url);

			urlConnection = (HttpURLConnection) url
					.openConnection();
			urlConnection.connect();
			// Any status other than 200 counts as failure before any file is opened, so nothing is
			// written.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
				urlConnection.disconnect();
				if(onFail != null)onFail.onEvent();
				return false;
			}
			
			InputStream input = urlConnection.getInputStream();
			output = new FileOutputStream(LocalName);

			// This is -1 when the server sends no length; then filePos stays 0 and no progress is
			// reported.
			int fileSize = urlConnection.getContentLength();
			int filePos=0,prevfileProgress=0,count=0;
			byte data[] = new byte[4096];

			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
				if (fileSize > 0){
					filePos += count;
					if(onProgresChange != null){
						// For 2048 of 4096 bytes this is round(50.0) = 50. The callback fires only
						// when the rounded percent changes and rises with filePos, so it gets at
						// most 100 calls.
						int fileProgress = (int)Math.round((((double)filePos/fileSize)*100));
						if(fileProgress != prevfileProgress){
							prevfileProgress = fileProgress;
							onProgresChange.onEvent(fileProgress);
						}
					}
				}
			}
			output.close();
			urlConnection.disconnect();
			
			// filePos only grows when the length is known. A response without Content-Length (-1)
			// that was read to its end is whole; one with it must have given that many bytes.
			if(fileSize == -1 || filePos == fileSize){
				if(onComplate != null)onComplate.onEvent();
				return true;
			}
			else{
				File tmp = new File(LocalName);
				// A short download removes the partial file so a later cacheFile does not treat it
				// as a finished copy.
				tmp.delete();
				if(onFail != null)onFail.onEvent();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if(output != null)output.close();
			} catch (Exception e2) {}
			if(urlConnection != null)urlConnection.disconnect();
			File tmp = new File(LocalName);
			// Whatever was written before the exception is removed for the same reason.
			tmp.delete();
			if(onFail != null)onFail.onEvent();
		}	
		return false;
	}
	
	public Bitmap cacheImage(String url,OnProgressChange onProgresChange,OnComplete onComplate,OnFail onFail){
		  File cachedFile = cacheFile(url,onProgresChange,onComplate,onFail);
		  
		  if(cachedFile != null)
		  return BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
		  else 
		  return null;
	  }
	
	public File cacheFile(String url,OnProgressChange onProgresChange,OnComplete onComplate,OnFail onFail){
		String localName = Environment.getExternalStorageDirectory()+ "/SmartHttp/"+getFileName(url);
		File cachedFile = new File(localName);
		if(cachedFile.exists()){
			long unixTime = System.currentTimeMillis();
			// A file already present is not fetched again; only its modification time is set to
			// now.
			cachedFile.setLastModified(unixTime);
		}
		else if(!getFile(url, localName, onProgresChange, onComplate, onFail))
			cachedFile=null;
		
		return cachedFile;
	}
	
	 public static String getFileName(String s) {
	   	  String filename = null;
	   	  try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			// Signum 1 keeps the number non-negative, and leading zero bytes drop out, so name
			// lengths vary.
			filename = new BigInteger(1, digest.digest()).toString(36);
		} catch (NoSuchAlgorithmException e) {}
	   	  return filename;
	}

	 public interface OnProgressChange{
	    public void onEvent(int per);
	 }
	 public interface OnComplete{
	    public void onEvent();
	 }
	 public interface OnFail{
	    public void onEvent();
	 }
}
