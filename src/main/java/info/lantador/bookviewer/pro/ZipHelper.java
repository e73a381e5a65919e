/*
 * Chooses an archive reader by suffix and forwards calls to it: RAR for "rar" or "cbr" in any
 * case, and ZIP for everything else. An instance keeps one reader open until close(), while the
 * static helpers each open a reader, do one operation and close it again.
 */
package info.lantador.bookviewer.pro;

import java.util.ArrayList;

public class ZipHelper {
    ArcFactory factory = null;
    ArcReader arcReader = null;
    private String mZipFileName;

    public ZipHelper(String zipFileName) {
        mZipFileName = zipFileName;

        // "Comic.CBR" has suffix "CBR" and gets RARFactory. A name without any dot is its own
        // suffix, so unless it is exactly "rar" or "cbr" it is read as ZIP.
        String suffix = getSuffix(zipFileName);
        if (suffix.compareToIgnoreCase("rar") == 0 || suffix.compareToIgnoreCase("cbr") == 0)
            factory = new RARFactory();
        else
            factory = new ZipFactory();
        arcReader = factory.create(zipFileName);
    }

    public boolean isExists(String filename) {
        return arcReader.isExists(filename);
    }

    public long getSize(String name) {
        return arcReader.getSize(name);
    }

    public ArrayList<String> getEntryList(boolean viewableOnly) {
        return arcReader.getEntryList(viewableOnly);
    }

    public byte[] extract(String entryName) {
        return arcReader.extract(entryName);
    }

    public void close() {
        arcReader.close();
    }

    public void extractFiles(String destDir) {
        arcReader.extractFiles(destDir);
    }

    /**
     * The reader is released only after extraction returns.
     */
    public static void extractFiles(String archiveName, String destDir) {
        ArcFactory factory = null;

        String suffix = getSuffix(archiveName);
        if (suffix.compareToIgnoreCase("rar") == 0 || suffix.compareToIgnoreCase("cbr") == 0)
            factory = new RARFactory();
        else
            factory = new ZipFactory();
        ArcReader arcReader = factory.create(archiveName);
        arcReader.extractFiles(destDir);
        arcReader.close();
    }

    public static byte[] extract(String archiveName, String entryName) {
        ArcFactory factory = null;

        String suffix = getSuffix(archiveName);
        if (suffix.compareToIgnoreCase("rar") == 0 || suffix.compareToIgnoreCase("cbr") == 0)
            factory = new RARFactory();
        else
            factory = new ZipFactory();
        ArcReader arcReader = factory.create(archiveName);
        byte[] buff = arcReader.extract(entryName);
        arcReader.close();

        return buff;
    }

    public static ArrayList<String> getEntryList(String archiveName) {
        ArcFactory factory = null;

        String suffix = getSuffix(archiveName);
        if (suffix.compareToIgnoreCase("rar") == 0 || suffix.compareToIgnoreCase("cbr") == 0)
            factory = new RARFactory();
        else
            factory = new ZipFactory();
        ArcReader arcReader = factory.create(archiveName);
        // Passes false, so every file entry is returned, not only the viewable ones.
        ArrayList<String> rtn = arcReader.getEntryList(false);
        arcReader.close();

        return rtn;
    }

    /**
     * Returns the text after the last dot, the whole name when there is no dot, and null for null.
     */
    public static String getSuffix(String fileName) {
        if (fileName == null)
            return null;
        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            return fileName.substring(point + 1);
        }
        return fileName;
    }
}
