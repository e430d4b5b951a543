/*
 * Loads images off the UI thread. start tags the target view with the URL and queues a loader on a
 * shared fixed pool. Each loader tries the memory cache, then the disk cache, then a download with
 * retries. A bitmap reaches the caller only as a Message sent to the handler chosen in start.
 * initialize must run first, because until both the pool and the cache exist, start does nothing.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class af_ImageLoader implements Runnable {

	/**
	 * Shared by all loaders and created once by initialize, with up to 10 threads.
	 */
	private static ThreadPoolExecutor executor;
	private static af_ImageCache cache;

	private String imageUrl;
	private Handler handler;
	
	
    private static final String TAG = "com.norvinex.appbooster.tools.af_ImageLoader";
    private static final int DEFAULT_POOL_SIZE = 10;
	private static final int DEFAULT_RETRY_HANDLER_SLEEP_TIME = 1000;
	/**
	 * Download attempts per image, counted 1 through 3.
	 */
	private static int numRetries = 3;

	/**
	 * Synchronized so concurrent first calls create one pool and one cache. Later calls keep the
	 * existing ones, so the cache keeps the Context from the first call.
	 */
	public static synchronized void initialize( Context context )
	{
		if( executor == null )
		{
			executor = (ThreadPoolExecutor) Executors.newFixedThreadPool( DEFAULT_POOL_SIZE );
		}
		if( cache == null )
		{
			cache = new af_ImageCache(context);
		}
	}

	/**
	 * Instances are created only by start.
	 */
	private af_ImageLoader( String imageUrl , Handler h )
	{
		this.imageUrl = imageUrl;
		this.handler = h;
	}

	public static void start(final String imageUrl, ImageView image, boolean addshadow, boolean zoomin) {
		af_ImageLoaderHandler handle = new af_ImageLoaderHandler(image, imageUrl, addshadow, zoomin);
		start(imageUrl, image, handle);
	}
	/**
	 * Both TextView variants build the same handler type and differ only in the final boolean:
	 * true here, false in start_hidden.
	 */
	public static void start(final int desired_height, final String imageUrl, TextView image, int pos, boolean zoomin) {
		af_DrawableLoaderHandler handle = new af_DrawableLoaderHandler(desired_height, image, imageUrl, pos, zoomin, true);
		start(imageUrl, image, handle);
	}
	public static void start_hidden(final int desired_height, final String imageUrl, TextView image, int pos, boolean zoomin) {
		af_DrawableLoaderHandler handle = new af_DrawableLoaderHandler(desired_height, image, imageUrl, pos, zoomin, false);
		start(imageUrl, image, handle);
	}
	private static void start(final String imageUrl, View image, Handler handle) {
		if( executor == null || cache == null )
		{
			return;
		}

		if( image != null )
		{
			// The view's tag holds the URL last requested for it. A repeat request for the same
			// URL on that view is dropped, while a different URL overwrites the tag and queues a
			// new load.
			String oldImageUrl = (String)image.getTag();
			if( imageUrl.equals( oldImageUrl ) ) return;
			image.setTag(imageUrl);
		}
		executor.execute(new af_ImageLoader(imageUrl, handle));
	}

    @Override
	public void run() {
		Bitmap bitmap = null;

		// The conditions short-circuit: the disk is read only after a memory miss, and the network
		// is used only after both caches miss.
		if( (bitmap = cache.getFromMEM(imageUrl)) == null && (bitmap = cache.getFromDisk(imageUrl)) == null)
			bitmap = downloadImage();

		if( bitmap != null )
			notifyImageLoaded( imageUrl, bitmap );
	}
	
	protected Bitmap downloadImage() {
		
		int timesTried = 1;
		
		// Each failure is followed by a 1000 ms pause, including after the last attempt. Three
		// failures therefore cost about 3 seconds of sleep plus download time before null is
		// returned.
		while( timesTried <= numRetries ) 
		{
			try
			{
				byte[] imageData = retrieveImageData();
	            Bitmap b = BitmapFactory.decodeByteArray( imageData , 0 , imageData.length );
	            
	          cache.add(imageUrl, imageData, b);
				return b;
			}
			catch( Throwable e )
			{
				// Any Throwable, including runtime errors, counts as a failed attempt.
				Log.w(TAG, "download for " + imageUrl + " failed (attempt " + timesTried + ")");
				e.printStackTrace();
				SystemClock.sleep(DEFAULT_RETRY_HANDLER_SLEEP_TIME);
				timesTried++;
			}
		}

		return null;
	}
	
	protected byte[] retrieveImageData() throws IOException
	{
	    URL url = new URL( imageUrl );
	    HttpURLConnection connection = (HttpURLConnection)url.openConnection();

	    // collect the image data as it arrives
	    ByteArrayOutputStream imageData = new ByteArrayOutputStream();
	    // Reads in 8192-byte chunks into a growing buffer, so the content length need not be known
	    // in advance.
	    byte[] chunk = new byte[8192];

	    // download the file
	    int bytesRead = 0;
	    try (BufferedInputStream istream = new BufferedInputStream( connection.getInputStream() , 8192))
	    {
	    	while( (bytesRead = istream.read( chunk , 0 , chunk.length )) != -1 )
	    	{
	    	   imageData.write( chunk , 0 , bytesRead );
	    	}
	    }
	    finally
	    {
	    	// The stream is closed first by try-with-resources, and disconnect still runs if
	    	// reading throws.
	    	connection.disconnect();
	    }
	    return imageData.toByteArray();
	}

	/**
	 * Keys the receiving handler uses to read the URL and the bitmap from the message data.
	 */
	public static final int HANDLER_MESSAGE_ID = 0;
	public static final String BITMAP_EXTRA = "appbooster:extra_bitmap";
	public static final String IMAGE_URL_EXTRA = "appbooster:extra_image_url";
	public void notifyImageLoaded( String url, Bitmap bitmap )
	{
		Message message = new Message();
		message.what = HANDLER_MESSAGE_ID;
		Bundle data = new Bundle();
		data.putString( IMAGE_URL_EXTRA, url );
		data.putParcelable( BITMAP_EXTRA, bitmap );
		message.setData( data );
		
		// Sent from the pool thread; where the message is handled depends on the handler's looper.
		handler.sendMessage( message );
	}
}
