package m;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

/**
 * Rebuilds a ParcelImpl from a parcel; newArray returns an array of the given size with empty
 * slots.
 */
public final class a_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel p) {
        return new ParcelImpl(p);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelImpl[size];
    }
}
