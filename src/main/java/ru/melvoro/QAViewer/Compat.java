package ru.melvoro.QAViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// File handles in the Build engine's manner: an int stands for an open file.
public class Compat {

	private static List<RandomAccessFile> handles = new ArrayList<RandomAccessFile>();

	// Mode "r" or "rw" ("rw" creates the file); returns -1 when the file can't be opened.
	public static int Bopen(String name, String mode) {
		try {
			handles.add(new RandomAccessFile(name, mode));
			return handles.size() - 1;
		} catch (IOException e) {
			return -1;
		}
	}

	public static int Bwrite(int handle, byte[] buf, int len) {
		try {
			handles.get(handle).write(buf, 0, len);
			return len;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static void Bclose(int handle) {
		try {
			handles.get(handle).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		handles.set(handle, null);
	}
}
