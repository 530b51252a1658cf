package image.pro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class Globals
{
    public static final int IO_BUFFER_SIZE = 4 * 1024;
 	public static final int TRENDING_REQUEST = 99001;
 	public static final int SEARCH_REQUEST = 99002;

	/**
	 * Process-wide mutable state shared by the activities; -1 means no session has been set yet.
	 */
	public static int sessionId = -1;
	public static String filteringOptions = "";
	public static String currentQueryString = "";
	public static boolean displayAsFavorites = false;
	public static float density = 1;
	public static int searchCounter=0;
	public static int zoomableCounter=0;
	
	public static HashMap<String,String> favorites = new HashMap<String, String>();
	/**
	 * Separator used when favorites are packed into strings.
	 */
	public static String favoritesSeparator="~###~";
	
	/**
	 * Copy the content of the input stream into the output stream, using a
	 * temporary byte array buffer whose size is defined by
	 * {@link #IO_BUFFER_SIZE}.
	 * 
	 * @param in
	 *        The input stream to copy from.
	 * @param out
	 *        The output stream to copy to.
	 * 
	 * @throws IOException
	 *         If any error occurs during the copy.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// Reads until end of stream, so the copy blocks until the input is closed. Nothing is
		// flushed here; callers must flush.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Copy the content of the input stream into the output streams, using a
	 * temporary byte array buffer whose size is defined by
	 * {@link #IO_BUFFER_SIZE}.
	 * 
	 * @param in
	 *        The input stream to copy from.
	 * @param out1
	 *        The first output stream to copy to.
	 * @param out2
	 *        The second output stream to copy to.
	 * 
	 * @throws IOException
	 *         If any error occurs during the copy.
	 */
	public static void copy(InputStream in, OutputStream out1, OutputStream out2) throws IOException
	{
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out1.write(b, 0, read);
			out2.write(b, 0, read);
		}
	}

	/**
	 * Closes the specified stream.
	 * 
	 * @param stream
	 *        The stream to close.
	 */
	public static void closeStream(Closeable stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			} catch (IOException e)
			{
				// Do nothing
			}
		}
	}
	
	public static File getImageStorageDirectory(Context context)
	{
		File result=null;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			// Falls back to app-private storage when external storage is not mounted.
			result = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpapers");
		}		
		
		if (result == null)
		{
			result = new File(context.getApplicationContext().getFilesDir(), "Wallpapers");
		}
		
		if (result != null)
		{
			// The result of mkdirs is not checked, so the directory may still be missing.
			result.mkdirs();
		}
		
		return result;
	}
	
	/**
	 * Returns true for unknown ids and below Android M. Otherwise, if the permission is missing,
	 * it fires an asynchronous request with code 23 + id (for example 28 for id 5) and returns
	 * false, so the caller must retry in onRequestPermissionsResult.
	 */
	public static boolean permissionGranted(Activity activity, int permissionId)
	{
		boolean result=true;
		
		String permission="";

		switch (permissionId)
		{
			case 1:
				permission=android.Manifest.permission.CALL_PHONE;
				break;
			case 2:
				permission=android.Manifest.permission.SEND_SMS;
				break;
			case 3:
				permission=android.Manifest.permission.ACCESS_FINE_LOCATION;
				break;
			case 4:
				permission=android.Manifest.permission.ACCESS_COARSE_LOCATION;
				break;
			case 5:
				permission=android.Manifest.permission.READ_EXTERNAL_STORAGE;
				break;
			case 6:
				permission=android.Manifest.permission.CAMERA;
				break;
			case 7:
				permission=android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
				break;
			case 8:
				permission=android.Manifest.permission.SET_WALLPAPER;
				break;
			default:
				return result;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(activity, new String[] { permission }, 23 + permissionId);
				
				result=false;
			}
		}
		
		return result;
	}
	
}
