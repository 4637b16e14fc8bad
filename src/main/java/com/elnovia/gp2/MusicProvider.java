/*
 * Keeps a process-wide static cache of the device's audio library, read from the MediaStore audio
 * tables, and a "now playing" list that is saved to an app-private file. prepareSongs fills the
 * song list, the path-to-item map and the storage roots together the first time any of them is
 * asked for. Albums and artists are built lazily by their own prepare methods. The per-album and
 * per-artist song queries go to the content resolver on every call. Playing-list mutators set a
 * changed flag, storePlayList writes a snapshot in the background, and getPlayList reads the file
 * only while the list is still null.
 */
package com.elnovia.gp2;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.elnovia.gp2.ui.FragmentFolder;
import com.elnovia.gp2.ui.FragmentSong;
import com.elnovia.util.GPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

public class MusicProvider {
	final static String TAG = "MusicProvider";

	/**
	 * Songs in title order from the IS_MUSIC query, keeping only rows whose _data path is
	 * non-null; the position in this list is the id that getItem takes.
	 */
	static private List<Item> items;
	/**
	 * Keys are absolute paths. A file key maps to its MediaStore item; a folder key maps to a
	 * synthetic Item with id -1 and filePath set. Every ancestor folder of a song gets a key, up
	 * to and including "".
	 */
	static private Hashtable<String, Item> filePathItems;
	/**
	 * Holds each ancestor folder that splits into exactly two "/" tokens. For example,
	 * "/storage/emulated/0/Music/a.mp3" adds "/storage/emulated".
	 */
	static private List<String> storages;	// top folder of the audiofile location
	static private List<String> mediaExt;	// media extension list
	static private List<Album> albums;
	static private List<Artist> artists;
	
	/**
	 * Stays null until it is set, read from the file, or created by getPlayingItems. While it is
	 * null the add, remove and clear methods change nothing but still raise the changed flag.
	 */
	static private List<Item> playingItems;
	/**
	 * The mutators set this to true; storeObjectSync sets it back to false on the background
	 * thread, and only after a write succeeds.
	 */
	static private boolean playingItemsHasChanged;
	static public void setPlayingItemsHasChanged(boolean v){
		playingItemsHasChanged = v;
	}
	static public boolean getPlayingItemsHasChanged(){
		return playingItemsHasChanged;
	}
	
	static final String serializableFile = "playingitems.ser";
	/**
	 * Set to true by the copying form of setPlayingItems; nothing in this class resets it.
	 */
	static public boolean callPrepareListView = false;
	
	static public void setPlayingItems(List<MusicProvider.Item> items){
		setPlayingItems(items, true);
	}
	
	/**
	 * With setAndCall true, the items are copied into a new list, so later edits to the caller's
	 * list do not reach the playing list. With false, the caller's list object itself is kept.
	 * Neither branch touches playingItemsHasChanged.
	 */
	static public void setPlayingItems(List<MusicProvider.Item> items, boolean setAndCall){
		if(setAndCall){
			playingItems = new ArrayList<Item>();
			for(MusicProvider.Item item : items){
				playingItems.add(item);
			}
			callPrepareListView = true;
		}else{
			playingItems = items;
		}
	}

	/**
	 * Creates an empty list without reading the file. getPlayList loads the file only while the
	 * list is null, so calling this first means the stored list is never loaded.
	 */
	static public List<MusicProvider.Item> getPlayingItems(){
		if(playingItems == null){
			playingItems = new ArrayList<Item>();
		}
		return playingItems;
	}
	
	/**
	 * Any exception from readObject leaves an empty list: a missing file, an unreadable stream, or
	 * a failed cast. readObject assigns playingItems only after the whole object has been read.
	 */
	static public List<MusicProvider.Item> getPlayList(Context context){
		if(playingItems == null){
			try{
				readObject(context);
			} catch (Exception e) {
				Log.i(TAG, "no such file: " + serializableFile + " => Now Playing is empty. So create it");
				playingItems = new ArrayList<Item>();
			} 
		}
		return playingItems;
	}
	
