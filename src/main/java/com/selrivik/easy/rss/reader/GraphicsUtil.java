/*
 * Shrinks bitmap-backed drawables so their longer side fits a limit while keeping the aspect
 * ratio. The limit comes either from explicit bounds or from a size chosen by screen density. Both
 * methods cast to BitmapDrawable, so any other drawable type throws ClassCastException.
 */
package com.selrivik.easy.rss.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/*Clase de utilidad para el redimensionamiento de imágenes*/
public class GraphicsUtil {
		
	/*Obtener imagen escalada con dimensiones máximas recibidas por parámetro*/
	public static Drawable resize(Drawable image, int max_width, int max_height) {		
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        int width;
        int height;
        
        height = bitmap.getHeight();
        width = bitmap.getWidth();
        // Only the longer side is tested: landscape images against max_width, portrait and square
        // ones against max_height. For example, 200x100 with max_width 96 becomes 96x48. Images
        // already inside the bounds keep their size, so nothing is ever enlarged.
        if (width > height){
        	if (width>max_width){
        		// Multiplying before dividing keeps integer precision, and the result is
        		// truncated.
        		height=(max_width * height / width);
        		width=max_width;
        	}        	
        }else{
        	if (height>max_height){
        		width=(max_height * width / height);
        		height=max_height;
        	}
        }

        // With filtering off, the scaling uses nearest-neighbour sampling.
        Bitmap bitmapOrig = Bitmap.createScaledBitmap(bitmap, width, height, false);        
        return new BitmapDrawable(bitmapOrig);
	}
	
	/*Obtener imagen escalada con dimensiones máximas según resolución del dispositivo*/
	public static Drawable resize(Drawable image, Context context){
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        
        // This size of 96 applies to every density other than the three tested below.
        int max_width = 96;
        int max_height = 96;
        
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();      
        
        // Only exact matches count. Densities 120, 160 and 240 map to 36, 48 and 72, which is
        // 0.75, 1 and 1.5 times 48.
        if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW){
            max_width = 36;
            max_height = 36;
        }else if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM){
            max_width = 48;
            max_height = 48;
        }
        else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH){
        	max_width = 72;
            max_height = 72;
        }
        
        // This uses the same longer-side rule as the first overload, with the density-based limit.
        if (width > height){
        	if (width>max_width){
        		height=(max_width * height / width);
        		width=max_width;
        	}        	
        }else{
        	if (height>max_height){
        		width=(max_height * width / height);
        		height=max_height;
        	}
        }        
        
        Bitmap bitmapOrig = Bitmap.createScaledBitmap(bitmap, width, height, false);        
        return new BitmapDrawable(bitmapOrig);
	}

}
