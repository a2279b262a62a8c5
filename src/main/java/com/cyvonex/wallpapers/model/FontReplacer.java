package com.cyvonex.wallpapers.model;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class FontReplacer {

    /**
     * Must run before any view creates its typeface. ApplicationController calls it in onCreate.
     */
    public static void replaceFont(Context context, String fieldName, String assetPath){
        final Typeface newTypeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        setTypefaceField(fieldName, newTypeface);
    }

    // Overrides the system typefaces through reflection
    private static void setTypefaceField(String fieldName, Typeface newTypeface){
        // From Lollipop on, fieldName is ignored. The whole system font map is replaced with one
        // holding only "sans-serif", so repeated calls just install the same map again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Map<String, Typeface> newMap = new HashMap<String, Typeface>();

            newMap.put("sans-serif", newTypeface);

            try {
                final Field staticField = Typeface.class.getDeclaredField("sSystemFontMap");
                staticField.setAccessible(true);
                staticField.set(null, newMap);
            } catch(NoSuchFieldException e){
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }else{
            try {
                // Below Lollipop, fieldName must name a static Typeface field such as "DEFAULT" or
                // "SERIF".
                final Field staticField = Typeface.class.getDeclaredField(fieldName);
                staticField.setAccessible(true);
                staticField.set(null, newTypeface);
            } catch (NoSuchFieldException e) {
                // A missing field is only printed, and the font stays as it was.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
