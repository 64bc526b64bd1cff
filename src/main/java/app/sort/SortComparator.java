package app.sort;

import app.export.ReportExporter;

import java.io.File;
import java.util.Comparator;

/** Comparators selected by {@link #kind}:
 *  <ol start="0">
 *    <li>{@link StampedName}s — by time, newest first, then by name in reverse order;</li>
 *    <li>{@link File}s — by modification time;</li>
 *    <li>{@link File}s — by name;</li>
 *    <li>any other kind — strings by {@link ReportExporter#compareVersions}, reversed.</li>
 *  </ol> */
public final class SortComparator implements Comparator {

    /**
     * Values 0, 1 and 2 select the orderings listed above; any other value falls to the reversed
     * version comparison.
     */
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override public int compare(Object a, Object b) {
        switch (kind) {
            case 0: {
                StampedName x = (StampedName) a, y = (StampedName) b;
                // Comparing the times directly avoids subtracting two longs, which could overflow.
                // The larger time sorts first.
                if (x.time != y.time) return x.time > y.time ? -1 : 1;
                return y.name.compareTo(x.name);
            }
            case 1: {
                File x = (File) a, y = (File) b;
                // Ascending, so the oldest file comes first.
                return Long.compare(x.lastModified(), y.lastModified());
            }
            case 2: {
                File x = (File) a, y = (File) b;
                return x.getName().compareTo(y.getName());
            }
            default: {
                // The arguments are passed swapped (b, a) to reverse the order.
                return ReportExporter.compareVersions((String) b, (String) a);
            }
        }
    }
}
