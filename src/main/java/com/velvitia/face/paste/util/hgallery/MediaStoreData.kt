/*
 * Holds one media store row (id, content uri, folder name, mime type, dates, orientation and image
 * or video kind) and passes it between components as a Parcelable. The copy constructor duplicates
 * every field. The parcel constructor reads fields in exactly the order writeToParcel writes them,
 * so the two must change together.
 */
package com.velvitia.face.paste.util.hgallery

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

class MediaStoreData : Parcelable {
    enum class MediaType {
        VIDEO,
        IMAGE
    }

    val rowId: Long
    val uri: Uri
    val bucketName: String
    val mimeType: String?
    val dateModified: Long
    val orientation: Int
    val type: MediaType
    val dateTaken: Long

    constructor(
        rowId: Long,
        uri: Uri,
        bucketName: String,
        mimeType: String?,
        dateTaken: Long,
        dateModified: Long,
        orientation: Int,
        type: MediaType
    ) {
        this.rowId = rowId
        this.uri = uri
        this.bucketName = bucketName
        this.mimeType = mimeType
        this.dateTaken = dateTaken
        this.dateModified = dateModified
        this.orientation = orientation
        this.type = type
    }

    /**
     * Shallow copy: the new object shares uri and the strings with msd.
     */
    constructor(msd: MediaStoreData) {
        rowId = msd.rowId
        uri = msd.uri
        bucketName = msd.bucketName
        mimeType = msd.mimeType
        dateTaken = msd.dateTaken
        dateModified = msd.dateModified
        orientation = msd.orientation
        type = msd.type
    }

    /**
     * A null bucket name becomes "media". A null type string throws at the !!, and an unknown name
     * makes valueOf throw.
     */
    constructor(parcel: Parcel) {
        rowId = parcel.readLong()
        uri = Uri.parse(parcel.readString())
        bucketName = parcel.readString() ?: "media"
        mimeType = parcel.readString()
        dateTaken = parcel.readLong()
        dateModified = parcel.readLong()
        orientation = parcel.readInt()
        type = MediaType.valueOf(parcel.readString()!!)
    }

    /**
     * 0 means no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "MediaStoreData{" +
                "rowId=" + rowId +
                ", uri=" + uri +
                ", bucketName=" + bucketName +
                ", mimeType='" + mimeType + '\'' +
                ", dateModified=" + dateModified +
                ", orientation=" + orientation +
                ", type=" + type +
                ", dateTaken=" + dateTaken +
                '}'
    }

    /**
     * The write order is rowId, uri, bucketName, mimeType, dateTaken, dateModified, orientation,
     * then the type name; dateTaken comes before dateModified here, unlike the field declarations.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(rowId)
        parcel.writeString(uri.toString())
        parcel.writeString(bucketName)
        parcel.writeString(mimeType)
        parcel.writeLong(dateTaken)
        parcel.writeLong(dateModified)
        parcel.writeInt(orientation)
        parcel.writeString(type.name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MediaStoreData> {
            override fun createFromParcel(parcel: Parcel): MediaStoreData {
                return MediaStoreData(parcel)
            }

            override fun newArray(size: Int): Array<MediaStoreData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
