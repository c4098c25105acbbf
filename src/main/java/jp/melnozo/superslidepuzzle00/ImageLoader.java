/*
 * Runnable that reads the image at the owner's imageIntent URI, fits its longer side to
 * screenWidth and hands the decoded bitmap to puzzleView. The stream is opened twice, first for
 * bounds only and then for pixels, and the owner's imageStream, imageWidth, imageHeight,
 * sampleSize and imageScale fields are written along the way.
 */
package jp.melnozo.superslidepuzzle00;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

final class ImageLoader implements Runnable {
	final SuperSlidePuzzle owner;

	ImageLoader(SuperSlidePuzzle owner) {
		this.owner = owner;
	}

    public void run() {
    	try {
			owner.imageStream = owner.getContentResolver().openInputStream(owner.imageIntent.getData());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(owner.imageStream, null, options);
			owner.imageWidth = options.outWidth;
			owner.imageHeight = options.outHeight;
			owner.sampleSize = 1;
			owner.imageScale = 1;
			// E.g. 1200x1600 on a 480-wide screen gives scale 0.3, width 360, height 480 and
			// sampleSize 1600/480+1 = 4; a square image takes the else branch.
			if(owner.imageWidth < owner.imageHeight) {
				if(owner.imageHeight > owner.screenWidth) {
					owner.imageHeight = owner.screenWidth;
					owner.imageScale = (float)owner.screenWidth / options.outHeight;						
					owner.imageWidth = (int)(options.outWidth * owner.imageScale);
					owner.sampleSize = (options.outHeight / owner.screenWidth) + 1;
				}
			} else {
				if(owner.imageWidth > owner.screenWidth) {
					owner.imageWidth = owner.screenWidth;
					owner.imageScale = (float)owner.screenWidth / options.outWidth;
					owner.imageHeight = (int)(options.outHeight * owner.imageScale);
					owner.sampleSize = (options.outWidth / owner.screenWidth) + 1;
				}				
			}
			// Reading the bounds consumes the stream, so it is closed and reopened before the real
			// decode.
			owner.imageStream.close();
			owner.imageStream = owner.getContentResolver().openInputStream(owner.imageIntent.getData());
			options.inJustDecodeBounds = false;
			// Decodes at 1/sampleSize of each side; 1 means full size.
			options.inSampleSize = owner.sampleSize;
			Bitmap bmp = BitmapFactory.decodeStream(owner.imageStream, null, options);
			owner.imageStream.close();
			// A file that does not decode gives null and leaves the current image in place.
			if (bmp != null) owner.puzzleView.setCustomPuzzle(bmp);
					
		} catch (Exception e) {
			// Any failure is only printed, and setCustomPuzzle is not reached, so the puzzle keeps
			// its current image.
			e.printStackTrace();
  		}
    }
}
