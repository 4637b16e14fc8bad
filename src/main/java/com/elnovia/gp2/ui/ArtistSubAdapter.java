package com.elnovia.gp2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnovia.gp2.MusicProvider.Item;
import com.elnovia.util.GPUtil;

import java.util.List;

import mrgapless.gapless.player.R;

/**
 * Rows of the artist screen: separator items are album header rows (album and year), the others
 * song rows (title and length). ArtistSubList picks the long-press menu by the row type.
 */
public class ArtistSubAdapter extends ArrayAdapter<Item> {
	static final String TAG = "ArtistSubAdapter";

	final static int TYPE_ITEM = 0;
	final static int TYPE_SEPARATOR = 1;
	final static int VIEW_TYPE_COUNT = 2;

	LayoutInflater mInflater;
	int mResourceId;
	List<Item> mItemList;

	public ArtistSubAdapter(Context context, int resourceId, List<Item> objects) {
		super(context, resourceId, objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResourceId = resourceId;
		mItemList = objects;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		int type = getItemViewType(position);
		ViewHolder viewHolder;

		if(view == null) {
			viewHolder = new ViewHolder();
			if(type == TYPE_ITEM) {
				view = mInflater.inflate(mResourceId, null);
				viewHolder.tvTitle = (TextView) view.findViewById(R.id.sari_tv_song);
				viewHolder.tvDuration = (TextView) view.findViewById(R.id.sari_tv_duration);
				viewHolder.tvTitle.setSelected(true);
			} else {
				view = mInflater.inflate(R.layout.sublist_artist_item_header, null);
				viewHolder.tvAlbum = (TextView) view.findViewById(R.id.sarih_tv_album);
				viewHolder.tvYear = (TextView) view.findViewById(R.id.sarih_tv_year);
			}
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		Item item = mItemList.get(position);

		if(type == TYPE_ITEM) {
			viewHolder.tvTitle.setText(item.getTitle());
			viewHolder.tvDuration.setText(GPUtil.getTimeLabel(item.getDuration()));
		} else {
			viewHolder.tvAlbum.setText(item.getAlbum());
			viewHolder.tvYear.setText(String.valueOf(item.getYear()));
		}

		return view;
	}

	public int getItemViewType(int position) {
		return mItemList.get(position).isSeparator() ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	static class ViewHolder {
		TextView tvTitle;
		TextView tvDuration;
		TextView tvAlbum;
		TextView tvYear;
	}

}