	static public void storePlayList(Context context){
		storeObject(context);
	}
	
	/**
	 * Empties the existing list object in place, so references that callers already hold see the
	 * change.
	 */
	static public void clearPlayingItems(){
		if(playingItems != null) playingItems.clear();
		playingItemsHasChanged = true;
	}

	static public void addPlayingItemAtEnd(MusicProvider.Item item){
		if(playingItems != null) playingItems.add(item);
		playingItemsHasChanged = true;
	}
	
	/**
	 * pos must lie between 0 and size inclusive; any other value makes List.add throw
	 * IndexOutOfBoundsException.
	 */
	static public void addPlayingItemAtLocation(MusicProvider.Item item, int pos){
		if(playingItems != null) playingItems.add(pos, item);
		playingItemsHasChanged = true;
	}
	
	static public void addPlayingItemsAtEnd(List<MusicProvider.Item> items){
		if(playingItems != null) playingItems.addAll(items);
		playingItemsHasChanged = true;
	}
	
	/**
	 * Removes by index, not by item; an index outside 0..size-1 throws.
	 */
	static public void removePlayingItem(int pos){
		if(playingItems != null) playingItems.remove(pos);
		playingItemsHasChanged = true;
	}
	
	/**
	 * Loads the songs on a background thread and hands them to the first page of the activity's
	 * adapter, then refreshes that page on the UI thread. context must be a MainFragmentActivity,
	 * because it is cast inside doInBackground.
	 */
	static public void getItemsAsync(final Context context){
		Log.i(TAG, "getItemsAsync called");
		new AsyncTask<Void, Void, Void>() {

			// Assigned in doInBackground and read in onPostExecute, which AsyncTask runs after the
			// background step finishes.
			FragmentSong mFSong;
			@Override
			protected Void doInBackground(Void... arg0) {
				Log.i(TAG, "doInBackground");
				List<MusicProvider.Item> items = getItems(context);
				Log.i(TAG, "doInBackground done: " + items.size());
				mFSong = (FragmentSong)((MainFragmentActivity)context).mAdapter.getItem(0);
				mFSong.setItems(items);
				Log.i(TAG, "doInBackground DONE");
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Log.i(TAG, "onPostExecute");
				mFSong.refreshList();
			}
        }.execute();
	}

	
	/**
	 * Built once; later calls return the cached list until prepareSongs runs again. If the query
	 * found nothing, the list is empty rather than null, so this does not query again.
	 */
	static public List<MusicProvider.Item> getItems(Context context){
		if(items == null){
			prepareSongs(context);
		}
		return items;
	}
	
	/**
	 * Unlike getItems, this also rebuilds when the map is empty. On a device with no music, every
	 * call therefore repeats the MediaStore query.
	 */
	static public Hashtable<String, Item> getFilePathItems(Context context){
		if(filePathItems==null || filePathItems.size()==0){
			prepareSongs(context);
		}
		return filePathItems;
	}
	
	static public List<Album> getAlbums(Context context){
		if(albums == null){
			prepareAlbums(context);
		}
		return albums;
	}

	static public List<Artist> getArtists(Context context){
		if(artists == null){
			prepareArtists(context);
		}
		return artists;
	}
	
	/**
	 * id is a position in the title-ordered list, not a MediaStore _id. An empty list or an
	 * out-of-range id returns null.
	 */
	static public MusicProvider.Item getItem(Context context, int id){
		if(items == null){
			prepareSongs(context);
		}
		return (items.size()>0 && id>=0 && id<items.size()) ? items.get(id) : null;
	}
	
	static public MusicProvider.Album getAlbum(Context context, int id){
		if(albums == null){
			prepareAlbums(context);
		}
		return (albums.size()>0 && id>=0 && id<albums.size()) ? albums.get(id) : null;
	}
	
	static public MusicProvider.Artist getArtist(Context context, int id){
		if(artists == null){
			prepareArtists(context);
		}
		return (artists.size()>0 && id>=0 && id<artists.size()) ? artists.get(id) : null;
	}
	
