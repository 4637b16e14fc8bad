/*
 * Binds Items to list_folder_item rows of two kinds, chosen by Item.isSeparator. Separator rows
 * show a folder or zip icon; other rows show a zip icon, or the artist with album art from
 * ImageLoader. getItemViewType and getViewTypeCount make the ListView reuse a row only for an item
 * of the same kind. Each row's child views are found once and kept in a ViewHolder set as the
 * row's tag.
 */
package com.elnovia.gp2.ui;

import android.content.Context;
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

public class FragmentFolderAdapter extends ArrayAdapter<Item> {
	@SuppressWarnings("unused")
	static final String TAG = "FolderListAdapter";
	
	final static int TYPE_ITEM = 0;
	final static int TYPE_SEPARATOR = 1;
	/**
	 * ListView requires every value from getItemViewType to lie between 0 and VIEW_TYPE_COUNT - 1.
	 */
	final static int VIEW_TYPE_COUNT = 2;


	LayoutInflater mInflater;
    int mResourceId;
    List<Item> mItemList;
    Context mContext;
    ImageLoader mImageLoader;
    int mClickedPosition;


    public FragmentFolderAdapter(Context context, int resourceId, List<Item> objects) {
        super(context, resourceId, objects);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResourceId = resourceId;
        mItemList = objects;
        mContext = context;
        mImageLoader = new ImageLoader(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
    	int type = getItemViewType(position);
    	ViewHolder viewHolder = new ViewHolder();
    	
    	if (view == null) {
    		// The holder is filled only when a row is first inflated; later binds take it back
    		// from the tag.
    		view = mInflater.inflate(R.layout.list_folder_item, null);
    		
    		viewHolder.tvTitle = (TextView) view.findViewById(R.id.lfoi_tv_folderfilename);
    		viewHolder.tvFilePath = (TextView) view.findViewById(R.id.lfoi_tv_filepath);
        viewHolder.tvInfo = (TextView) view.findViewById(R.id.lfoi_tv_info);
        viewHolder.ivAlbumArt = (ImageView) view.findViewById(R.id.lfoi_iv_albumart);
        view.setTag(viewHolder);
    	} else {
    		viewHolder = (ViewHolder) view.getTag();
    	}
    	
    	Item item = mItemList.get(position);
      	   
    
    	// A null item leaves a reused row showing what it last displayed.
    	if (item != null) {
			// The title starts as the path's file name; zip rows of the item kind then replace it
			// with the item's title.
			String fileName = GPUtil.getFileName(item.getFilePath());
			
			viewHolder.tvTitle.setText(fileName);
			viewHolder.tvFilePath.setText(item.getFilePath());
		
			viewHolder.ivAlbumArt.setFocusable(false);
			
      viewHolder.tvTitle.setSelected(true);
			
			switch (type) {
			case TYPE_ITEM:
				if (item.isZip()) {
          viewHolder.tvTitle.setText(item.getTitle());
          viewHolder.tvInfo.setVisibility(View.GONE);
					// The background is cleared and the image set on each bind because a reused
					// row of this kind may still hold another item's art.
					viewHolder.ivAlbumArt.setBackgroundResource(0);
					viewHolder.ivAlbumArt.setImageResource(R.drawable.img_zip_grey);
				} else {
					viewHolder.tvInfo.setVisibility(View.VISIBLE);
					viewHolder.tvInfo.setText(item.getArtist());
					mImageLoader.DisplayImage("content://media/external/audio/albumart/" + item.getAlbumId(), viewHolder.ivAlbumArt);
				}
				break;
			case TYPE_SEPARATOR:
        // Folder and zip rows have no info line; song rows show it again.
        viewHolder.tvInfo.setVisibility(View.GONE);
				if (item.isZip()) {
					viewHolder.ivAlbumArt.setImageResource(R.drawable.img_zip_grey);
				} else {
					viewHolder.ivAlbumArt.setImageResource(R.drawable.img_folder_grey);
				}
				viewHolder.ivAlbumArt.setBackgroundResource(0);
				break;
			}
			viewHolder.position = position;
		}

    	return view;
    }
    
   
	public int getItemViewType(int position) {
		return mItemList.get(position).isSeparator() ? TYPE_SEPARATOR : TYPE_ITEM;
	}
   
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
    }

	
    /**
     * Climbs from a child view through its parents until one carries a tag, which for a row is its
     * ViewHolder.
     */
    private ViewHolder getViewHolder(View v) {
    	if (v.getTag() == null) {   
    		return getViewHolder((View)v.getParent()); 
    	} else {
    		return (ViewHolder) v.getTag();
    	}
    }
    
    
    static class ViewHolder {
    	int position;
    	ImageView ivAlbumArt;
    	TextView tvTitle;
    	TextView tvFilePath;
    	TextView tvInfo;
    }

   
}
