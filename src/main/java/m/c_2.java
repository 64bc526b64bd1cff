package m;

import android.os.Parcel;
import android.util.SparseIntArray;

import b.b_2;

/**
 * A reader/writer for VersionableParcelables
 */
public final class c_2 extends m.b_2 {
    public final Parcel e;
    public final int f;
    public final int g;
    public final String h;
    /**
     * Keeps track of where fields start to later write their length into the location reserved
     * in {@link #h(int)}.
     */
    public final SparseIntArray d = new SparseIntArray();
    public int j;
    public int i = -1;
    public int k = -1;

    public c_2(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new b_2(),
                new b_2(),
                new b_2());
    }

    @Override
    public final c_2 a() {
        Parcel parcel = this.e;
        int parentLength = parcel.dataPosition();

        final int fieldLength;
        // While the cursor is still at the start, the child reads up to this reader's end;
        // otherwise it reads up to the cursor.
        if (j == f) {
            fieldLength = g;
        } else {
            fieldLength = j;
        }

        // Each nesting level adds two spaces to the prefix.
        return new c_2(parcel, parentLength, fieldLength,
                h + "  ", a, b, c);
    }

    // In order to find the field we're searching for, we iterate over field by field until we
    // found it or know it doesn't exist
    @Override
    public final boolean e(int field) {
        while (j < g) {
            if (k == field) {
                return true;
            } else if (String.valueOf(k).compareTo(String.valueOf(field)) > 0) {
                return false;
            }

            // Each record starts with an int size that covers its own 8-byte header and then an
            // int ID, so adding size to j lands on the next record.
            e.setDataPosition(j);
            final int size = e.readInt();
            final int id = e.readInt();
            k = id;
            j += size;
        }

        return k == field;
    }

    public c_2(
            Parcel p,
            int start,
            int end,
            String prefix,
            b_2 first,
            b_2 second,
            b_2 third) {
        super(first, second, third);
        e = p;
        this.f = start;
        this.g = end;
        j = start;
        this.h = prefix;
    }

    @Override
    public final void h(int fieldId) {
        final int previousField = i;
        int previousOffset;
        int pos;
        // Write the size of the previous field before starting a new one
        if (previousField >= 0) {
            previousOffset = d.get(previousField);
            pos = e.dataPosition();
            e.setDataPosition(previousOffset);
            // The size counts from the placeholder, e.g. a placeholder at 100 and the next field
            // at 132 writes 32.
            e.writeInt(pos - previousOffset);
            e.setDataPosition(pos);
        }
        // Write a placeholder for the size of the current field and its ID
        i = fieldId;
        // The placeholder's offset is kept per field ID so it can be patched when the next field
        // starts.
        d.put(fieldId, e.dataPosition());
        e.writeInt(0);
        e.writeInt(fieldId);
    }
}
