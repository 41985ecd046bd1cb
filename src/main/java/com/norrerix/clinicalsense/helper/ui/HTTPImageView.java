/*
 * ImageView that shows an image from a URL through a disk cache named by the SHA-1 of the URL. On
 * a cache hit, the bitmap is read and set on the calling thread. On a miss, an AsyncTask downloads
 * and decodes the image in the background. It then sets the image and writes it to the cache on
 * the UI thread.
 */
package com.norrerix.clinicalsense.helper.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norrerix.clinicalsense.helper.FileHelper;
import com.norrerix.clinicalsense.helper.NetworkHelper;
import com.norrerix.clinicalsense.helper.Utils;

import java.io.ByteArrayOutputStream;

public class HTTPImageView extends ImageView {
	
	private FileHelper fileHelper;
	
	/**
	 * This lifetime is passed to cacheFileExists on every lookup.
	 */
	private static final int CACHE_LIFETIME = 604800000;
	
	public HTTPImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fileHelper = new FileHelper(context);
	}

	public HTTPImageView(Context context) {
		super(context);
		fileHelper = new FileHelper(context);
	}
	
	public void loadHTTPImage(String url) {
		
		// Hashing gives any URL a fixed-length file name, and the same URL always maps to the same
		// file.
		String cache_filename = Utils.sha1(url);
		
		if (fileHelper.cacheFileExists(cache_filename, CACHE_LIFETIME)) {
			try {
				Bitmap bitmap = fileHelper.readCacheBitmap(cache_filename);
				setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			new DownloadImageTask(this, fileHelper, cache_filename).execute(url);
		}
		
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	    FileHelper fileHelper;
	    String filename;

	    public DownloadImageTask(ImageView bmImage, FileHelper fileHelper, String filename) {
	        
	    	this.bmImage = bmImage;
	    	this.fileHelper = fileHelper;
	    	this.filename = filename;
	    	
	    }

	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        
	    	String url = urls[0];
	    	
	    	NetworkHelper networkHelper = new NetworkHelper();
	    	
	    	Bitmap image = null;
	    	
	    	try {
	    		
	    		byte[] imageData = networkHelper.downloadFile(url).toByteArray();
	    	
	    		// decodeByteArray returns null for undecodable data, so bad content yields null
	    		// just as a network exception does.
	    		image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
	    		
	    	} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	        return image;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	
	    	// A null result leaves the view unchanged and writes no cache file.
	    	if (result != null) {
	    		bmImage.setImageBitmap(result);
	    		
	    		ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    		// The decoded bitmap is re-encoded as PNG, which is lossless, so the cache holds
	    		// PNG bytes rather than the bytes downloaded. The quality value has no effect for
	    		// PNG.
	    		result.compress(Bitmap.CompressFormat.PNG, 100, stream);
	    		
	    		try {
	    			
	    			fileHelper.writeCacheFile(filename, stream.toByteArray());
	    			
	    		} catch (Exception e) {
					e.printStackTrace();
				}
	    		
	    		
	    	}
	    	
	    }
	}

}
