package app.billing;

import android.os.StatFs;

import java.io.File;
import java.util.Comparator;

// orders directories by free space, the one with the most available bytes first
public final class StorageSpaceComparator implements Comparator<File> {
	@Override
	public final int compare(File first, File second) {
		StatFs firstStats = new StatFs(first.getAbsolutePath());
		StatFs secondStats = new StatFs(second.getAbsolutePath());
		long firstAvailable = firstStats.getAvailableBytes();
		long secondAvailable = secondStats.getAvailableBytes();
		// Comparing instead of subtracting keeps large byte counts from overflowing the int
		// result; equal free space gives 0.
		return Integer.valueOf(firstAvailable > secondAvailable ? -1 : (secondAvailable > firstAvailable ? 1 : 0));
	}
}