	/**
	 * A path that is missing or is a plain file fails isDirectory, so the caller gets null rather
	 * than an empty list.
	 */
	static public List<Item> getFolderItems(Context context, String filePath){
		File currentFolder = new File(filePath);
		if(currentFolder.isDirectory()){
			// take all items under this folder recursively
			return getSongsByFolder(context, currentFolder);
		}else{
			return null;
		}
	}
	
	/**
	 * Walks the folder depth-first in the order of the listing. Each subfolder's songs are
	 * inserted where that subfolder appears, and files with no entry in filePathItems are skipped.
	 * A null listing gives an empty list.
	 */
	static private List<Item> getSongsByFolder(Context context, File currentFolder){
		List<Item> folderItems = new ArrayList<Item>();
		if(filePathItems==null){
			prepareSongs(context);
		}
		if(mediaExt==null){
			prepareMediaExt();
		}
		// The listing comes from FragmentFolder.currentListFiles, given the path map and the
		// extension list; both are prepared just above so that it never sees null.
		File[] files = FragmentFolder.currentListFiles(currentFolder, filePathItems, mediaExt);
		if(files != null){
			for (File file : files) {
				if(file.isDirectory())	{
					folderItems.addAll(getSongsByFolder(context, file));
				}else{
					Item item = filePathItems.get(file.getPath());	// try to find item from all items
					if(item != null){
						folderItems.add(item);
					}
				}
			}
			return folderItems;
		}else{
			return folderItems;
		}
	}
	/**
	 * storages is filled only as a side effect of prepareSongs, so asking for it triggers the full
	 * song scan.
	 */
	static public List<String> getStorages(Context context){
		if(storages==null){
			prepareSongs(context);
		}
		return storages;
	}
	
	/**
	 * Only initialises the fixed extension list; no query is involved.
	 */
	static public List<String> getMediaExt(){
		if(mediaExt==null){
			prepareMediaExt();
		}
		return mediaExt;
	}
	/**
	 * Returns a list album items in track order.
	 *
	 * @param context Context.
	 */
	static public List<MusicProvider.Item> getSongsByAlbum(Context context, long albumId){
		// Runs a fresh query on every call, with no caching. The album id is concatenated into the
		// selection, and the rows are sorted by track number. A null cursor or zero rows returns
		// an empty list.
		List<MusicProvider.Item> albumItems = new ArrayList<MusicProvider.Item>();
		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { "artist", "title", "album", "duration", "_id", "album_id", "artist_id", "year" };
		String orderStr = MediaStore.Audio.Media.TRACK + " ASC"; 
		
		Log.i(TAG, "Querying media...");
		Log.i(TAG, "URI: " + uri.toString());
		
		Cursor cur = context.getContentResolver().query(uri, projection, MediaStore.Audio.Media.ALBUM_ID + " = " + albumId, null, orderStr);
		Log.i(TAG, "Query finished. " + (cur == null ? "Returned NULL." : "Returned a cursor."));
		if(cur == null) {
			// Query failed...
			Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
		} else if (cur.moveToFirst() == false) {
			// No matching rows.
			Log.e(TAG, "Failed to move cursor to first row (no query results).");
			cur.close();
		} else {
			Log.i(TAG, "Listing...");
			// Each column looked up here is in the projection, so none of the indexes is -1.
			int artistColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			int titleColumn = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
			int albumColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			int albumIdColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			int durationColumn = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
			int idColumn = cur.getColumnIndex(MediaStore.Audio.Media._ID);
			int artistIdColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
			int yearColumn = cur.getColumnIndex(MediaStore.Audio.AudioColumns.YEAR);
			
			do {
				MusicProvider.Item item = new MusicProvider.Item(
						cur.getLong(idColumn), 
						cur.getString(artistColumn), 
						cur.getString(titleColumn), 
						cur.getString(albumColumn), 
						cur.getLong(albumIdColumn), 
						cur.getLong(durationColumn),
						cur.getLong(artistIdColumn));
				// Year is set separately because the Item constructor does not take it.
				item.setYear(cur.getInt(yearColumn));
				albumItems.add(item);
			} while (cur.moveToNext());
			
			cur.close();
		}
		return albumItems;
	}
	/**
	 * Returns a list artist items in artist/album order.
	 *
	 * @param context Context.
	 */
	static public List<MusicProvider.Item> getSongsByArtist(Context context, long artistId){
		// Uses the separator form, so the result interleaves album header items with the tracks.
		return getSongsByArtist(context, artistId, true);
	}

