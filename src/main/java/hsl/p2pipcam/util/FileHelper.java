/*
 * Builds fixed folder paths under the external storage root when the class loads, and decodes
 * image files from paths.
 */
package hsl.p2pipcam.util;

import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

/**
 * The app's folders on external storage and image loading. The folders are not created here:
 * whoever writes a file makes its folder first.
 */
public class FileHelper {
	/**
	 * Read once at class load, so the paths do not follow later changes to the storage root.
	 */
	private static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "/p2pipcam/";
	/** Pictures: snapshots and files downloaded from the device. Ends with '/'. */
	public static final String IMAGE_PATH = ROOT_PATH + "image/";
	/** Local recordings. Ends with '/'. */
	public static final String VIDEO_PATH = ROOT_PATH + "video/";

	public static boolean isSDCardMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns the decoded image, or null when the file is missing or not an image.
	 */
	public static Bitmap decodeImage(String path) {
		// The null and existence checks cover a missing file. For an existing file that does not
		// decode, BitmapFactory.decodeFile itself returns null.
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}
