/*
 * Browses storage folders, and zip archives opened like folders, listing only folders found in the
 * media store's path table and files with a supported media extension. Each resume rebuilds the
 * state: initValues loads the extensions and path table and shows the storage roots, then the
 * folder saved under "FOPATH" and the row saved under "FOPOS" by onPause are reopened.
 * drawChildren picks the listing for mCurrentFile: storage roots when it equals mTopFile, filtered
 * folder contents, or a zip's media entries. mItems, handed to the adapter at creation, is cleared
 * and refilled in place and each redraw ends with invalidateViews. Tapping a folder or zip
 * navigates into it; tapping a known file queues the listed songs and starts playback.
 */
package com.elnovia.gp2.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovia.gp2.MainFragmentActivity;
import com.elnovia.gp2.MusicPlayService;
import com.elnovia.gp2.MusicProvider;
import com.elnovia.util.GPUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipException;

import mrgapless.gapless.player.R;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FragmentFolder extends Fragment implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener{
	
	static final String TAG = "FragmentFolder";
	
	ListView mListView;
	ArrayAdapter<MusicProvider.Item> mFolderList;
	List<MusicProvider.Item> mItems;
	List<String> mFolderPaths;
	/**
	 * Media store items keyed by file path; filtering, row building and playback all look paths up
	 * here, so a file missing from it cannot be played.
	 */
	Hashtable<String, MusicProvider.Item> mFilePathItems; 
	
	public static List<String> mediaExt;
	List<String> mMediaExt;
	List<String> storages; 
	
	/**
	 * Folder or zip whose contents are shown; clicks change it and onPause saves its path.
	 */
	File mCurrentFile;
	/**
	 * Parent of the first storage location; when mCurrentFile equals it the storage roots are
	 * listed instead of a folder.
	 */
	File mTopFile;
	
	TextView mCurrentPath;
	int mCurPos;

	public FragmentFolder() {
	}

	public static Fragment newInstance(Context context) {
		FragmentFolder f = new FragmentFolder();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.list_folder, null);
		
		mCurrentPath = (TextView) root.findViewById(R.id.lfo_tv_path);
		mListView = (ListView) root.findViewById(R.id.lfo_lv_song); 
		
		return root;
	}
	
	@Override 
	public void onResume() { 
		super.onResume();
		
		Log.i(TAG, "onResume");

		// Runs on every resume, so the list is rebuilt at the storage roots before any saved path
		// is applied.
		initValues();

		mListView.setFastScrollEnabled(true);
		
		mListView.setAdapter(mFolderList);
		
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setOnItemLongClickListener(this);

		String savedPath = GPUtil.getPrefString(getActivity(), "FOPATH", null);
		Log.i(TAG, "savedPath: " + savedPath);

		// With no saved path the storage roots set up by initValues stay on screen.
		if (savedPath != null) {
			mCurrentFile = new File(savedPath);
			
			// A saved path that points to a file, a zip included, opens that file's parent folder.
			if (mCurrentFile.isFile()) {
				// just open this song's folder
				mCurrentFile = mCurrentFile.getParentFile();
			}
			
			drawChildren();
			
			// Applied after drawChildren, which resets the selection to row 0.
			mCurPos = GPUtil.getPrefInt(getActivity(), "FOPOS", 0);
			mListView.setSelection(mCurPos);
			
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (mCurrentFile != null) {
			String currentPath = mCurrentFile.getAbsolutePath();
			Log.i(TAG, "onPause 현재 위치 기억: " + currentPath);
			GPUtil.savePrefString(getActivity(), "FOPATH", currentPath);
			
			// Saved together with the path in this branch, so the position belongs to that folder.
			mCurPos = mListView.getFirstVisiblePosition();
			GPUtil.savePrefInt(getActivity(), "FOPOS", mCurPos);
		
		}
	}
	
	private void initValues() {
		mMediaExt = MusicProvider.getMediaExt();
		mFilePathItems = MusicProvider.getFilePathItems(getActivity());
		
		storages = GPUtil.getAllStorageLocations();
		
		Log.i("folder", "size:"  + storages.size() );
		// With no storage location, mTopFile is not set and the path label is not updated.
		if (storages.size() > 0) {
			// For example, a first location of /storage/sdcard0 makes /storage the top.
			mTopFile = new File(storages.get(0)).getParentFile();
			mCurrentFile = mTopFile; 
			mCurrentPath.setText(mCurrentFile.getPath());
			mCurrentPath.setSelected(true);
		}
		
		
		mItems = new ArrayList<MusicProvider.Item>();
		
		setInitialFolders();
		mFolderList = new FragmentFolderAdapter(getActivity(), R.layout.list_folder_item, mItems);
	}

	
	private void setInitialFolders() {
		for (int i=0; i<storages.size(); i++) {
			String filePath = storages.get(i);
			String fileName = GPUtil.getFileName(filePath);
			// Storage roots are separator rows, so onItemClick never puts them in the play queue.
			MusicProvider.Item item = new MusicProvider.Item(-1, "", fileName, "", -1, -1, -1);
			item.setFilePath(filePath);
			item.setSeparator(true);
			mItems.add(item);
		}

	}
	
	private void addParentFolderItem() {
		MusicProvider.Item parentItem = new MusicProvider.Item(-1, "", "..", "", -1, -1, -1);
		// Keeps the literal "/.." suffix; onItemClick canonicalizes it, so /storage/music/..
		// becomes /storage.
		parentItem.setFilePath(mCurrentFile.getAbsolutePath() + "/..");
		
		parentItem.setSeparator(true);
		mItems.add(parentItem);
		
	}
	
	private File[] currentListFiles() {
		
		return currentListFiles(mCurrentFile, mFilePathItems, mMediaExt);
	}
	
	
	public static File[] currentListFiles(File currentFolder, 
			final Hashtable<String, MusicProvider.Item> filePathItems, final List<String> mediaExt) {
		File[] list  = currentFolder.listFiles(new FileFilter() { 
			
			@SuppressLint("DefaultLocale")
			@Override
			public boolean accept(File file) { 
				// A folder passes only when the table holds exactly its path.
				if (file.isDirectory()) { 
					// show it only when that folder exists at MediaStore.Audio.Media 
					return filePathItems.containsKey(file.getPath());
				} else { 
					// show it only when it is supported by our player, or is a zip to browse
					String fileExt = GPUtil.getFileExtension(file.getName());
					// The extension is lowercased before the lookup; zip files pass in any case so
					// archives can be browsed.
					return mediaExt.contains(fileExt.toLowerCase()) || fileExt.equalsIgnoreCase("zip");
				} 
				
			} 
		}); 
		
		// folders first, then by name
		if (list != null) { 
			// Folders sort ahead of files, and names compare case-sensitively within each group,
			// so "Zed" comes before "abc".
			Arrays.sort(list,new Comparator<File>() { 
				
				@Override
				public int compare(File f1, File f2) { 
					if (f1.isDirectory() && f2.isFile()) { 
						return -1; 
					} else if (f1.isFile() && f2.isDirectory()) { 
						return 1;
					} else { 
						return (f1.getName().compareTo(f2.getName())); 
					} 
				} 
			}); 
		} 
		// listFiles returns null when the folder cannot be listed, so callers check for null.
		return list; 
	}
	
		
	private void setCurrentFiles() {
		File[] list = currentListFiles();
		mItems.clear();
		// The ".." row is always row 0 of a folder or zip listing.
		addParentFolderItem();
		
		if (list != null) {
			for (int i=0; i<list.length; i++ ) {
				File file = list[i];
				String filePath = file.getPath();
				MusicProvider.Item item = mFilePathItems.get(filePath);
				
				
				String fileName = GPUtil.getFileName(filePath); 
				
				if (file.isDirectory()) {
					if (item == null) {
						item = new MusicProvider.Item(-1, "", fileName, "", -1, -1, -1);
						item.setFilePath(filePath);
					}
					// in case that this folder is also registered in MediaStore.Audio.Media
					item.setSeparator(true);
				} else {
					// A zip, which MediaStore never holds, is listed as a folder row. Other files
					// not yet known to MediaStore get a rescan request and are skipped.
					if (item == null) {
						// Can it be null ?
						item = new MusicProvider.Item(-1, "", fileName, "", -1, -1, -1);
						item.setFilePath(filePath);
						
						// treat zip file as folder
						if (GPUtil.getFileExtension(fileName).equalsIgnoreCase("zip")) {
							item.setSeparator(true);
							item.setZip(true); // mark this item is an zip file, in order to treat this list item as a folder 
							item.setZipEntryIndex(-1); // it means this zip is the root of zip entry, 
													// so when it is clicked, just move to current folder not to play this item
						} else {
							Log.i(TAG, "no file in MediaStore: " + filePath);
							GPUtil.rescanMedia(getActivity(), filePath);
							Log.i(TAG, "media scan requested!");
							// The skipped file stays out of this listing until the path table,
							// fetched again on the next resume, contains it.
							continue;
						}
						
					}
					item.setFilePath(filePath);
				}
				
				mItems.add(item);
			}
		}
		
	}
	
	private void drawChildFiles() {
		// Going up from a first-level folder reaches mTopFile, which lists the storage roots
		// rather than the top folder's contents.
		if (mCurrentFile.equals(mTopFile)) {
			mItems.clear();
			setInitialFolders();
		} else {
			setCurrentFiles();
		}
	}
	
	
	/**
	 * Charset used to decode entry names of zip files opened here.
	 */
	public String zipEncoding = "EUC-KR";
	

	@SuppressLint("DefaultLocale")
	private List<String> currentListZipEntries() {
		
		List<String> list = new ArrayList<String>(); 
		
		ZipFile zipFile = null;
		
		try {
			zipFile = new ZipFile(mCurrentFile, zipEncoding);
			java.util.Enumeration<ZipEntry> en = zipFile.getEntries(); // use "org.apache.tools.zip" for this to work
			ZipEntry ze = null;
			while (en.hasMoreElements()) {
				ze = en.nextElement();
				String zipEntryName = ze.getName();
				// Names ending in "/" are directory entries; files inside nested folders are kept
				// and flattened to their file name when drawn.
				if (!zipEntryName.endsWith("/")) {
					String fileExt = GPUtil.getFileExtension(zipEntryName);
					if (mMediaExt.contains(fileExt.toLowerCase())) {
						list.add(zipEntryName);
					}
				}
			}
			
		} catch (ZipException e) {
			// On an open or read error the method still returns the names collected so far,
			// usually none.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Sorted by full entry name, so each row's entry index refers to this sorted order, not
		// the order inside the archive.
		Collections.sort(list);
		
		return list;
	}
		

	private void drawZipEntries() {
			
		List<String> list = currentListZipEntries();
		mItems.clear();
		
		addParentFolderItem();
		
		
		for (int i = 0; i < list.size(); i++ ) {
			String zipEntryName = list.get(i);
			zipEntryName = GPUtil.getFileName(zipEntryName);
			MusicProvider.Item item = new MusicProvider.Item(-1, "", zipEntryName, "", -1, -1, -1);
			// Every entry row carries the zip's own path; setZipEntryIndex identifies the entry by
			// its place in the sorted list.
			item.setFilePath(mCurrentFile.getPath());
			Log.i("Zip entries", item.getFilePath() + ":" + item.getTitle());
			
			item.setZip(true);
			item.setZipEntryIndex(i);
			
			mItems.add(item);
		}
		
		
	}
	
	private void drawChildren() {
		mCurrentPath.setText(mCurrentFile.getPath());
		
		// Anything that is not a directory is opened as a zip archive.
		if (mCurrentFile.isDirectory()) {
			drawChildFiles();
		} else {
			drawZipEntries();
		}
		
		mListView.invalidateViews();
		mListView.setSelection(0);
	}

	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The path is read from the row's file path text view, not from mItems.
		TextView tv = (TextView)view.findViewById(R.id.lfoi_tv_filepath);
		String filepath = tv.getText().toString();
		
		// resolve ".." to a canonical path
		try {
			if (filepath.endsWith("/..")) {
				// Canonical form turns the ".." row into the real parent path, which the mTopFile
				// comparison and the saved path depend on.
				mCurrentFile = new File(filepath).getCanonicalFile();
			} else {
				mCurrentFile = new File(filepath);
			}
		} catch (IOException e) {
			e.printStackTrace();
			GPUtil.showAlertDialog(getActivity(),
					getActivity().getString(R.string.msg_mediastore_restart));
			// mCurrentFile keeps its previous value because the assignment never completed.
			return;
		}
		
		String fileExt = GPUtil.getFileExtension(mCurrentFile.getName());
		
		if (mCurrentFile.isDirectory() || fileExt.equalsIgnoreCase("zip")) {
			drawChildren();
		} else {
			Log.i(TAG, "play mp3: " + mCurrentFile.getPath());
			
			MusicProvider.Item item = mFilePathItems.get(filepath);
			if (item != null) {
				int countSep = 0;
				List<MusicProvider.Item> items = new ArrayList<MusicProvider.Item>();
				// The queue takes every non-separator row in list order, so it covers the whole
				// folder, not just the rows below the tap.
				for (MusicProvider.Item curItem : mItems) {
					if (!curItem.isSeparator()) {
						items.add(curItem);
					} else if (mItems.indexOf(curItem) < position) {
						countSep++;
					}
				}
				
				MusicProvider.setPlayingItems(items);
				// The queue holds only the non-separator rows, so the separator rows above the
				// tapped one are taken off. For example, with ".." plus two folders ahead of it,
				// position 5 becomes index 2; a zip row listed below it is not counted.
				MusicPlayService.currentlySelected = position
						- countSep;
				
				((MainFragmentActivity) getActivity()).selectSong();
			} else {
				GPUtil.showAlertDialog(getActivity(),
						getActivity().getString(R.string.msg_mediastore_restart));
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		if (mItems != null) {
			MusicProvider.Item item = mItems.get(position);
			// The adapter's view type for the row chooses between the file menu and the folder
			// menu.
			int itemViewType = mFolderList.getItemViewType(position);
			View anchorView = view.findViewById(R.id.lfoi_linearLayout1);
			
			if (itemViewType == FragmentFolderAdapter.TYPE_ITEM) {
				PopupMenuHandler.showFolderlistFilePopupMenuV11(getActivity(), anchorView, item);
			} else {
				PopupMenuHandler.showFolderlistFolderPopupMenuV11(getActivity(), anchorView, item);
			}
			
		}
		// Consumes the long press so no click follows it.
		return true;
	}
	
}
