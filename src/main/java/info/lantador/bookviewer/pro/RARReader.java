/*
 * Reads RAR archives through the junrar Archive class behind the ArcReader interface, covering
 * entry lookup, listing, extraction of one entry into memory, and unpacking every entry to a
 * directory. The archive is opened once in the constructor. If opening fails, or after close,
 * mArchive is null and each method returns an empty result: false, -1, an empty list, null or
 * nothing. Entry names are compared ignoring case.
 */
package info.lantador.bookviewer.pro;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class RARReader extends ArcReader {
	private Archive mArchive;
	private String mArcFileName;
	public RARReader(String inArcFile) {
		mArcFileName = inArcFile;
		mArchive = null;
		try {
			mArchive = new Archive(new File(inArcFile));
		} catch (RarException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isExists(String path) {
		if (mArchive == null) return false;
		boolean result = false;
		for (FileHeader entry : mArchive.getFileHeaders()) {
			if (entry.getFileNameString().equalsIgnoreCase(path)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	@Override
	public long getSize(String path) {
		// A result of -1 means there is no archive; 0 is also returned when no entry matches.
		if (mArchive == null) return -1;
		long result = 0;
		for (FileHeader entry : mArchive.getFileHeaders()) {
			if (entry.getFileNameString().equalsIgnoreCase(path)) {
				result = entry.getDataSize();
				break;
			}
		}
		return result;
	}
	
	@Override
	public ArrayList<String> getEntryList(boolean viewableOnly) {
		ArrayList<String> res = new ArrayList<String>();
		if (mArchive == null) return res;
		for (FileHeader ze : mArchive.getFileHeaders()) {
			if (ze.isDirectory()) {
				continue;
			}
			String fname = ze.getFileNameString();
			if (fname.startsWith(".")) continue;
			String ext = getSuffix(fname);
			// With viewableOnly false every file is listed; otherwise only text, image, HTML, XHTML and
			// XML names. The htm and xht prefixes are matched case-sensitively.
			if (!viewableOnly || ext.compareToIgnoreCase("txt") == 0
					|| ext.compareToIgnoreCase("bmp") == 0
					|| ext.compareToIgnoreCase("jpg") == 0
					|| ext.compareToIgnoreCase("jpeg") == 0
					|| ext.compareToIgnoreCase("png") == 0
					|| ext.startsWith("htm")
					|| ext.startsWith("xht")
					|| ext.compareToIgnoreCase("xml") == 0 ) {
				res.add(fname);
			}
		}
		return res;
	}
	
	@Override
	public byte[] extract(String entryName) {
		// Returns null without an archive, an empty array when nothing matches or a RarException
		// is thrown, and otherwise the whole entry's bytes.
		if (mArchive==null) return null;
		ByteArrayOutputStream out = null;
		try {
			// Walks the full header list, so it finds entries regardless of earlier scans.
			for (FileHeader hdr: mArchive.getFileHeaders()){
				if (hdr == null) break;
				if (!hdr.isDirectory()) {
					String fname = hdr.getFileNameString();
					if (fname.equalsIgnoreCase(entryName)) {
						out = new ByteArrayOutputStream(); 
						mArchive.extractFile(hdr, out);
						break;
					}
				}
			}
		} catch (RarException e) {
			e.printStackTrace();
			return new byte[0];
		}
		if (out != null) {
			byte[] bResult = out.toByteArray();
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bResult;
		}
		else {
			return new byte[0];
		}
	}

	@Override
	public void close() {
		if (mArchive == null) return;
		try {
			mArchive.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mArchive = null;
	}

	@Override
	public void extractFiles(String rootPath) {
		if (mArchive == null) return;
		// The directory name is the archive name with its leading slash and without its extension.
		// For "/books/novel.rar", fnamext is "/novel.rar", fname is "/novel", and base is rootPath
		// + "/novel".
		String fnamext = mArcFileName.substring(mArcFileName.lastIndexOf("/"));
		String fname = fnamext.substring(0, fnamext.lastIndexOf("."));
		String base = rootPath + fname;
		File bookDir = new File(base);
		// Only extract when the target directory does not exist yet
		if(!bookDir.exists()){
			bookDir.mkdir();
			try {
				for (FileHeader entry : mArchive.getFileHeaders()) {
					try {
						if (entry.isDirectory()) {
							continue;
						}
						File file = new File(entry.getFileNameString());
						// Entries whose canonical path would land outside bookDir, such as names
						// containing "../", are skipped.
						if (!isInside(bookDir, new File(base + "/" + file.getPath()))) {
							continue;
						}
						String path = file.getPath();
						String[] parts = path.split("/");
						String new_path = base;
						// Creates each parent directory of the entry one level at a time, because
						// mkdir makes only a single level. For example, "a/b/c.txt" creates base/a
						// and then base/a/b.
						for(int i = 0; i < parts.length - 1 ; i++) {
							new_path += "/" + parts[i];
							File newdir = new File(new_path);
							if (!newdir.exists()) newdir.mkdir();
						}
						String filePath = file.getPath();
						BufferedOutputStream out = new BufferedOutputStream(
								new FileOutputStream(base + "/" + filePath));
						try {
							mArchive.extractFile(entry, out);
						} finally {
							out.close();
						}
					} catch (RarException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static boolean isInside(File dir, File target) {
		try {
			// Appending the separator keeps a sibling such as "/x/novel2" from matching the
			// directory "/x/novel".
			String dirPath = dir.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the text after the last dot, the whole name when there is no dot, and null for null.
	 * For example, "img/page.JPG" gives "JPG".
	 */
	public static String getSuffix(String fileName) {
		if (fileName == null) {
			return null;
		}
		int point = fileName.lastIndexOf(".");
		if (point != -1) {
			return fileName.substring(point + 1);
		}
		return fileName;
	}
}
