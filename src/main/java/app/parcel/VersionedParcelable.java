package app.parcel;

/**
 * Marks a class whose fields are written through a VersionedParcel by its generated
 * &lt;Name&gt;Parcelizer.
 */
public interface VersionedParcelable {
}