	/**
	 * With separateAlbum, a separator Item (a copy of the album's first track flagged as a
	 * separator) is inserted each time the album id changes. For example, album A with 2 tracks
	 * followed by album B with 1 track gives [sepA, a1, a2, sepB, b1], which is 5 entries.
	 */
	static public List<MusicProvider.Item> getSongsByArtist(Context context, long artistId, boolean separateAlbum){
		List<MusicProvider.Item> artistItems = new ArrayList<MusicProvider.Item>();
		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { "artist", "title", "album", "duration", "_id", "album_id", "artist_id", "year" };
		// Albums are ordered by year, then name, then album id, then track. The album id key keeps
		// the tracks of two albums that share a name and year contiguous, so each album produces
		// one separator.
		String orderStr = MediaStore.Audio.Media.YEAR + " ASC, " + MediaStore.Audio.Media.ALBUM + " ASC, " + MediaStore.Audio.Media.ALBUM_ID + " ASC, " + MediaStore.Audio.Media.TRACK + " ASC"; 
		
		Log.i(TAG, "Querying media...");
		Log.i(TAG, "URI: " + uri.toString());
		
		Cursor cur = context.getContentResolver().query(uri, projection, MediaStore.Audio.Media.ARTIST_ID + " = " + artistId, null, orderStr);
		Log.i(TAG, "Query finished. " + (cur == null ? "Returned NULL." : "Returned a cursor."));
		if(cur == null) {
			// Query failed...
			Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
		} else if (cur.moveToFirst() == false) {
			// No matching rows.
			Log.e(TAG, "Failed to move cursor to first row (no query results).");
			cur.close();
		} else {
			Log.i(TAG, "Listing...");
			int artistColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			int titleColumn = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
			int albumColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			int albumIdColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			int durationColumn = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
			int idColumn = cur.getColumnIndex(MediaStore.Audio.Media._ID);
			int artistIdColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
			int yearColumn = cur.getColumnIndex(MediaStore.Audio.Media.YEAR);
			
			// Starts at -1 so that the first row always differs and opens with a separator.
			long prevAlbumId = -1;
			do {
				long curAlbumId = cur.getLong(albumIdColumn);
				if(separateAlbum && prevAlbumId != curAlbumId){		// add a separator
					MusicProvider.Item separatorItem = new MusicProvider.Item(
							cur.getLong(idColumn), 
							cur.getString(artistColumn), 
							cur.getString(titleColumn), 
							cur.getString(albumColumn), 
							cur.getLong(albumIdColumn), 
							cur.getLong(durationColumn),
							cur.getLong(artistIdColumn));
					// A separator shares the track's id, so its getURI points at the same media
					// row as the track that follows it.
					separatorItem.setSeparator(true);
					separatorItem.setYear(cur.getInt(yearColumn));
					artistItems.add(separatorItem);
					prevAlbumId = curAlbumId;
					Log.i("prepareSongsByArtist", "separator added " + separatorItem.toString());
				}
				MusicProvider.Item item = new MusicProvider.Item(
						cur.getLong(idColumn), 
						cur.getString(artistColumn), 
						cur.getString(titleColumn), 
						cur.getString(albumColumn), 
						cur.getLong(albumIdColumn), 
						cur.getLong(durationColumn),
						cur.getLong(artistIdColumn));
				item.setYear(cur.getInt(yearColumn));
				artistItems.add(item);
			} while (cur.moveToNext());
			
			cur.close();
		}
		return artistItems;
	}
	/**
	 * Returns a list album items of an artist in track order.
	 *
	 * @param context Context.
	 */
	static public List<MusicProvider.Item> getSongsByArtistAlbum(Context context, long artistId, long albumId){
		List<MusicProvider.Item> albumItems = new ArrayList<MusicProvider.Item>();
		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { "artist", "title", "album", "duration", "_id", "album_id", "artist_id" };
		String orderStr = MediaStore.Audio.Media.TRACK + " ASC"; 
		
		Log.i(TAG, "Querying media...");
		Log.i(TAG, "URI: " + uri.toString());
		
		// Both ids are concatenated into the selection, and the row must match both of them.
		Cursor cur = context.getContentResolver().query(uri, projection, MediaStore.Audio.Media.ARTIST_ID + " = " + artistId + " AND " + MediaStore.Audio.Media.ALBUM_ID + " = " + albumId, null, orderStr);
		Log.i(TAG, "Query finished. " + (cur == null ? "Returned NULL." : "Returned a cursor."));
		if(cur == null) {
			// Query failed...
			Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
		} else if (cur.moveToFirst() == false) {
			// No matching rows.
			Log.e(TAG, "Failed to move cursor to first row (no query results).");
			cur.close();
		} else {
			Log.i(TAG, "Listing...");
			int artistColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			int titleColumn = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
			int albumColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			int albumIdColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			int durationColumn = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
			int idColumn = cur.getColumnIndex(MediaStore.Audio.Media._ID);
			int artistIdColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
			
			do {
				MusicProvider.Item item = new MusicProvider.Item(
						cur.getLong(idColumn), 
						cur.getString(artistColumn), 
						cur.getString(titleColumn), 
						cur.getString(albumColumn), 
						cur.getLong(albumIdColumn), 
						cur.getLong(durationColumn),
						cur.getLong(artistIdColumn));
				albumItems.add(item);
			} while (cur.moveToNext());
			
			cur.close();
		}
		return albumItems;
	}
	
