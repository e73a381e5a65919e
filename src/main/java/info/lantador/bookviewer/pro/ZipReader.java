/*
 * Reads ZIP archives with Apache Ant's ZipFile and decodes entry names as MS932, falling back to
 * UTF-8 when that raises a coding error. Each public method first checks mZipFile and returns an
 * empty list, null, false or -1 when the archive could not be opened or has been closed.
 * extractFiles unpacks the entries into a new folder named after the archive and skips any entry
 * whose path would land outside it.
 */
package info.lantador.bookviewer.pro;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.tools.zip.Zip64RequiredException;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

class ZipReader extends ArcReader {
    private ZipFile mZipFile;
    private String mZipFileName;

    public ZipReader(String zipFileName) {
        mZipFileName = zipFileName;
        mZipFile = null;
        // CharacterCodingException is caught before IOException, its superclass. If the UTF-8
        // retry fails, or another caught exception occurs, mZipFile stays null and only a stack
        // trace is printed.
        try {
            mZipFile = new ZipFile(zipFileName, "MS932");
        } catch (CharacterCodingException e1) {
            // MS932で読めなければUTF-8で開き直す
            try {
                mZipFile = new ZipFile(zipFileName, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } catch (Zip64RequiredException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
    }

    public boolean isExists(String filename) {
        if (mZipFile == null)
            return false;
        ZipEntry entry = mZipFile.getEntry(filename);
        return (entry != null);
    }

    public long getSize(String name) {
        if (mZipFile == null)
            return -1;
        ZipEntry entry = mZipFile.getEntry(name);
        if (entry == null)
            return -1;
        // java.util.zip.ZipEntry reports -1 when the size is unknown, the same value returned
        // above for a missing entry.
        return entry.getSize();
    }

    public ArrayList<String> getEntryList(boolean viewableOnly) {
        ArrayList<String> fileList = new ArrayList<String>();

        if (mZipFile == null)
            return fileList;
        Enumeration<ZipEntry> entries = mZipFile.getEntries();
        while (entries.hasMoreElements()) {
            final ZipEntry entry = entries.nextElement();
            if (entry.isDirectory())
                continue;
            String fname = entry.getName();
            // Only names that start with a dot are dropped; "dir/.x" is kept because the check
            // looks at the full entry path.
            if (fname.startsWith("."))
                continue;

            String suffix = ZipReader.getSuffix(fname);
            if (viewableOnly == true) {
                // The six plain suffixes compare case-insensitively, but the "htm" and "xht"
                // prefix tests are case-sensitive: "page.html" and "a.xhtml" pass, while
                // "PAGE.HTML" does not.
                if (suffix.compareToIgnoreCase("txt") == 0 ||
                        suffix.compareToIgnoreCase("bmp") == 0 ||
                        suffix.compareToIgnoreCase("jpg") == 0 ||
                        suffix.compareToIgnoreCase("jpeg") == 0 ||
                        suffix.compareToIgnoreCase("png") == 0 ||
                        suffix.startsWith("htm") == true ||
                        suffix.startsWith("xht") == true ||
                        suffix.compareToIgnoreCase("xml") == 0
                ) {
                    fileList.add(fname);
                }
            } else {
                fileList.add(fname);
            }
        }
        return fileList;
    }

    public byte[] extract(String entryName) {
        if (mZipFile == null)
            return null;

        try {
            ZipEntry entry = mZipFile.getEntry(entryName);
            if (entry == null)
                return null;

            try (InputStream is = mZipFile.getInputStream(entry)) {
            if (entry.getName().compareTo(entryName) == 0) {
                byte[] ret;
                // The array is sized from the entry's recorded size, and the loop copies each read
                // of up to 1024 bytes into it at the running offset; try-with-resources closes the
                // stream on every exit.
                ret = new byte[(int) entry.getSize()];
                byte[] buf = new byte[1024];
                int bytesRead = 0, current = 0;
                while ((bytesRead = is.read(buf)) != -1) {
                    System.arraycopy(buf, 0, ret, current, bytesRead);
                    current += bytesRead;
                }
                return ret;
            } else {
                return null;
            }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void close() {
        if (mZipFile == null)
            return;
        try {
            mZipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing the field makes a second close return at once and makes every other method
        // behave as if opening had failed.
        mZipFile = null;
    }

    public void extractFiles(String targetDirPath) {
        if (mZipFile == null)
            return;

        // "/sdcard/books/novel.zip" gives baseName "/novel.zip", so with targetDirPath "/data/out"
        // the entries go to "/data/out/novel"; the separating slash comes from baseName.
        String baseName = mZipFileName.substring(mZipFileName.lastIndexOf("/"));
        String extractDirPath = targetDirPath + baseName.substring(0, baseName.lastIndexOf("."));
        File targetDir = new File(extractDirPath);

        // An existing folder is treated as already extracted and left untouched, so a changed
        // archive is not extracted again.
        if (targetDir.exists() == true)
            return;

        // mkdir creates only this last level, so targetDirPath must already exist.
        targetDir.mkdir();
        try {
            Enumeration<ZipEntry> entries = mZipFile.getEntries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                if (entry.isDirectory())
                    continue;

                File entryFile = new File(entry.getName());
                File outFile = new File(extractDirPath + "/" + entryFile.getPath());
                // An entry such as "../x.txt" resolves outside the folder and is skipped.
                if (!isInsideDir(targetDir, outFile))
                    continue;

                try (final InputStream inputStream = mZipFile.getInputStream(entry)) {
                // ディレクトリがなければ作成する
                String[] dirsparse = entryFile.getPath().split("/");
                String dirpath = extractDirPath;
                for (int i = 0; i < dirsparse.length - 1; i++) {
                    dirpath = dirpath + "/" + dirsparse[i];
                    File subDir = new File(dirpath);
                    if (subDir.exists() == false)
                        subDir.mkdir();
                }

                try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outFile))) {

                final byte[] buffer = new byte[1024];
                while (true) {
                    int len = inputStream.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, len);
                }
                }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator stops a sibling such as "/data/out/novel2" from matching
        // "/data/out/novel"; canonical paths resolve ".." and symbolic links first.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    // 拡張子取得
    public static String getSuffix(String fileName) {
        // "a.b.jpg" gives "jpg"; a name with no dot is returned whole, and null gives null.
        if (fileName == null)
            return null;
        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            return fileName.substring(point + 1);
        }
        return fileName;
    }
}
