/*
 * Backs the trim screen's frame strip. Frames are appended one at a time as they are reported.
 * Each row is an ImageView that is itemW wide and as tall as the strip, and the frame is cropped
 * to fill it. The JPEG is decoded from disk on every bind, with no cache.
 */
package cn.renlario.aonicardv.module.adpter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.renlario.aonicardv.bean.VideoEditInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The frame strip of the trim screen: one image of itemW px width per frame, in arrival order.
 */
public class VideoEditAdapter extends RecyclerView.Adapter<VideoEditAdapter.EditViewHolder> {
    private final List<VideoEditInfo> lists = new ArrayList<>();
    private final Context context;
    private final int itemW;

    public VideoEditAdapter(Context context, int itemW) {
        this.context = context;
        this.itemW = itemW;
    }

    @Override
    public EditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView img = new ImageView(context);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Every item gets the same fixed width, whatever size its bitmap is.
        img.setLayoutParams(new RecyclerView.LayoutParams(itemW, ViewGroup.LayoutParams.MATCH_PARENT));
        return new EditViewHolder(img);
    }

    @Override
    public void onBindViewHolder(EditViewHolder holder, int position) {
        // decodeFile gives null for a missing or unreadable file, which leaves the image empty
        // instead of failing.
        holder.img.setImageBitmap(BitmapFactory.decodeFile(lists.get(position).path));
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    /**
     * Must run on the main thread, since it changes the list the RecyclerView reads and then
     * notifies it of the new last position.
     */
    public void addItemVideoInfo(VideoEditInfo info) {
        lists.add(info);
        notifyItemInserted(lists.size() - 1);
    }

    static final class EditViewHolder extends RecyclerView.ViewHolder {
        final ImageView img;

        EditViewHolder(ImageView img) {
            super(img);
            this.img = img;
        }
    }
}
