package com.elnovia.gp2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elnovia.gp2.MusicProvider;

import java.util.List;

import mrgapless.gapless.player.R;

/**
 * Adapter that recycles rows through a ViewHolder kept in each view's tag.
 */
public class FragmentArtistAdapter extends ArrayAdapter<MusicProvider.Artist> {

	static final String TAG = "SongListAdapter";

	Context mContext;

	LayoutInflater mInflater;
	int mResourceId;
	List<MusicProvider.Artist> mArtistList;
	int mClickedPosition;

	public FragmentArtistAdapter(Context context, int textViewResourceId,
			List<MusicProvider.Artist> objects) {
		super(context, textViewResourceId, objects);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mResourceId = textViewResourceId;
		mArtistList = objects;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder holder;
		// A null convertView means no recycled row is available, so a new row is inflated and its
		// holder is created once.
		if (v == null) {
			// 처음 호출된 경우
			v = mInflater.inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.tvArtist = (TextView) v.findViewById(R.id.lati_tv_artist);
			holder.tvAlbumsTracks = (TextView) v
					.findViewById(R.id.lati_tv_albums_tracks);
			v.setTag(holder); // holder 를 기억한다.
		} else {
			// 이미 한번 호출된 경우 holder 에 저장해 놓은 것을 재활용 한다. 성능에 도움이 된다.
			holder = (ViewHolder) v.getTag();
		}

		MusicProvider.Artist item = mArtistList.get(position);

		if (item != null) {
			holder.tvArtist.setText(item.getArtist());
			// The artist text view is set to selected, which is what lets marquee scrolling run on
			// long names.
			holder.tvArtist.setSelected(true);

			holder.tvAlbumsTracks.setText("albums: " + item.getNumberOfAlbums()
					+ ", tracks: " + item.getNumberOfTracks());

			holder.position = position; // position 을 holder 에도 저장해 놓는다.
		}

		return v;

	}

	/**
	 * Walks up the parent chain until it finds a view carrying a tag; a child view inside a row
	 * has no tag, but the row does.
	 */
	private ViewHolder getViewHolder(View v) {
		ViewHolder holder;
		if (v.getTag() == null) {
			holder = getViewHolder((View) v.getParent());
		} else {
			holder = (ViewHolder) v.getTag();
		}
		return holder;
	}

	static class ViewHolder {
		TextView tvArtist;
		TextView tvAlbumsTracks;
		int position; // 보통 이 아답터에서는 사용하지 않지만, 어떤 상황에서는 현재 보고 있는 List item 의 position
						// 이 필요할 때가 있을 수 있다. 그때를 위해 그 값이 들어간다.
	}

}
