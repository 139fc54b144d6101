/*
 * Declares the read and write primitives of a versioned parcel. Fields are addressed by id,
 * through startField when writing and seekToField when reading.
 */
package app.parcel;

import android.os.Parcelable;

public abstract class VersionedParcel {

    public static Class getParcelizerClass(Class<? extends VersionedParcelable> cls) throws ClassNotFoundException {
        // For a class a.b.Foo this loads a.b.FooParcelizer through Foo's class loader without
        // initializing it; a ClassNotFoundException passes to the caller.
        return Class.forName(String.format("%s.%sParcelizer", cls.getPackage().getName(), cls.getSimpleName()), false, cls.getClassLoader());
    }

    public abstract byte[] readByteArray();

    public abstract boolean seekToField(int fieldId);

    public abstract <T extends Parcelable> T readParcelable();

    public abstract String readString();

    public abstract void startField(int fieldId);

    public abstract void writeByteArray(byte[] bytes);

    public abstract void writeInt(int value);

    public abstract void writeParcelable(Parcelable parcelable);

    public abstract void writeString(String value);

    public abstract int readInt();
}
