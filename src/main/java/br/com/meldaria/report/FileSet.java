/*
 * Keeps an ordered list of files, each paired with a snapshot of its size and last-modified time
 * taken when it was added. With these snapshots callers can ask whether any file changed on disk,
 * whether all files still exist, or whether two sets hold the same files with the same snapshots.
 * wasModified() both checks the snapshots and refreshes them.
 */
package br.com.meldaria.report;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Conjunto de arquivos.
 * 
 * 
 */
@SuppressWarnings("rawtypes")
public class FileSet implements Serializable {

	private Collection files;

	public FileSet() {
		files = new ArrayList();
	}

	public void addFile(File f) {
		files.add(new Entry(f));
	}

	/**
	 * Compares entry by entry in insertion order, using the stored snapshots rather than the
	 * current disk state, so the same files in a different order count as different.
	 */
	public boolean equals(FileSet other) {
		if (other == null) {
			return false;
		}

		if (files.size() != other.files.size()) {
			return false;
		}

		Iterator iteThis = files.iterator();
		Iterator iteOther = other.files.iterator();

		while (iteThis.hasNext() && iteOther.hasNext()) {
			Entry entry1 = (Entry) iteThis.next();
			Entry entry2 = (Entry) iteOther.next();

			File f1 = entry1.getFile();
			File f2 = entry2.getFile();
			if (!f1.equals(f2)) {
				return false;
			}

			if (entry1.getSize() != entry2.getSize()
					|| entry1.getModified() != entry2.getModified()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * An empty set yields true.
	 */
	public boolean exists() {
		Iterator ite = files.iterator();
		while (ite.hasNext()) {
			File f = ((Entry) ite.next()).getFile();
			if (!f.exists()) {
				return false;
			}
		}

		return true;
	}

	public Iterator iterator() {
		return files.iterator();
	}

	/**
	 * Every entry is checked and then re-snapshotted, with no early exit, so a second call returns
	 * false unless files changed again in between.
	 */
	public boolean wasModified() {
		int i = 0;
		Iterator ite = files.iterator();
		while (ite.hasNext()) {
			Entry entry = (Entry) ite.next();
			if (entry.wasModified()) {
				++i;
			}
			entry.reset();
		}
		return i > 0;
	}

	public static class Entry {
		private File file;
		private long modified;
		private long size;

		/**
		 * File.length() and lastModified() return 0 for a missing file, so a file created after
		 * this snapshot later shows up as modified.
		 */
		public Entry(File f) {
			file = f;
			size = file.length();
			modified = file.lastModified();
		}

		public File getFile() {
			return file;
		}

		public long getModified() {
			return modified;
		}

		public long getSize() {
			return size;
		}

		public void reset() {
			size = file.length();
			modified = file.lastModified();
		}

		public boolean wasModified() {
			return size != file.length() || modified != file.lastModified();
		}
	}
}
