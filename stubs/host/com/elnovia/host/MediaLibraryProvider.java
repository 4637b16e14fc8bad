/*
 * Stand-in for the device's media library (the MediaStore provider, authority "media"), built
 * with the tests and the start only. On creation it scans the external storage folder for audio
 * files into an in-memory SQLite database and answers the queries MusicProvider makes on
 * audio/media, audio/albums and audio/artists; openFile serves a song's file (audio/media/ID) and
 * an album's cover image (audio/albumart/ALBUM_ID).
 * A folder ROOT/Artist/Album/NN Title.ext gives artist, album, track and title; any other file
 * takes its folder's name as album and its own name as title.
 */
package com.elnovia.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaLibraryProvider extends ContentProvider {
	static final String TAG = "MediaLibraryProvider";
	static final List<String> EXTENSIONS = Arrays.asList("wav", "mp3", "ogg", "flac", "m4a");
	static final Pattern TRACK_TITLE = Pattern.compile("(\\d+)\\s+(.+)");

	SQLiteDatabase mDb;
	File mRoot;
	Map<String, Long> mArtistIds = new HashMap<String, Long>();
	Map<String, Long> mAlbumIds = new HashMap<String, Long>();
	Map<Long, File> mAlbumFolders = new HashMap<Long, File>();

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, artist_id INTEGER, "
				+ "album TEXT, album_id INTEGER, duration INTEGER, track INTEGER, year INTEGER, is_music INTEGER)");
		mDb.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT, numsongs INTEGER)");
		mDb.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, number_of_albums INTEGER, number_of_tracks INTEGER)");

		mRoot = Environment.getExternalStorageDirectory();
		Log.i(TAG, "scanning " + mRoot.getPath());
		scan(mRoot);
		// album_art is always NULL here, unlike MediaStore, which gives a cover's path when it has
		// one; covers reach the app only through openFile.
		mDb.execSQL("INSERT INTO albums SELECT album_id, album, artist, NULL, count(*) FROM media GROUP BY album_id");
		mDb.execSQL("INSERT INTO artists SELECT artist_id, artist, count(DISTINCT album_id), count(*) FROM media GROUP BY artist_id");
		Log.i(TAG, "scanned: " + mArtistIds.size() + " artists, " + mAlbumIds.size() + " albums");
		return true;
	}

	private void scan(File folder) {
		File[] files = folder.listFiles();
		if (files == null) return;
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				scan(file);
				continue;
			}
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			if (dot < 0 || !EXTENSIONS.contains(name.substring(dot + 1).toLowerCase())) continue;
			String title = name.substring(0, dot);
			String album = folder.getName();
			String artist = "<unknown>";
			int track = 0;
			File artistFolder = folder.getParentFile();
			if (mRoot.equals(artistFolder == null ? null : artistFolder.getParentFile())) {
				// ROOT/Artist/Album/NN Title.ext
				artist = artistFolder.getName();
				Matcher m = TRACK_TITLE.matcher(title);
				if (m.matches()) {
					track = Integer.parseInt(m.group(1));
					title = m.group(2);
				}
			}
			Long artistId = mArtistIds.get(artist);
			if (artistId == null) {
				artistId = (long) mArtistIds.size() + 1;
				mArtistIds.put(artist, artistId);
			}
			Long albumId = mAlbumIds.get(artist + "\n" + album);
			if (albumId == null) {
				albumId = (long) mAlbumIds.size() + 1;
				mAlbumIds.put(artist + "\n" + album, albumId);
				mAlbumFolders.put(albumId, folder);
			}
			ContentValues values = new ContentValues();
			values.put("_data", file.getPath());
			values.put("title", title);
			values.put("artist", artist);
			values.put("artist_id", artistId);
			values.put("album", album);
			values.put("album_id", albumId);
			// Length comes only from WAV headers, so every other format gets 0, where the
			// platform's scanner reads each file's length.
			values.put("duration", name.toLowerCase().endsWith(".wav") ? wavDuration(file) : 0);
			values.put("track", track);
			// Year is fixed at 0, and title, artist, album and track come from the path, where
			// MediaStore takes them from the file's tags.
			values.put("year", 0);
			values.put("is_music", 1);
			long id = mDb.insert("media", null, values);
			Log.i(TAG, "song " + id + ": " + values);
		}
	}

	/** Length in ms from the RIFF header: the fmt chunk's byte rate and the data chunk's size. */
	private static long wavDuration(File file) {
		byte[] head = new byte[4096];
		int n;
		try (FileInputStream in = new FileInputStream(file)) {
			n = in.read(head);
		} catch (IOException e) {
			return 0;
		}
		if (n < 12 || !new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) return 0;
		ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		long byteRate = 0;
		for (long pos = 12; pos + 8 <= n; ) {
			String id = new String(head, (int) pos, 4, StandardCharsets.US_ASCII);
			long size = b.getInt((int) pos + 4) & 0xffffffffL;
			if (id.equals("fmt ") && pos + 20 <= n) byteRate = b.getInt((int) pos + 16) & 0xffffffffL;
			else if (id.equals("data")) return byteRate > 0 ? size * 1000 / byteRate : 0;
			pos += 8 + size + (size & 1);
		}
		return 0;
	}

	/**
	 * Only the table segment is used, so a row ID as in audio/media/ID is ignored and the whole
	 * table is searched, unlike MediaStore, which limits the result to that row.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// external/audio/media, external/audio/albums, external/audio/artists
		String table = uri.getPathSegments().get(2);
		Log.i(TAG, "query " + table + " where " + selection + " order by " + sortOrder);
		return mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		long id = Long.parseLong(segments.get(3));
		Log.i(TAG, "openFile " + uri);
		if (segments.get(2).equals("albumart")) {
			File folder = mAlbumFolders.get(id);
			for (String name : new String[] { "cover.jpg", "cover.png", "folder.jpg" }) {
				if (folder != null && new File(folder, name).isFile()) {
					return ParcelFileDescriptor.open(new File(folder, name), ParcelFileDescriptor.MODE_READ_ONLY);
				}
			}
			throw new FileNotFoundException("no album art: " + uri);
		}
		Cursor cur = mDb.query("media", new String[] { "_data" }, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (!cur.moveToFirst()) throw new FileNotFoundException("no song: " + uri);
			return ParcelFileDescriptor.open(new File(cur.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			cur.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, where MediaStore gives each content URI its MIME type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// All writes are refused in this stub, while MediaStore accepts inserts, updates and
		// deletes.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
