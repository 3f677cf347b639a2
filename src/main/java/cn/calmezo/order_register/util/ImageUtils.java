/*
 * Prepares photos for storage and reads them back. compressImage and saveBitmap decode or scale a
 * bitmap and JPEG-encode it into a .jpg under the app directory on external storage. They then
 * copy it through swapBytesToFile into a .dat file whose chunks have their first two bytes
 * exchanged, and delete the .jpg. unswapBytesToBitmap reverses the exchange in memory and decodes
 * the result, so the block size passed to it must equal the one used when writing, which is 5000
 * here. The decode helpers share calculateInSampleSize to load a reduced bitmap, and EXIF rotation
 * is applied before encoding.
 */
package cn.calmezo.order_register.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
	
	public static File getImageDir() {
		// Creates the directory on first use; the result of mkdirs is ignored.
		File imageDir = new File(Environment.getExternalStorageDirectory(), getAppDirName());
		if (!imageDir.exists())
			imageDir.mkdirs();
		return imageDir;
	}
	private static String getAppDirName() {
		return "order_register";
	}
	
	public static File getImageFile(String origPath) {
		File imageFile = null;
		if (TextUtils.isEmpty(origPath)) {
			// An empty path yields a new file named by the current time in milliseconds, so two
			// calls in the same millisecond share a name.
			imageFile = new File(getImageDir(), System.currentTimeMillis() + ".jpg");
		} else {
			imageFile = new File(origPath);
		}
		return imageFile;
	} 
	
	//读bitmap ---> 压缩 ---> 写bitmap --> 本地
	//图片翻转 处理 
	public static String compressImage(String origPath, boolean keepOrig, int targetKB, int targetWidth, int targetHeight) {
		// Returns origPath unchanged when any IOException occurs. On success the returned path is
		// the .dat file, not a JPEG.
		String compressedPath = origPath;
		try {
			//按比例读图片
			Bitmap bitmap = decodeSampledBitmapFromPath(origPath, targetWidth, targetHeight);
			//读图片翻转角度
			int degree = readImageDegree(origPath);
			//只有大于0时才处理，否则直接写
			if (Math.abs(degree) > 0)
				bitmap = rotateBitmap(bitmap, degree);
			
			// With keepOrig false, the compressed bytes overwrite origPath itself, and that file
			// is deleted after the swap below, so the original image is gone. With keepOrig true,
			// a new timestamped file is used instead.
			File imageFile = getImageFile(keepOrig ? null : origPath);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			//JPEG 0~100 
			int option = 80;
			bitmap.compress(CompressFormat.JPEG, option, baos);
			MessageUtils.logDebug("baos size: " + baos.toByteArray().length / 1024 + "KB -- opt: " + option);
			//字节根据目标阙值压缩：质量最低到10
			while (baos.toByteArray().length / 1024 > targetKB && option > 10) {
				//清空缓存
				baos.reset();
				// Quality steps from 80 down by 10, to a floor of 10, and stops once the size in
				// whole KB is at most targetKB. For example, with targetKB 200, 350 KB at 80 and
				// 190 KB at 60, the loop ends at 60. Integer KB division lets up to 1023 extra
				// bytes pass.
				option -= 10;
				if (option > 0 && option < 100)
					bitmap.compress(CompressFormat.JPEG, option, baos);
				MessageUtils.logDebug("baos size: " + baos.toByteArray().length / 1024 + "KB -- opt: " + option);
			}
			//写入文件后关闭流
			FileOutputStream fos = new FileOutputStream(imageFile);
			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();
			
			//字节交换后写入目标文件
			File targetFile = new File(getImageDir(), imageFile.getName().replace(".jpg", ".dat"));
			// Block size 5000 must match the invertLength later given to unswapBytesToBitmap.
			swapBytesToFile(imageFile, targetFile, 5000);
			
			//删除源文件
			if (imageFile.exists())
				imageFile.delete();
			
			//获取目标文件路径
			compressedPath = targetFile.getAbsolutePath();
		} catch (IOException e) {
			MessageUtils.logError("compress bitmap err, " + e.getMessage());
		}
		
		return compressedPath;
	}
	
	public static Bitmap decodeSampledBitmapFromPath(String filePath, int destWidth, int destHeight) 
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into outWidth and outHeight, without allocating
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		
		//竖图与横图的目标宽高互换
		if (options.outWidth < options.outHeight)
			options.inSampleSize = calculateInSampleSize(options, destWidth, destHeight);
		else
			options.inSampleSize = calculateInSampleSize(options, destHeight, destWidth);
		
		// RGB_565 uses two bytes per pixel and drops alpha, halving memory compared with
		// ARGB_8888.
		options.inPreferredConfig = Config.RGB_565;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	public static Bitmap decodeSampledBitmapFromBytes(byte[] data, int destWidth, int destHeight) 
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Uses the same two-pass scheme as decodeSampledBitmapFromPath, over an in-memory byte
		// array.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		
		//竖图与横图的目标宽高互换
		if (options.outWidth < options.outHeight)
			options.inSampleSize = calculateInSampleSize(options, destWidth, destHeight);
		else
			options.inSampleSize = calculateInSampleSize(options, destHeight, destWidth);
		
		options.inPreferredConfig = Config.RGB_565;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int destWidth, int destHeight) 
	{
		int origHeight = options.outHeight;
		int origWidth = options.outWidth;
		int sampleSize = 1;
		
		// Images already within both bounds keep a sample size of 1. Otherwise each ratio is
		// rounded and the smaller is used: 3000x4000 against 800x1280 gives round(3.125)=3 and
		// round(3.75)=4, so the result is 3.
		if (origHeight > destHeight || origWidth > destWidth) {
			
			int heightSampleSize = Math.round((float) origHeight / (float) destHeight);
			int widthSampleSize = Math.round((float) origWidth / (float) destWidth);
			sampleSize = heightSampleSize <= widthSampleSize ? heightSampleSize : widthSampleSize;
			
		}
		return sampleSize;
	}
	public static void deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) 
			file.delete();
	}
	
    /*
     * 读取图片属性：旋转的角度
     * @param filePath 图片绝对路径
     * @return degree旋转的角度
     */   
	public static int readImageDegree(String filePath) {
		int degree = 0;
		ExifInterface exifInterface = null;
		try {
			// Any read failure, or an orientation other than the three plain rotations (mirrored
			// values included), leaves the degree at 0.
			exifInterface = new ExifInterface(filePath);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Returns a new bitmap built with filtering; the input bitmap is not recycled here.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
	
	public static Bitmap decodeSampledBitmapFromUri(ContentResolver cr, Uri imageUri) {
		Bitmap bitmap = null;
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		try {
			// The stream is opened twice because the bounds pass consumes it. The bounds are fixed
			// at 800x1280 with no portrait/landscape swap, and ARGB_8888 keeps alpha, unlike the
			// other decoders. The method returns null on IOException.
			InputStream in = cr.openInputStream(imageUri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			opts.inSampleSize = calculateInSampleSize(opts, 800, 1280);
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Config.ARGB_8888;
			in = cr.openInputStream(imageUri);
			bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public static String saveBitmap(Bitmap bitmap, int qualityPercent, int targetWidth, int targetHeight) {
		// Returns null on any exception. The bitmap is stretched to exactly targetWidth x
		// targetHeight regardless of its aspect ratio. It is then written as JPEG at
		// qualityPercent and goes through the same swap-to-.dat step as compressImage.
		String compressedPath = null;
		//临时
		File imageFile = getImageFile("");
		
		try {
			//定义一个输出流
			FileOutputStream outputStream = new FileOutputStream(imageFile);
			//缩放
			Bitmap tempBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
			//写入
			if (tempBitmap.compress(CompressFormat.JPEG, qualityPercent, outputStream)) {
				outputStream.flush();
			}
			outputStream.close();
			File targetFile = new File(getImageDir(), imageFile.getName().replace(".jpg", ".dat"));
			swapBytesToFile(imageFile, targetFile, 5000);
			
			//删除源文件
			if (imageFile.exists())
				imageFile.delete();
			compressedPath = targetFile.getAbsolutePath();
		} catch (Exception e) {
			MessageUtils.logError("saveBitmap err, " + e.getMessage());
		}
		return compressedPath;
	}
	
	public static void swapBytesToFile(File origFile, File targetFile, int size) {
		try {
			FileInputStream fi = new FileInputStream(origFile);
			FileOutputStream fo = new FileOutputStream(targetFile);
			byte[] b = new byte[size];
			
			int n;
			// Each read fills up to size bytes, and bytes 0 and 1 of that chunk are exchanged. For
			// a 12000-byte file, the pairs at offsets 0, 5000 and 10000 are swapped.
			while ((n = fi.read(b)) != -1) {
				//交换每块的前两个字节（只有一个字节的末块不交换）
				if (n > 1) {
					byte temp = b[1];
					b[1] = b[0];
					b[0] = temp;
				}
				
				//写入文件
				fo.write(b, 0, n);
			}
			fo.close();
			fi.close();
		} catch (IOException e) {
			// Errors are only logged at debug level; callers are not told.
			MessageUtils.logDebug("lockImage err " + e.getMessage());
		}
	}

	public static Bitmap unswapBytesToBitmap(File file, int invertLength, int width, int height) {
		Bitmap bitmap = null;
		try {
			FileInputStream fi = new FileInputStream(file);
			// Reads the whole file in one call into a buffer sized by available(). len may be less
			// than b.length, and the loop only touches pairs that lie fully inside len.
			byte[] b = new byte[fi.available()];
			int len = fi.read(b);
			byte temp;
			//允许len小于b.length
			for (int i = 0; i + 1 < len; i = i + invertLength) {
				temp = b[i];
				b[i] = b[i + 1];
				b[i + 1] = temp;
			}
			
			// An empty file yields null instead of being decoded.
			bitmap = len == 0 ? null : decodeSampledBitmapFromBytes(b, width, height);
			fi.close();
		} catch (IOException e) {
			MessageUtils.logError("unLockImage err " + e.getMessage());
		}
		return bitmap;
	}
}
