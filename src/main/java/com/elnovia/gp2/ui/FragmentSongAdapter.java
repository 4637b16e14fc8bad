/*
 * Binds song Items to rows showing the title, artist, album, duration and album art. A tap on the
 * art image opens GPUtil's album-art dialog. getCount, getItem and getView all read mItemList, so
 * setItemList can swap the whole list. A tap finds its row through getViewHolder, which climbs
 * from the tapped view to the tagged row and reads the position getView last stored there.
 */
package com.elnovia.gp2.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovia.gp2.MusicProvider.Item;
import com.elnovia.util.GPUtil;
import com.elnovia.util.lazyimageloader.ImageLoader;

import java.util.List;

import mrgapless.gapless.player.R;

public class FragmentSongAdapter extends ArrayAdapter<Item> implements View.OnClickListener {
	static final String TAG = "FragmentSongAdapter";

	LayoutInflater mInflater;
    int mResourceId;
    List<Item> mItemList;
    Context mContext;
    ImageLoader mImageLoader;
    /**
     * Position of the row whose image was last tapped, set in onClick.
     */
    int mClickedPosition;


    /**
     * The constructor's list becomes mItemList; one ImageLoader serves all rows and the art
     * dialog.
     */
    public FragmentSongAdapter(Context context, int resourceId, List<Item> objects) {
        super(context, resourceId, objects);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResourceId = resourceId;
        mItemList = objects;
        mContext = context;
        mImageLoader = new ImageLoader(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
    	ViewHolder viewHolder;
    	if(view == null) {
    		view = mInflater.inflate(mResourceId, null);

    		viewHolder = new ViewHolder();
    		viewHolder.ivAlbumArt = (ImageView) view.findViewById(R.id.lsoi_iv_albumart);
    		viewHolder.tvTitle = (TextView) view.findViewById(R.id.lsoi_tv_song);
    		viewHolder.tvArtist = (TextView) view.findViewById(R.id.lsoi_tv_artist);
    		viewHolder.tvAlbum = (TextView) view.findViewById(R.id.lsoi_tv_album);
    		viewHolder.tvDuration = (TextView) view.findViewById(R.id.lsoi_tv_duration);


    		// This adapter is the click listener only for the art image, attached once when the
    		// row is inflated.
    		viewHolder.ivAlbumArt.setOnClickListener(this);
    		viewHolder.tvTitle.setSelected(true);
    		viewHolder.tvArtist.setSelected(true);
    		viewHolder.tvAlbum.setSelected(true);

    		view.setTag(viewHolder);
    	} else {
    		viewHolder = (ViewHolder) view.getTag();
    	}

    	Item item = mItemList.get(position);

    	if(item != null){
            viewHolder.tvTitle.setText(item.getTitle());
            viewHolder.tvArtist.setText(item.getArtist());
            viewHolder.tvAlbum.setText(item.getAlbum());
            viewHolder.tvDuration.setText(GPUtil.getTimeLabel(item.getDuration()));
        
            mImageLoader.DisplayImage("content://media/external/audio/albumart/" + item.getAlbumId(), viewHolder.ivAlbumArt);

            // Updated on every bind, so a reused row reports the item it now shows; a row first
            // built for position 0 and reused for position 20 reports 20.
            viewHolder.position = position;
    	}

    	return view;
    }

    /**
     * Only the row view carries a tag, so a tap on the image climbs through its parents until it
     * reaches the row holding the ViewHolder.
     */
    private ViewHolder getViewHolder(View v) {
    	if(v.getTag() == null) {
    		return getViewHolder((View)v.getParent());
    	} else {
    		return (ViewHolder) v.getTag();
    	}
    }

    
 
	@Override
	public void onClick(View v) {
		ViewHolder viewHolder = getViewHolder(v);
		mClickedPosition = viewHolder.position;
		Item item = mItemList.get(mClickedPosition);
		
		// View.toString begins with the view's class name, so only views whose class name contains
		// ImageView open the dialog.
		if(v.toString().contains("ImageView")) {
			GPUtil.showAlbumArtDialog(mContext, mImageLoader, item.getAlbumId());
        }

	}

    /**
     * The count and the items come from mItemList, the list setItemList last gave, as getView's do.
     */
    @Override
    public int getCount() {
      return mItemList.size();
    }

    @Override
    public Item getItem(int position) {
      return mItemList.get(position);
    }

    public List<Item> getItemList() {
      return mItemList;
    }

    /**
     * Replaces the list read by getCount, getItem, getView and onClick without calling
     * notifyDataSetChanged; a null list throws when logging its size.
     */
    public void setItemList(List<Item> itemList) {
      mItemList = itemList;
      Log.i(TAG, "setItemList: " + mItemList.size());
    }

    static class ViewHolder {
    	int position;
    	ImageView ivAlbumArt;
    	TextView tvTitle;
    	TextView tvArtist;
    	TextView tvAlbum;
    	TextView tvDuration;
    }

}
