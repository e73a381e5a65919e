/*
 * Opens one zip archive when constructed and answers lookups by entry name: whether an entry
 * exists, its uncompressed size, and copying its bytes to a file. If opening fails, the error is
 * only printed, the archive stays null and every lookup reports absence.
 */
package info.lantador.bookviewer.pro;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnmappableCharacterException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class LocalDownloadFile {
	private String mZipFileName;
	private ZipFile mZipFile;
	/**
	 * Created by the first getInstance call; later calls return it whatever filename they pass.
	 */
	private static LocalDownloadFile sInstance = null;

	public LocalDownloadFile(String filename) {
		mZipFileName = filename;
		mZipFile = null;
		try {
			mZipFile = new ZipFile(mZipFileName);
		} catch (UnmappableCharacterException e) {
			e.printStackTrace();
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static LocalDownloadFile getInstance(String filename) {
		if (sInstance == null) {
			sInstance = new LocalDownloadFile(filename);
		}
		return sInstance;
	}

	public boolean isExists(String entryname) {
		ZipEntry entry = null;
		if (mZipFile == null) {
			return false;
		}
		entry = mZipFile.getEntry(entryname);
		if (entry == null) {
			return false;
		} else {
			return true;
		}
	}

	public long getSize(String entryname) {
		ZipEntry entry = null;
		if (mZipFile == null) {
			// -1 means no archive or no such entry; ZipEntry.getSize also gives -1 when the
			// archive does not record the size.
			return -1;
		}
		entry = mZipFile.getEntry(entryname);
		if (entry == null) {
			return -1;
		} else {
			return entry.getSize();
		}
	}

	public boolean extractFile(String entryname, String filename) throws Exception {
		ZipEntry entry = null;
		if (mZipFile == null) {
			return false;
		}
		entry = mZipFile.getEntry(entryname);
		if (entry != null) {
			try (InputStream is = mZipFile.getInputStream(entry);
				FileOutputStream out = new FileOutputStream(filename)) {
			int len;
			byte[] buffer = new byte[1024];
			// Copies 1 KB at a time until read signals the end of the entry with -1.
			while ((len = is.read(buffer, 0, buffer.length)) > -1) {
				out.write(buffer, 0, len);
			}
			}
		} else {
			return false;
		}
		return true;

	}

}
