/*
 * Adds an existing image file to the shared MediaStore image collection, derives its MIME type
 * from the file extension and returns the new content URI.
 */
package jp.mirenix.android.pixivviewer.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class ImageRegisterer {


	private static String getMimeTypeFromPath(String path) {
		// Takes the text after the last dot and lowercases it, so photo.JPG gives jpg and
		// image/jpeg. A path with no dot is compared as a whole.
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		} else if (ext.equals("png")) {
			return "image/png";
		} else if (ext.equals("gif")) {
			return "image/gif";
		} else {
			return "application/octet-stream";
		}
	}
	
	public static Uri register(ContentResolver resolver, File targetFile, String fileName, String description) {
		Uri uri = Uri.fromFile(targetFile);

		ContentValues contentValues = new ContentValues();
		// The display name gets a pixplorer/ prefix while TITLE keeps the bare file name; DATA is
		// the path of the file URI, and DATE_TAKEN is the current time in milliseconds.
		contentValues.put(MediaStore.Images.Media.DISPLAY_NAME,
				String.format("pixplorer/%s", fileName));
		contentValues.put(MediaStore.Images.Media.TITLE, fileName);
		contentValues.put(MediaStore.Images.Media.MIME_TYPE,
				getMimeTypeFromPath(targetFile.getPath()));
		contentValues.put(MediaStore.Images.Media.DATA, uri.getPath());
		contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

		Uri resultUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				contentValues);
		// Returns the new content URI, or null when the insert returned none.
		return resultUri;
	}

	
}
