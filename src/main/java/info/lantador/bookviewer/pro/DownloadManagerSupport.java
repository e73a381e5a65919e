/*
 * Queues a file download with the system DownloadManager and returns the id it assigns, or -1 when
 * the URL has no slash.
 */
package info.lantador.bookviewer.pro;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

public class DownloadManagerSupport {

	public static long pushDownloadTask(Context context, String url, String title, String desc, boolean wifi_only, String dest_uri) {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// ファイル名の抽出
		int i = url.lastIndexOf("/");
		if (i == -1) {
			return -1;
		}
		String fname = url.substring(i + 1);

		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		if ((title != null) && (title.length() > 0)) {
			request.setTitle(title);
		} else {
			// The title falls back to "Download" when it is null or empty; an empty description is
			// left unset.
			request.setTitle("Download");
		}
		if ((desc != null) && (desc.length() > 0)) {
			request.setDescription(desc);
		}
		if (wifi_only) {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		} else {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		}

		if (dest_uri == null) {
			// By default the file is saved in the app's data directory under the extracted name; a
			// non-null dest_uri replaces that path completely.
			request.setDestinationUri(Uri.parse( "file://" + BookViewerActivity.getDataPath() + "/" + fname));
		} else {
			request.setDestinationUri(Uri.parse(dest_uri));
		}

		return manager.enqueue(request);
	}

}
