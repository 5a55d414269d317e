/*
 * Keeps offline copies of magazine lists and advertisement lists using Java serialization, one
 * file per kind under the pdfReader directory of external storage. Each save writes the whole list
 * over its file, and each read deserializes it back through StoredObjectInputStream, which refuses
 * classes outside a fixed set. Every public method is synchronized on the one shared instance, so
 * within this process a save and a read never interleave. A caught read failure, including a
 * missing file, yields an empty list rather than null.
 */
package com.selretra.artist.util;

import android.os.Environment;
import android.util.Log;

import com.selretra.artist.activity.CustomPDFViewerActivity;
import com.selretra.artist.model.Advertisement;
import com.selretra.artist.model.PdfInfo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @description: storing data in offline mode. 
 *               serializing the pdfInfo data
 */
public class OnecomsOfflineDataManager{
	
	/**
	 * The path ends without a separator, so each file name is appended straight onto the last
	 * segment, giving files in pdfReader whose names start with that segment.
	 */
	private static final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pdfReader/"+ "45f0df33f4d0d51cd23cae6a07faa5b4";
	
	/**
	 * Created when the class loads, after FILE_PATH, so getSingleInstance needs no locking.
	 */
	private static OnecomsOfflineDataManager singleInstance = new OnecomsOfflineDataManager();
	/**
	 * Each of these two fields holds the stream of the latest tab or phone read; the reading
	 * method closes it after readObject returns.
	 */
	private ObjectInputStream tabObjectIn = null;
	private ObjectInputStream phoneObjectIn = null;
	
	private OnecomsOfflineDataManager(){
		
	}
	
	public static OnecomsOfflineDataManager getSingleInstance(){
		return singleInstance;
	}
	
	/**
	 * Replaces the tab file with the whole list, each entry an array of PdfInfo. A null list is
	 * ignored and leaves the old file untouched; IO errors are logged and swallowed, so the caller
	 * cannot tell that the save failed.
	 */
	public synchronized void saveDataAsOfflineForTab(ArrayList<PdfInfo[]> pdfInfo){
		
		if(pdfInfo!=null){
			try{
				CustomPDFViewerActivity.LOG.debug("Enter in saveDataAsOfflineForTab()");
				// Opening the stream truncates any existing file, so the previous snapshot is gone
				// even if writing then fails.
				FileOutputStream fileOut = new FileOutputStream(FILE_PATH+"magazinesForTab.ser");
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(pdfInfo);
				// Closing the object stream flushes its buffer and closes fileOut as well, so the
				// second close changes nothing.
				out.close();
				fileOut.close();
				CustomPDFViewerActivity.LOG.debug("Exit from saveDataAsOfflineForTab()");
			}catch(IOException i){
				Log.e("OneComsOfflineManager", "saving data in offline mode for tab");
				CustomPDFViewerActivity.LOG.error("OneComsOfflineManager.....saving data in offline mode for tab");
			   i.printStackTrace();
			}
	    }
	}
	
	/**
	 * A missing file raises FileNotFoundException, and a class refused by StoredObjectInputStream
	 * raises InvalidClassException; both are IOExceptions, so both end in the empty list below.
	 */
	public synchronized ArrayList<PdfInfo[]> getOfflineDataForTab(){
		ArrayList<PdfInfo[]> magazinesList = null;
		try{
			CustomPDFViewerActivity.LOG.debug("Enter in getOfflineDataForTab()");
			FileInputStream fileIn = new FileInputStream(FILE_PATH+"magazinesForTab.ser");
			tabObjectIn = new StoredObjectInputStream(fileIn);
			magazinesList = (ArrayList<PdfInfo[]>) tabObjectIn.readObject();
			tabObjectIn.close();
			// The save methods never write null, but a null read is still turned into an empty
			// list so callers never get null.
			if(magazinesList == null){
				magazinesList = new ArrayList<PdfInfo[]>(0);
				CustomPDFViewerActivity.LOG.debug("Exit from getOfflineDataForTab()");
			}
		}catch(IOException i){
			magazinesList = new ArrayList<PdfInfo[]>(0);//if no serialize data is available then returning 0 size list.
			Log.e("OneComsOfflineManager", "getting data in offline mode for tab");
			CustomPDFViewerActivity.LOG.error("OneComsOfflineManager.....getting data in offline mode for tab");
			i.printStackTrace();
		}catch(ClassNotFoundException c){
			magazinesList = new ArrayList<PdfInfo[]>(0);
			Log.e("OneComsOfflineManager", "getting data in offline mode for tab");
			CustomPDFViewerActivity.LOG.error("OneComsOfflineManager....getting data in offline mode for tab");
			c.printStackTrace();
		}
		return magazinesList;
	}
	
	
	/**
	 * Same scheme as the tab save, but the list holds single PdfInfo entries and goes to its own
	 * phone file.
	 */
	public synchronized void saveDataAsOfflineForPhone(ArrayList<PdfInfo> pdfInfo){
		if(pdfInfo!=null){
			try{
				CustomPDFViewerActivity.LOG.debug("Enter in saveDataAsOfflineForPhone()");
				FileOutputStream fileOut = new FileOutputStream(FILE_PATH+"magazinesForPhone.ser");
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(pdfInfo);
				out.close();
				fileOut.close();
				CustomPDFViewerActivity.LOG.debug("Exit from saveDataAsOfflineForPhone()");
			}catch(IOException i){
				Log.e("OneComsOfflineManager", "saving data in offline mode for phone");
				CustomPDFViewerActivity.LOG.error("OneComsOfflineManager....saving data in offline mode for phone");
			   i.printStackTrace();
			}
	    }
		
	}
	
