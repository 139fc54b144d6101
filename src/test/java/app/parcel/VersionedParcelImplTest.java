/*
 * Round-trips fields through VersionedParcelImpl over a Parcel: write() stores each value under a
 * numeric id with startField, including a child parcel nested in field 6, and the tests read them
 * back by id with seekToField. Seeks go in rising id order, and the tests check that unread fields
 * are skipped and that an id that is absent gives false. The last test checks that
 * VersionedParcel.getParcelizerClass pairs a class with a class named after it plus "Parcelizer".
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionedParcelImplTest {
    /** Robolectric ignores @Test(timeout); a rule's timeout makes a seek that loops fail. */
    @Rule
    public final Timeout timeout = Timeout.seconds(20);

    /**
     * Builds the parcel every test reads. Field 2 is written so that readers which never ask for
     * it must seek past it.
     */
    private static Parcel write() {
        Parcel parcel = Parcel.obtain();
        VersionedParcelImpl out = new VersionedParcelImpl(parcel);
        out.startField(1);
        out.writeString("text");
        out.startField(2);
        out.writeInt(42);
        out.startField(3);
        out.writeByteArray(new byte[] {1, 2, 3});
        out.startField(4);
        out.writeByteArray(null);
        out.startField(5);
        out.writeParcelable(new Intent("act"));
        out.startField(6);
        // The child writes its own ids 1 and 2 inside outer field 6. Outer field 7 comes after
        // them, so an outer reader has to get past the child's fields to find 7.
        VersionedParcelImpl child = out.createChildParcel();
        child.startField(1);
        child.writeString("inner");
        child.startField(2);
        child.writeInt(7);
        out.startField(7);
        out.writeInt(-1);
        // Rewinds the parcel so that a reader starts at field 1 and not at the end of the data.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void fieldsComeBackByIdInOrder() {
        VersionedParcelImpl in = new VersionedParcelImpl(write());
        assertTrue(in.seekToField(1));
        assertEquals("text", in.readString());
        assertTrue(in.seekToField(3));
        assertArrayEquals(new byte[] {1, 2, 3}, in.readByteArray());
        assertTrue(in.seekToField(4));
        // Field 4 was written as a null array and must read back as null, not as an empty array.
        assertNull(in.readByteArray());
        assertTrue(in.seekToField(5));
        assertEquals("act", in.<Intent>readParcelable().getAction());
        assertTrue(in.seekToField(6));
        VersionedParcelImpl child = in.createChildParcel();
        // Seeking id 2 inside the child passes over the child's field 1 without reading it.
        assertTrue(child.seekToField(2));
        assertEquals(7, child.readInt());
        // After the child is read, the outer reader still finds field 7.
        assertTrue(in.seekToField(7));
        assertEquals(-1, in.readInt());
    }

    @Test
    public void seekingAnAbsentIdReturnsFalse() {
        VersionedParcelImpl in = new VersionedParcelImpl(write());
        assertTrue(in.seekToField(2));
        assertEquals(42, in.readInt());
        // Id 9 was never written, so the seek has to stop at the end of the data. The Timeout rule
        // turns an endless seek into a failure.
        assertFalse(in.seekToField(9));

        in = new VersionedParcelImpl(write());
        assertTrue(in.seekToField(6));
        VersionedParcelImpl child = in.createChildParcel();
        assertTrue(child.seekToField(1));
        assertEquals("inner", child.readString());
        // The child has no field 3. The seek gives false, and the next line shows that the outer
        // reader can still reach field 7 afterwards.
        assertFalse(child.seekToField(3));
        assertTrue(in.seekToField(7));
    }

    @Test
    public void parcelizerClassIsFoundBesideTheClass() throws Exception {
        assertEquals(SampleParcelizer.class, VersionedParcel.getParcelizerClass(Sample.class));
        try {
            // No LoneParcelizer exists, so the lookup is expected to throw ClassNotFoundException.
            VersionedParcel.getParcelizerClass(Lone.class);
            fail();
        } catch (ClassNotFoundException expected) {
            // Lone has no parcelizer
        }
    }
}

/** A VersionedParcelable with a parcelizer beside it, and one without. */
class Sample implements VersionedParcelable { }

/**
 * Empty on purpose; all the lookup needs is a class with this name in the same package as Sample.
 */
class SampleParcelizer { }

class Lone implements VersionedParcelable { }
