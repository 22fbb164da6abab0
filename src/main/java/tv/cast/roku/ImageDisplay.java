/*
 * Reuses VideoDisplay's grid but fills it from MediaStore images and marks each cast as an image.
 * getAllImagesByFolder builds the list of cells and also appends name/path maps to the inherited
 * Alldata. onPicClicked stores Alldata, the tapped position and the type "image" in the
 * application's DataHolder, then starts Cast with request code 2.
 */
package tv.cast.roku;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;

import tv.cast.roku.utils.PicHolder;
import tv.cast.roku.utils.pictureFacer;

/**
 * Photos: VideoDisplay's grid over MediaStore's images, cast as type "image".
 */
public class ImageDisplay extends VideoDisplay {

    @Override
    public void onPicClicked(PicHolder holder, int position, ArrayList<pictureFacer> allpictures) {
        ((DataHolder) getApplication()).setData(Alldata);
        ((DataHolder) getApplication()).setPosition(position);
        ((DataHolder) getApplication()).setType("image");
        startActivityForResult(new Intent(ImageDisplay.this, Cast.class), 2);
    }

    @Override
    public ArrayList<pictureFacer> getAllImagesByFolder(String path) {
        ArrayList<pictureFacer> images = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
        // The LIKE pattern wraps path in % wildcards, so any image whose file path contains path
        // anywhere matches, including images in subfolders.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Images.Media.DATA + " like ? ", new String[]{"%" + path + "%"}, null);
        // A null cursor yields an empty list and leaves Alldata untouched.
        while (cursor != null && cursor.moveToNext()) {
            pictureFacer pic = new pictureFacer();
            pic.setPictureName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));
            pic.setPicturePath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
            pic.setType("image");
            // Inserting at index 0 reverses the query order in the grid, while Alldata keeps the
            // query order. Example: a query returning beach.jpg then hills.png shows hills.png
            // first.
            images.add(0, pic);
            HashMap<String, String> map = new HashMap<>();
            map.put("name", pic.getPictureName());
            map.put("path", pic.getPicturePath());
            // This method only appends to Alldata and never clears it, so repeated calls add to
            // what is already there.
            Alldata.add(map);
        }
        if (cursor != null) {
            cursor.close();
        }
        return images;
    }
}
