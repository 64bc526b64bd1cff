package app.sort;

/** A name with the timestamp it is sorted by in {@link SortComparator}. */
public final class StampedName {

    public final String name;
    /**
     * A larger value sorts earlier in SortComparator kind 0.
     */
    public final long time;

    public StampedName(String name, long time) {
        this.name = name;
        this.time = time;
    }
}
