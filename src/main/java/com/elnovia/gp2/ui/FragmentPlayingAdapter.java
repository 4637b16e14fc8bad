/*
 * Binds play-queue Items to rows of the layout passed in. Each row shows the album, title, artist,
 * a duration formatted by GPUtil.getTimeLabel, and album art loaded through ImageLoader from the
 * MediaStore album-art URI. Child views are found once per inflated row and kept in a ViewHolder
 * tag for reuse.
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

public class FragmentPlayingAdapter extends ArrayAdapter<Item> {
	static final String TAG = "FragmentPlayingAdapter";
	LayoutInflater mInflater;
	int mResourceId;
	List<Item> mItemList;
	Context mContext;
	ImageLoader mImageLoader;
	int mClickedPosition;

	public FragmentPlayingAdapter(Context context, int resourceId, List<Item> objects) {
		super(context, resourceId, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResourceId = resourceId;
		mItemList = objects;
		mContext = context;
		mImageLoader = new ImageLoader(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;

		if (view == null) {
			view = mInflater.inflate(mResourceId, null);

			viewHolder = new ViewHolder();
			viewHolder.ivAlbumArt = (ImageView) view.findViewById(R.id.lpli_iv_albumart);
			viewHolder.tvAlbum = (TextView) view.findViewById(R.id.lpli_tv_album);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.lpli_tv_song);
			viewHolder.tvArtist = (TextView) view.findViewById(R.id.lpli_tv_artist);
			viewHolder.tvDuration = (TextView) view.findViewById(R.id.lpli_tv_duration);

			// The selected state is set once here because it stays with the view when the row is
			// reused; it lets the text scroll as a marquee when the layout enables that.
			viewHolder.tvTitle.setSelected(true);
			viewHolder.tvArtist.setSelected(true);
			viewHolder.tvAlbum.setSelected(true);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		Item item = mItemList.get(position);

		if (item != null) {
			viewHolder.tvAlbum.setText(item.getAlbum());
			viewHolder.tvTitle.setText(item.getTitle());
			viewHolder.tvArtist.setText(item.getArtist());
			viewHolder.tvDuration.setText(GPUtil.getTimeLabel(item.getDuration()));
			
			mImageLoader.DisplayImage("content://media/external/audio/albumart/" + item.getAlbumId(), viewHolder.ivAlbumArt);

			// Records the bound position so getViewHolder can map a child view back to its row.
			viewHolder.position = position;
		}

		return view;
	}

  public List<Item> getItemList() {
    return mItemList;
  }

  /**
   * getView reads this list, but getCount is not overridden, so the row count still comes from the
   * list given to the constructor; a replacement needs at least that many items.
   */
  public void setItemList(List<Item> itemList) {
    mItemList = itemList;
  }

	private ViewHolder getViewHolder(View v) {
		if (v.getTag() == null) {
			return getViewHolder((View) v.getParent());
		} else {
			return (ViewHolder) v.getTag();
		}
	}

	/**
	 * Passes mClickedPosition as the position of the row the playlist popup acts on.
	 */
	private void showPopupMenuV11(View v, Item item) {
    PopupMenuHandler.showPlaylistPopupMenuV11(mContext, v, item, mClickedPosition);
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
