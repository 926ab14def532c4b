package com.velmeren.population;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves what a view shows as a PNG in the app's own files folder.
 */
public class ScreenshotUtils {

	public static void saveViewImage(Context context, View view, String fileName) {
		// A view not laid out yet is measured at the screen's width.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(context.getFilesDir(), fileName);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
