/*
 * Loads a picture for a Parse object on a background thread and shows it in an ImageView.
 * doInBackground chooses a ParseFile by the source's runtime type: a user's "avatar", the image of
 * a Product or Location2, or for a Control or Group the image of the Product that
 * LightingQueries.getCategory returns for its type. AppUtils.cacheParseFile turns the file into a
 * local path, which is then decoded. A Group without a file falls back to a bundled icon, and
 * every other case with no image returns null, leaving the view unchanged.
 */
package com.weltavan.lighting.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.AppPreferences;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.model.Control;
import com.weltavan.lighting.model.Group;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.model.Product;
import com.weltavan.lighting.util.AppUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
	
	private Context context;
    private ImageView imageView;
    private ParseObject source;
    private boolean tinted;
    private int tintColor;
    
    private AppPreferences loader;
    
    public ImageLoadTask(Context context, ImageView imageView, ParseObject source) {
    	this.context = context;
    	this.imageView = imageView;
    	this.source = source;
    	
    	tinted = false;
    	tintColor = -1;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
    	
    	Bitmap image = null;
    	ParseFile imageFile = null;
    	
    	if (source instanceof ParseUser) {
			imageFile = ((ParseUser) source).getParseFile("avatar");
			
    	} else if (source instanceof Product) {
    		imageFile = ((Product) source).getImage();
    		
    	} else if (source instanceof Location2) {
    		imageFile = ((Location2) source).getImage();
    		
    	} else if (source instanceof Control) {
    		// If no Product matches the control's type, imageFile stays null and no image is
    		// shown.
    		Product p = LightingQueries.getCategory(((Control) source).getType());
    		if (p != null) {
    			imageFile = p.getImage();
    		}
    		
    	} else if (source instanceof Group) {
    		Product p = LightingQueries.getCategory(((Group) source).getType());
    		if (p != null) {
    			imageFile = p.getImage();
    		}
    	}
    	
    	if (imageFile == null) {

    		// return default image
    		if (source instanceof Group) {
    			image = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_tab_group);
    		}

    	} else {

    		try {
    			// A fresh AppPreferences is created for each load and passed to the cache call.
    			loader = new AppPreferences(context);
    	    	// A null path skips decoding and leaves image null.
    	    	String path = AppUtils.cacheParseFile(context, source, imageFile, "", loader);
    	    	if (path != null) {
        			image = AppUtils.decodeBitmapFile(path);
        		}

    		} catch (Exception e) {
    		}
    	}
 
    	return image;
    }

    @Override
    protected void onPostExecute(Bitmap img) {
    	if (img != null && imageView != null) {
    		imageView.setImageBitmap(img);
    		
    		if (tinted && tintColor > 0) {
        		imageView.getDrawable().mutate().setColorFilter(context.getResources().getColor(tintColor), PorterDuff.Mode.SRC_IN);
    		}
    	}
    }
    
}