	/**
	 * Populates the song list with songs.
	 *
	 * @param context with the ContentResolver to query the MediaStore.
	 */
	static public void prepareSongs(Context context){
		items = new ArrayList<MusicProvider.Item>();
		filePathItems = new Hashtable<String, MusicProvider.Item>();
		storages = new ArrayList<String>();

		Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { "artist", "title", "album", "duration", "_id", "album_id", "artist_id", "_data" };
		String orderStr = MediaStore.Audio.Media.TITLE + " ASC"; 
		
		Log.i(TAG, "Querying media...");
		Log.i(TAG, "URI: " + uri.toString());
		
		// IS_MUSIC filter
		Cursor cur = context.getContentResolver().query(uri, projection, MediaStore.Audio.Media.IS_MUSIC + " = 1", null, orderStr);
		Log.i(TAG, "Query finished. " + (cur == null ? "Returned NULL." : "Returned a cursor."));
		if(cur == null) {
			// Query failed...
			Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
		} else if (cur.moveToFirst() == false) {
			// Nothing to query. There is no music on the device.
			Log.e(TAG, "Failed to move cursor to first row (no query results).");
			cur.close();
		} else {
			Log.i(TAG, "Listing...");
			int artistColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST);
			int titleColumn = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
			int albumColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			int albumIdColumn = cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			int durationColumn = cur.getColumnIndex(MediaStore.Audio.Media.DURATION);
			int idColumn = cur.getColumnIndex(MediaStore.Audio.Media._ID);
			int artistIdColumn = cur.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
			int dataColumn = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
			
			do {
				MusicProvider.Item item = new MusicProvider.Item(
						cur.getLong(idColumn), 
						cur.getString(artistColumn), 
						cur.getString(titleColumn), 
						cur.getString(albumColumn), 
						cur.getLong(albumIdColumn), 
						cur.getLong(durationColumn),
						cur.getLong(artistIdColumn));
				// _data holds the file's path; rows without it are dropped from both items and the
				// map.
				String filePath = cur.getString(dataColumn);
				if(filePath != null){
					items.add(item);
					addItemToFilePath(filePath, item); 
				}
			} while (cur.moveToNext());
			
			cur.close();
			
			Log.i(TAG, "Done querying media. MusicRetriever is ready.");
		}
	}
	
	/**
	 * Registers the file under its own path, then registers its folder chain. A path with no "/"
	 * makes lastIndexOf return -1, so substring(0, -1) throws; the exception is caught and only
	 * the file entry is kept.
	 */
	static private void addItemToFilePath(String filePath, Item item){
		filePathItems.put(filePath, item); 
		try{
			String folderPath = filePath.substring(0,filePath.lastIndexOf("/"));
			addFolderToFilePath(folderPath);
		} catch (StringIndexOutOfBoundsException e) {
			// path without a folder part
		}
	}
	
	/**
	 * Adds a synthetic entry for the folder if it is missing, then recurses on the parent. It
	 * continues even when the folder already exists. "/storage/emulated/0/Music" yields
	 * "/storage/emulated/0", "/storage/emulated", "/storage" and finally "", where lastIndexOf
	 * returns -1 and the recursion stops.
	 */
	static private void addFolderToFilePath(String folderPath){
		if(!filePathItems.containsKey(folderPath)){
			Log.i(TAG, "folder: " + folderPath);
			StringTokenizer st = new StringTokenizer(folderPath, "/");
			// StringTokenizer skips the empty token before the leading "/", so "/storage/emulated"
			// counts 2.
			if(st.countTokens()==2){
				if(!storages.contains(folderPath)){
					Log.i(TAG, "Top folder: " + folderPath);
					storages.add(folderPath); // top-level folder
				}
			}
			String fileName = GPUtil.getFileName(folderPath);
			// Folder entries use -1 for every id and the empty string for artist and album. Their
			// title comes from GPUtil.getFileName.
			Item item = new Item(-1, "", fileName, "", -1, -1, -1);
			item.setFilePath(folderPath);
			filePathItems.put(folderPath, item); 
		}
		if(folderPath.lastIndexOf("/") != -1){
			addFolderToFilePath(folderPath.substring(0,folderPath.lastIndexOf("/")));	// add parents
		}
	}

	/**
	 * Runs one query over the Albums table sorted by album name. On a null cursor or no rows,
	 * albums stays an empty list, so getAlbums does not retry.
	 */
	protected static void prepareAlbums(Context context) {
		albums = new ArrayList<Album>();
		
		Uri uri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		String[] projection = { "_id", "album", "artist", "album_art", "numsongs"};
		String orderStr = MediaStore.Audio.Albums.ALBUM + " ASC"; 
		
		Cursor cur = context.getContentResolver().query(uri, projection, null, null, orderStr);
		if(cur == null) {
			// Query failed...
			Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
		} else if (cur.moveToFirst() == false) {
			// Nothing to query. There is no music on the device.
			Log.e(TAG, "Failed to move cursor to first row (no query results).");
			cur.close();
		} else {
			Log.i(TAG, "Listing...");
			int idColumn = cur.getColumnIndex(MediaStore.Audio.Albums._ID);
			int albumColumn = cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
			int artistColumn = cur.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
			int albumArtColumn = cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
			int numberOfSongsColumn = cur.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
			
			do {
				Album album = new MusicProvider.Album(
						cur.getLong(idColumn), 
						cur.getString(albumColumn), 
						cur.getString(artistColumn),
						cur.getString(albumArtColumn),
						cur.getInt(numberOfSongsColumn));
				albums.add(album);
			} while (cur.moveToNext());
			
			cur.close();
		}
		
	}

	/**
	 * Same pattern as prepareAlbums, over the Artists table sorted by artist name, with album and
	 * track counts.
	 */
	protected static void prepareArtists(Context context) {
		artists = new ArrayList<Artist>();
		
		Uri uri = android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		String[] projection = { "_id", "artist", "number_of_albums", "number_of_tracks" };
		String orderStr = MediaStore.Audio.Artists.ARTIST + " ASC"; 
		
		Cursor cur = context.getContentResolver().query(uri, projection, null, null, orderStr);
		if(cur == null) {
			// Query failed...
			Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
		} else if (cur.moveToFirst() == false) {
			// Nothing to query. There is no music on the device.
			Log.e(TAG, "Failed to move cursor to first row (no query results).");
			cur.close();
		} else {
			Log.i(TAG, "Listing...");
			int idColumn = cur.getColumnIndex(MediaStore.Audio.Artists._ID);
			int artistColumn = cur.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
			int numberOfAlbumsColumn = cur.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
			int numberOfTracksColumn = cur.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
			
			do {
				Artist artist = new MusicProvider.Artist(
						cur.getLong(idColumn), 
						cur.getString(artistColumn), 
						cur.getInt(numberOfAlbumsColumn),
						cur.getInt(numberOfTracksColumn));
				artists.add(artist);
			} while (cur.moveToNext());
			
			cur.close();
		}
		
	}
	/**
	 * Lowercase extensions without a dot, passed to FragmentFolder.currentListFiles when a folder
	 * is listed.
	 */
	private static void prepareMediaExt() {
		mediaExt = new ArrayList<String>();
		mediaExt.add("flac");
		
		mediaExt.add("mp3"); // MP3 formats
		mediaExt.add("mid");
		mediaExt.add("xmf");
		mediaExt.add("mxmf");
		mediaExt.add("rtttl");
		mediaExt.add("rtx");
		mediaExt.add("ota");
		mediaExt.add("imy");
		mediaExt.add("ogg");
		mediaExt.add("wav");
		mediaExt.add("3gp"); // 3GP formats
		mediaExt.add("mp4"); // MP4 formats
		mediaExt.add("m4a");
		mediaExt.add("aac");
		mediaExt.add("ts");
		mediaExt.add("mkv");
	}
	
    @SuppressWarnings("unchecked")
	private static void readObject(Context context) throws Exception {
        Log.i(TAG, "readObject called:" + context.getFilesDir());
        FileInputStream fis = context.openFileInput(serializableFile);
        Object object;
        try {
            ObjectInputStream objstream = new ObjectInputStream(fis);
            object = objstream.readObject();
            objstream.close();
        } finally {
            fis.close();
        }
		playingItems = (List<Item>)object;
        Log.i(TAG, "readObject: " + playingItems.size());
    }
	
    /**
     * Writing runs on a background thread, so storePlayList returns before the file is written.
     * The list is copied first, so changes made while it is written do not reach the file.
     */
    private static void storeObject(final Context context) {
		final List<Item> items = playingItems == null ? null : new ArrayList<Item>(playingItems);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				storeObjectSync(context, items);
				return null;
			}
        }.execute();
    }
    
	/**
	 * MODE_PRIVATE replaces the file's contents with the snapshot. Closing the ObjectOutputStream
	 * also closes fos on success; on failure fos is closed in the catch block. Any exception is
	 * printed and leaves the changed flag unchanged.
	 */
	private static void storeObjectSync(Context context, List<Item> items) {
		Log.i(TAG, "storeObject called:" + context.getFilesDir());
        FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(serializableFile, Context.MODE_PRIVATE);
			ObjectOutputStream objstream = new ObjectOutputStream(fos);
            objstream.writeObject(items);
			objstream.close();
			// Cleared only after a successful write, so a failed save still reports unsaved
			// changes.
			playingItemsHasChanged = false;
	        Log.i(TAG, "storeObject: " + items.size());
		} catch (Exception e) {
			e.printStackTrace();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * One type serves three roles: a MediaStore track, an album separator (a track copy with
	 * isSeparator set), and a folder entry (id -1, with filePath set). Track items from
	 * prepareSongs keep filePath null, because their path lives only as a key in the map. The
	 * fixed serialVersionUID lets saved playing lists be read back while the fields stay
	 * compatible.
	 */
	static public class Item implements Serializable{
		private static final long serialVersionUID = 1941815596342159250L;
		long id;
		String artist;
		String title;
		long albumId;
		String album;
		long duration;
		long artistId;
		int year;
		/**
		 * No code in this class sets these two fields; they stay false and 0 unless a caller uses
		 * the setters.
		 */
		boolean isZip;
		int zipEntryIndex;
		boolean isSeparator;
		String filePath;
		public boolean isSeparator() {
			return isSeparator;
		}

		public void setSeparator(boolean isSeparator) {
			this.isSeparator = isSeparator;
		}

		public Item(long id, String artist, String title, String album, long albumId, long duration, long artistId){
			this.isZip = false;
			this.id = id;
			this.artist = artist;
			this.title = title;
			this.album = album;
			this.albumId = albumId;
			this.duration = duration;
			this.artistId = artistId;
			
			isSeparator=false;
			filePath=null;
		}
		
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public String getArtist() {
			return artist;
		}
		public void setArtist(String artist) {
			this.artist = artist;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getFilePath() {
			return filePath;
		}
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
		public String getAlbum() {
			return album;
		}
		public long getAlbumId() {
			return albumId;
		}
		public long getDuration(){
			return duration;
		}
		public long getArtistId(){
			return artistId;
		}
		public int getYear() {
			return year;
		}

		public void setYear(int year) {
			this.year = year;
		}

		/**
		 * Appends id as the last path segment of the external audio media URI. For a folder entry,
		 * that segment is -1.
		 */
		public Uri getURI(){
			return ContentUris.withAppendedId(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		}

		public boolean isZip() {
			return isZip;
		}

		public void setZip(boolean isZip) {
			this.isZip = isZip;
		}

		public int getZipEntryIndex() {
			return zipEntryIndex;
		}

		public void setZipEntryIndex(int zipEntryIndex) {
			this.zipEntryIndex = zipEntryIndex;
		}

		/**
		 * The prefix names the order of the colon-separated fields that follow it.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("artist:album:title:filePath:isZip:zipEntryIndex=").append(artist).append(":").append(album).append(":").append(title).append(":").append(filePath).append(":").append(isZip).append(":").append(zipEntryIndex);
			return sb.toString();
		}

	}
	
	/**
	 * One row of the Albums table. albumArt is whatever string the ALBUM_ART column returned,
	 * which may be null.
	 */
	static public class Album{
		long id;
		String album;
		String artist;
		String albumArt;
		int numberOfSongs;
		
		public Album(long id, String album, String artist, String albumArt, int numberOfSongs){
			this.id = id;
			this.album = album;
			this.artist = artist;
			this.albumArt = albumArt;
			this.numberOfSongs = numberOfSongs;
		}

		public long getId() {
			return id;
		}

		public String getAlbum() {
			return album;
		}

		public String getArtist() {
			return artist;
		}

		public String getAlbumArt() {
			return albumArt;
		}

		public int getNumberOfSongs() {
			return numberOfSongs;
		}
		
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append(id).append(":").append(album).append(":").append(artist).append(":").append(albumArt).append(":").append(numberOfSongs);
			return sb.toString();
		}
	}

	/**
	 * One row of the Artists table, with the album and track counts read from the same row.
	 */
	static public class Artist{
		long id;
		String artist;
		int numberOfAlbums;
		int numberOfTracks;
		
		public Artist(long id, String artist, int numberOfAlbums, int numberOfTracks){
			this.id = id;
			this.artist = artist;
			this.numberOfAlbums = numberOfAlbums;
			this.numberOfTracks = numberOfTracks;
		}
		
		public long getId() {
			return id;
		}
		public String getArtist() {
			return artist;
		}
		public int getNumberOfAlbums() {
			return numberOfAlbums;
		}
		public int getNumberOfTracks() {
			return numberOfTracks;
		}
		public String toString(){
			StringBuilder sb = new StringBuilder();
			sb.append(id).append(":").append(artist).append(":").append(numberOfAlbums).append(":").append(numberOfTracks);
			return sb.toString();
		}
		
	}
}
