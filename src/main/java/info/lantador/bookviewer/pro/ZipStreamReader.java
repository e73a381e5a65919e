package info.lantador.bookviewer.pro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ZipHelper's static calls for an archive that is only a stream (a content: URI). Each call reads
 * the stream once from its start and closes it; a null stream reads as an empty archive.
 */
public class ZipStreamReader {

    /**
     * The bytes of the entry with exactly this name, or null when it is missing or unreadable.
     */
    public static byte[] extract(InputStream in, String entryName) {
        if (in == null || entryName == null)
            return null;
        // Closing the ZipInputStream closes the caller's stream too, so a stream serves one call
        // only.
        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // The match is exact and case-sensitive, and the first entry with that name wins.
                if (entry.getName().equals(entryName)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(zin, out);
                    return out.toByteArray();
                }
            }
        } catch (IOException e) {
            // A read error gives null, the same result as a missing entry.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The names of the file entries, without folders and names that start with ".".
     */
    public static ArrayList<String> getEntryList(InputStream in) {
        ArrayList<String> list = new ArrayList<String>();
        if (in == null)
            return list;
        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                // Only a leading dot of the whole path counts, so "a/.b" is listed.
                if (!entry.isDirectory() && !entry.getName().startsWith("."))
                    list.add(entry.getName());
            }
        } catch (IOException e) {
            // After an error, the names read so far are still returned.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Writes every file entry under destDir, making the folders on the way; an entry whose path
     * would leave destDir is skipped.
     */
    public static void extractFiles(InputStream in, String destDir) {
        if (in == null)
            return;
        File dir = new File(destDir);
        dir.mkdirs();
        try (ZipInputStream zin = new ZipInputStream(in)) {
            // The trailing separator keeps a sibling such as "dest2" from passing as inside
            // "dest". Canonical paths resolve ".." first.
            String base = dir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File outFile = new File(dir, entry.getName());
                // Directory entries are skipped because the mkdirs below makes each file's
                // folders.
                if (entry.isDirectory() || !outFile.getCanonicalPath().startsWith(base))
                    continue;
                outFile.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(outFile)) {
                    copy(zin, out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        // On a ZipInputStream, read returns -1 at the end of the current entry, so this copies one
        // entry only.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
