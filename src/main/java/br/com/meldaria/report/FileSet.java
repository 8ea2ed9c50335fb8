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
		Entry fd = new Entry(f);
		files.add(fd);
	}

	public boolean equals(FileSet obj1) {
		if (obj1 == null) {
			return false;
		}

		FileSet other = obj1;
		if (files.size() != other.files.size()) {
			return false;
		}

		Iterator iteThis = files.iterator();
		Iterator iteOther = other.files.iterator();

		while (iteThis.hasNext() && iteOther.hasNext()) {
			Entry fd1 = (Entry) iteThis.next();
			Entry fd2 = (Entry) iteOther.next();

			File f1 = fd1.getFile();
			File f2 = fd2.getFile();
			if (!f1.equals(f2)) {
				return false;
			}

			if (fd1.getSize() != fd2.getSize()
					|| fd1.getModified() != fd2.getModified()) {
				return false;
			}
		}

		return true;
	}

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
