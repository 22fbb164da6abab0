/*
 * Binds a list of media files to grid cells. onCreateViewHolder inflates pic_holder_item into a
 * PicHolder. onBindViewHolder sets the name, loads the picture with Glide and sets a click
 * listener that reports the position and the whole list to the itemClickListener. The list is held
 * by reference, so changes to it show only after the owner notifies the adapter.
 */
package tv.cast.roku.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import tv.cast.roku.R;

/**
 * Shows each media file as a cell with its name and a picture of it (music gets the music
 * drawable), and hands a tap to the itemClickListener with the cell's position.
 */
public class picture_Adapter extends RecyclerView.Adapter<PicHolder> {
    /**
     * The list is not copied; the caller's list is the data source itself.
     */
    private final ArrayList<pictureFacer> pictureList;
    private final Context pictureContext;
    private final itemClickListener picListener;

    public picture_Adapter(ArrayList<pictureFacer> pictureList, Context pictureContext, itemClickListener picListener) {
        this.pictureList = pictureList;
        this.pictureContext = pictureContext;
        this.picListener = picListener;
    }

    @NonNull
    @Override
    public PicHolder onCreateViewHolder(@NonNull ViewGroup container, int viewType) {
        View cell = LayoutInflater.from(container.getContext()).inflate(R.layout.pic_holder_item, container, false);
        return new PicHolder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull final PicHolder holder, final int position) {
        final pictureFacer image = pictureList.get(position);
        holder.name.setText(image.getPictureName());
        // For music, Glide gets the bundled music drawable as a resource id; every other type
        // loads from the file path itself.
        Object picture = "music".equals(image.getType()) ? (Object) R.drawable.music : image.getPicturePath();
        // Glide ties the load to pictureContext, shows loading until the image arrives, and
        // center-crops it to fill the cell. into replaces any earlier load on a recycled cell.
        Glide.with(pictureContext)
                .load(picture)
                .apply(new RequestOptions().centerCrop())
                .placeholder(R.drawable.loading)
                .into(holder.picture);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured at bind time, so it matches the list only while
                // the list does not change without a rebind.
                picListener.onPicClicked(holder, position, pictureList);
            }
        });
    }

    @Override
    public int getItemCount() {
        return pictureList.size();
    }
}
