package app.sort;

/** Shared ordering constants. */
public abstract class SortOrders {

    /** Newest first. */
    public static final SortComparator NEWEST_FIRST = new SortComparator(0);
}
