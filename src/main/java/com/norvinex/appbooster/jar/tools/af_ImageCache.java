/*
 * Caches decoded bitmaps in memory and their raw bytes in files under the app cache directory.
 * Both levels are keyed by the Base64 encoding of the image URL's bytes, and that key is also the
 * file name. add writes to both levels. getFromMEM checks memory only, while getFromDisk reads a
 * file, decodes it and puts the bitmap into memory. Disk entries older than one day are ignored,
 * and disk use is turned off when the cache folder can't be created.
 */
package com.norvinex.appbooster.jar.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class af_ImageCache {
	/**
	 * Nothing here removes entries, so the map grows with each distinct URL that is loaded.
	 */
	Map<String, Bitmap> cache;
	/**
	 * Null means disk caching is off; every disk path checks it before use.
	 */
	String DiskCacheRoot = null;
    final static String TAG = "af_ImageCache";
    /**
     * 24*60*60*1000 = 86,400,000 ms.
     */
    private static final int DEFAULT_TTL_MS = 24*60*60*1000; // 1 day by default

	
	public af_ImageCache(Context c) {
		// The loader's pool threads add to it at once.
		this.cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    	File internalCacheDir = c.getCacheDir();
    	if (internalCacheDir != null) {
    		DiskCacheRoot = internalCacheDir.getAbsolutePath() + "/imgs/";
    		File root = new File(DiskCacheRoot);
    	    root.mkdir();
    	    // mkdir also returns false when the folder already exists, so the result is judged by
    	    // existence rather than by mkdir's return value.
    	    if (!root.exists())
    	    	DiskCacheRoot = null;
    	}
	}
	public Bitmap getFromMEM(String imgUrl) {
        String hash = af_Base64.encodeBytes(imgUrl.getBytes());
        if( cache.containsKey( hash ) ) {
    		return cache.get(hash);
    	}
		return null;
	}
	public Bitmap getFromDisk(String imgUrl) {
	    byte[] imageData =  null;
		String hash = af_Base64.encodeBytes(imgUrl.getBytes());
    	try
    	{
            if (DiskCacheRoot != null && (imageData = readValueFromDisk( new File( DiskCacheRoot + hash ) )) != null) 
            {
            	Bitmap b = BitmapFactory.decodeByteArray( imageData , 0 , imageData.length );
            	// The decoded bitmap is put into memory so the next lookup for this URL skips the
            	// disk.
            	cache.put(hash, b);
            	return b;
            }
    		return null;
    	}
    	catch( IOException e ) { 
    		Log.e(TAG, e.getMessage());
    		return null;
    	}
	}
    
	public void add(String imgUrl, byte[] b, Bitmap bb) {
        String hash = af_Base64.encodeBytes(imgUrl.getBytes());
      	cache.put(hash, bb);
        if (DiskCacheRoot != null)
        {
        	try
        	{
        		File f = new File(DiskCacheRoot + hash);
        		f.createNewFile();
        		try (BufferedOutputStream ostream = new BufferedOutputStream( new FileOutputStream( f ) , 8192)) {
        			ostream.write( b );
        		}
        	}
        	catch( IOException e ) { 
        		Log.e(TAG, e.getMessage());
        	}
        }
		
	}

	private byte[] readValueFromDisk( File file ) throws IOException
    {
	    // Entries older than the TTL are treated as missing
    	Date d = new Date();
    	// Example: a file last modified 25 hours ago gives 90,000,000 > 86,400,000, so it is
    	// treated as missing.
    	if (d.getTime() - file.lastModified() > DEFAULT_TTL_MS)
    		return null;
    	BufferedInputStream istream = new BufferedInputStream( new FileInputStream( file ) , 8192);
	    long fileSize = file.length();
	    if( fileSize > Integer.MAX_VALUE ) 
	    {
	       throw new IOException("Cannot read files larger than " + Integer.MAX_VALUE + " bytes");
	    }

	    int imageDataLength = (int) fileSize;
	    byte[] imageData = new byte[imageDataLength];

	    istream.read( imageData , 0 , imageDataLength );
	    istream.close();
	    return imageData;
    }
}
