package com.velveza.task.initiator;

import android.content.Context;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.velveza.ui.localhelper.LocalHelper;

import java.io.File;

/**
 * Maps a file path to its document inside the folder the user granted (kept by LocalHelper), so
 * files on removable storage can be written through the storage access framework.
 */
public class UtilGetDocumentFile {

	private static volatile UtilGetDocumentFile instance;
	private Context context;

	public static UtilGetDocumentFile getInstance(Context context) {
		if (instance == null) {
			synchronized (UtilGetDocumentFile.class) {
				if (instance == null) {
					instance = new UtilGetDocumentFile(context);
				}
			}
		}
		return instance;
	}

	private UtilGetDocumentFile(Context context) {
		this.context = context;
	}

	/**
	 * Walks from the granted folder down to file, creating it when missing (a folder when
	 * isDirectory, else a file); missing folders on the way are created only when
	 * createDirectories. Returns null when file lies outside the granted folder or a folder on the
	 * way is missing.
	 */
	public DocumentFile getDocumentFile(File file, boolean isDirectory, boolean createDirectories) {
		DocumentFile document = LocalHelper.getInstance(context).getDocumentFile();
		String root;
		if ("file".equals(document.getUri().getScheme())) {
			root = document.getUri().getPath();
		} else {
			// A tree id reads "<volume>:<folder inside the volume>", e.g. "primary:Download".
			String[] id = DocumentsContract.getTreeDocumentId(document.getUri()).split(":", 2);
			root = id[0].equalsIgnoreCase("primary") ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + id[0];
			if (id.length > 1 && id[1].length() > 0)
				root = root + "/" + id[1];
		}

		String fullPath = file.getAbsolutePath();
		if (!fullPath.startsWith(root + "/"))
			return null;

		String[] parts = fullPath.substring(root.length() + 1).split("/");
		for (int i = 0; i < parts.length && document != null; i++) {
			DocumentFile next = document.findFile(parts[i]);
			if (next == null) {
				if (i < parts.length - 1)
					next = createDirectories ? document.createDirectory(parts[i]) : null;
				else
					next = isDirectory ? document.createDirectory(parts[i]) : document.createFile("application/octet-stream", parts[i]);
			}
			document = next;
		}
		return document;
	}
}