	/**
	 * Mirror of the tab read for the phone file, with the same empty-list fallback on each caught
	 * failure.
	 */
	public synchronized ArrayList<PdfInfo> getOfflineDataForPhone(){
		ArrayList<PdfInfo> magazinesList = null;
		try{
			CustomPDFViewerActivity.LOG.debug("Enter in getOfflineDataForPhone()");
			FileInputStream fileIn = new FileInputStream(FILE_PATH+"magazinesForPhone.ser");
	        phoneObjectIn = new StoredObjectInputStream(fileIn);
			magazinesList = (ArrayList<PdfInfo>) phoneObjectIn.readObject();
			phoneObjectIn.close();
			if(magazinesList == null){
				magazinesList = new ArrayList<PdfInfo>(0);//if no serialize data is available then returning 0 size list.
				CustomPDFViewerActivity.LOG.debug("Exit from getOfflineDataForPhone()");
			}
		}catch(IOException i){
			Log.e("OneComsOfflineManager", "getting data in offline mode for phone");
			CustomPDFViewerActivity.LOG.error("OneComsOfflineManager.....getting data in offline mode for phone");
			magazinesList = new ArrayList<PdfInfo>(0);
			i.printStackTrace();
		}catch(ClassNotFoundException c){
			Log.e("OneComsOfflineManager", "getting data in offline mode for phone");
			CustomPDFViewerActivity.LOG.error("OneComsOfflineManager.....getting data in offline mode for phone");
			magazinesList = new ArrayList<PdfInfo>(0);
			c.printStackTrace();
		}
		return magazinesList;
	}
	
	
	/**
	 * Reads the advertisement list for phones; it logs only stack traces, and any caught failure
	 * still yields an empty list.
	 */
	public synchronized ArrayList<Advertisement> getOfflineImagesForPhone(){
		ArrayList<Advertisement> advertisement = null;
		try{
			FileInputStream fileIn = new FileInputStream(FILE_PATH+"imagesForPhone.ser");
	        // A local stream here, not kept in a field, unlike the magazine reads.
	        ObjectInputStream objectIn = new StoredObjectInputStream(fileIn);
	        advertisement = (ArrayList<Advertisement>) objectIn.readObject();
	        objectIn.close();
			if(advertisement == null){
				advertisement = new ArrayList<Advertisement>(0);//if no serialize data is available then returning 0 size list.
			}
		}catch(IOException i){
			advertisement = new ArrayList<Advertisement>(0);
			i.printStackTrace();
		}catch(ClassNotFoundException c){
			advertisement = new ArrayList<Advertisement>(0);
			c.printStackTrace();
		}
		return advertisement;
	}
	
	/**
	 * Overwrites the advertisement file with the whole list; null input is ignored and errors are
	 * swallowed.
	 */
	public synchronized void saveImagesAsOfflineForPhone(ArrayList<Advertisement> advertisement){
		if(advertisement!=null){
			try{
				FileOutputStream fileOut = new FileOutputStream(FILE_PATH+"imagesForPhone.ser");
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				out.writeObject(advertisement);
				out.close();
				fileOut.close();
			}catch(IOException i){
			   i.printStackTrace();
			}
	    }
	}
	
	/** Reads back only the classes this store writes; any other class in a file is refused. */
	private static class StoredObjectInputStream extends ObjectInputStream{
		
		/**
		 * Names are compared exactly, and PdfInfo[] yields its array descriptor name, so an array
		 * of Advertisement or another list type such as LinkedList is refused.
		 */
		private static final List<String> STORED = Arrays.asList(ArrayList.class.getName(), PdfInfo[].class.getName(), PdfInfo.class.getName(), Advertisement.class.getName());
		
		StoredObjectInputStream(InputStream in) throws IOException{
			super(in);
		}
		
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
			// resolveClass runs for each class descriptor in the stream, nested field types
			// included, so a new serializable field type in PdfInfo or Advertisement must be added
			// to STORED or reads fall back to empty lists.
			if(!STORED.contains(desc.getName())){
				throw new InvalidClassException(desc.getName(), "not stored offline");
			}
			return super.resolveClass(desc);
		}
	}
}
