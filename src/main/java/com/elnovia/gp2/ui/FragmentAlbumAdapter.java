/*
 * Adapter that fills album grid cells with the album title and lazily loaded cover art. A new cell
 * inflates the item layout, caches its views in a ViewHolder stored as the view's tag, and gets a
 * square size once; recycled cells reuse the holder. The cover is requested from the media store
 * album art URI built from the album id. The cell size comes from the screen width split into two
 * columns in portrait and four in landscape.
 */
package com.elnovia.gp2.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnovia.gp2.MusicProvider;
import com.elnovia.util.lazyimageloader.ImageLoader;

import java.util.List;

import mrgapless.gapless.player.R;

public class FragmentAlbumAdapter extends ArrayAdapter<MusicProvider.Album> {
    static final String TAG = "FragmentAlbumAdapter";
    LayoutInflater mInflater;
    int mResourceId;
    List<MusicProvider.Album> mAlbumList;
    ImageLoader mImageLoader;
    Context mContext;

    static class ViewHolder {
        TextView tvAlbum, tvArtist;
        ImageView ivAlbumArt;
        int position;
    }

    public FragmentAlbumAdapter(Context context, int resourceId, List<MusicProvider.Album> objects) {
        super(context, resourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResourceId = resourceId;
        mAlbumList = objects;
        mContext = context;
        mImageLoader = new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only freshly inflated cells are sized and tagged; recycled cells keep the layout params
        // and holder they already have.
        if (convertView == null) {
            convertView = mInflater.inflate(mResourceId, null);

            viewHolder = new ViewHolder();

            viewHolder.tvAlbum = (TextView) convertView.findViewById(R.id.al_tv_album);
            viewHolder.ivAlbumArt = (ImageView) convertView.findViewById(R.id.al_iv_album);

            setFullWidth(viewHolder.ivAlbumArt);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MusicProvider.Album album = mAlbumList.get(position);
        if (album != null) {
            viewHolder.tvAlbum.setText(album.getAlbum());
            mImageLoader.DisplayImage("content://media/external/audio/albumart/" + album.getId(), viewHolder.ivAlbumArt);
            viewHolder.position = position;
        }
        return convertView;
    }

    // sizes the album art to a square filling one grid column
    private void setFullWidth(ImageView iv) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager mgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display disp = mgr.getDefaultDisplay();
        disp.getMetrics(dm);

        float dpPerPixel = DisplayMetrics.DENSITY_DEFAULT / (float) dm.densityDpi;
        int widthDP = (int) ((double) dm.widthPixels * dpPerPixel);
        int numOfCols = 2;
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numOfCols = 4;
        }
        widthDP /= numOfCols;

        int cellSizePx = (int) ((double) widthDP / dpPerPixel);

        // These params only take effect if the image's parent in the item layout is a
        // RelativeLayout.
        iv.setLayoutParams(new RelativeLayout.LayoutParams(cellSizePx, cellSizePx));
    }

}
