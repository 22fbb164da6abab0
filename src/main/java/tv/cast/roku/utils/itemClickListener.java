package tv.cast.roku.utils;

import java.util.ArrayList;

/**
 * Told by picture_Adapter which grid item was tapped.
 */
public interface itemClickListener {
    void onPicClicked(PicHolder holder, int position, ArrayList<pictureFacer> pics);

    void onPicClicked(String pictureFolderPath, String folderName);
}
