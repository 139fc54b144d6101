package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

/**
 * Each field is written as [size][id][data]. The size counts from the size word itself, so it
 * includes the 8-byte header. Lookups move only forward within frameStart..frameEnd.
 */
public final class VersionedParcelImpl extends VersionedParcel {
    public int currentField = -1;
    public final int frameEnd;
    public final int frameStart;
    public int currentPosition;
    public final SparseIntArray fieldPositions = new SparseIntArray();
    public final Parcel parcel;
    public final String prefix;

    public VersionedParcelImpl(Parcel parcel) {
        // The frame runs from the current read position to the end of the data.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "");
    }

    public VersionedParcelImpl(Parcel parcel, int frameStart, int frameEnd, String prefix) {
        this.parcel = parcel;
        this.frameStart = frameStart;
        this.frameEnd = frameEnd;
        this.currentPosition = frameStart;
        this.prefix = prefix;
    }

    @Override
    public final byte[] readByteArray() {
        int length = this.parcel.readInt();
        // A length of -1 encodes a null array, as written by writeByteArray.
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        this.parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public final int readInt() {
        return this.parcel.readInt();
    }

    @Override
    public final <T extends Parcelable> T readParcelable() {
        return this.parcel.readParcelable(VersionedParcelImpl.class.getClassLoader());
    }

    @Override
    public final String readString() {
        return this.parcel.readString();
    }

    @Override
    public final boolean seekToField(int fieldId) {
        int fieldPosition = -1;
        // each field starts with its size and its id
        while (this.currentPosition < this.frameEnd) {
            this.parcel.setDataPosition(this.currentPosition);
            int fieldSize = this.parcel.readInt();
            int readFieldId = this.parcel.readInt();
            // a size still 0 (the last field written) runs to the frame's end
            this.currentPosition = fieldSize == 0 ? this.frameEnd : this.currentPosition + fieldSize;
            if (readFieldId == fieldId) {
                fieldPosition = this.parcel.dataPosition();
                break;
            }
        }
        if (fieldPosition == -1) {
            return false;
        }
        this.parcel.setDataPosition(fieldPosition);
        return true;
    }

    @Override
    public final void startField(int fieldId) {
        int previousField = this.currentField;
        // A size word is filled in only when the next field starts. The most recently started
        // field keeps size 0 until then, and seekToField reads it as running to the frame's end.
        if (previousField >= 0) {
            // write the size of the previous field into its header
            int fieldStart = this.fieldPositions.get(previousField);
            int dataPosition = this.parcel.dataPosition();
            this.parcel.setDataPosition(fieldStart);
            // Example: a field started at 40 with the position now at 56 gets size 16, made of the
            // 8-byte header plus 8 bytes of data.
            this.parcel.writeInt(dataPosition - fieldStart);
            this.parcel.setDataPosition(dataPosition);
        }
        this.currentField = fieldId;
        this.fieldPositions.put(fieldId, this.parcel.dataPosition());
        // Placeholder size, overwritten by the next startField call.
        writeInt(0);
        writeInt(fieldId);
    }

    @Override
    public final void writeByteArray(byte[] bytes) {
        if (bytes != null) {
            this.parcel.writeInt(bytes.length);
            this.parcel.writeByteArray(bytes);
            return;
        }
        this.parcel.writeInt(-1);
    }

    @Override
    public final void writeInt(int value) {
        this.parcel.writeInt(value);
    }

    @Override
    public final void writeParcelable(Parcelable parcelable) {
        this.parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public final void writeString(String value) {
        this.parcel.writeString(value);
    }

    // the child ends where the current field ends, or at the frame end before any field was read
    public final VersionedParcelImpl createChildParcel() {
        // Each nesting level adds two spaces to the prefix.
        return new VersionedParcelImpl(this.parcel, this.parcel.dataPosition(),
                this.currentPosition == this.frameStart ? this.frameEnd : this.currentPosition, this.prefix + "  ");
    }
}
