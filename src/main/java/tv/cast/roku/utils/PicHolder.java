/*
 * Keeps the image and name views of one grid cell so the adapter can bind them without looking
 * them up again.
 */
package tv.cast.roku.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tv.cast.roku.R;

/**
 * One cell of the media grid (pic_holder_item).
 */
public class PicHolder extends RecyclerView.ViewHolder {
    public final ImageView picture;
    public final TextView name;

    /**
     * The constructor is package-private, so only classes in utils, such as picture_Adapter,
     * create cells.
     */
    PicHolder(View itemView) {
        super(itemView);
        picture = itemView.findViewById(R.id.image);
        name = itemView.findViewById(R.id.MediaName);
    }
}
