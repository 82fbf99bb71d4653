/*
 * Adapts an Android Parcel to the VersionedParcel format. Each field is written as a size int,
 * then a key int, then the payload. setOutputField opens a field with a zero size, and closeField
 * fills in the real size once the payload is written. On reading, readField hops from header to
 * header using those sizes, inside the bounds startPos to endPos, to find a key. Sub-parcels share
 * the same Parcel and method caches but get their own bounds. Byte arrays use -1 as the length for
 * null.
 */
package parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

public final class ParcelImpl extends VersionedParcel {
     @Override
     public final ParcelImpl createSubParcel() {
        // The child starts at the current data position. It ends at the parent's endPos if the
        // parent has read no headers yet. Otherwise it ends at position, which is the end of the
        // field last found. For example, with a parent spanning 0 to 200 where readField stopped
        // at position 80, the child ends at 80.
        ParcelImpl child = new ParcelImpl(this.parcel, this.parcel.dataPosition(), this.position == this.startPos ? this.endPos : this.position, this.prefix + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
        return child;
     }

     @Override
     public final boolean readBoolean() {
        // Any nonzero int reads as true, while writeBoolean writes only 1 or 0.
        return this.parcel.readInt() != 0;
     }

     @Override
     public final byte[] readByteArray() {
        int length = this.parcel.readInt();
        // A negative length is the null marker written by writeByteArray.
        if (length < 0) {
           return null;
        } else {
           byte[] bytes = new byte[length];
           this.parcel.readByteArray(bytes);
           return bytes;
        }
     }

     @Override
     public final CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
     }

     // Walks the field headers (size, key) until the requested key is found or passed.
     @Override
     public final boolean readField(int requestedKey) {
        while(this.position < this.endPos) {
           int key = this.nextKey;
           if(key == requestedKey) {
              return true;
           }

           // Keys are compared as decimal strings, so 10 sorts before 9. The search gives up once
           // the current key sorts after the requested one. The initial key -1 sorts before any
           // non-negative key, so the first header is always read.
           if(String.valueOf(key).compareTo(String.valueOf(requestedKey)) > 0) {
              return false;
           }

           // Reads the header at position and moves position past the whole field. The data
           // position is left just after the header, at the payload. For example, a header at 0
           // with size 12 and key 3 sets nextKey to 3 and position to 12, leaving the data
           // position at 8.
           this.parcel.setDataPosition(this.position);
           int length = this.parcel.readInt();
           this.nextKey = this.parcel.readInt();
           this.position += length;
        }

        // After the last field is passed, the key of the final header read can still match.
        return this.nextKey == requestedKey;
     }

     @Override
     public final int readInt() {
        return this.parcel.readInt();
     }

     @Override
     public final <T extends Parcelable> T readParcelable() {
        // Parcelable classes are resolved through the class loader of ParcelImpl.
        ClassLoader parcelLoader = ParcelImpl.class.getClassLoader();
        return parcel.readParcelable(parcelLoader);
     }

     @Override
     public final String readString() {
        return this.parcel.readString();
     }

     @Override
     public final void setOutputField(int key) {
        // Closes the previous field first. The 0 is a placeholder for closeField.
        this.closeField();
        this.currentField = key;
        // Records where this field's header begins, so closeField can seek back to it.
        this.offsets.put(key, this.parcel.dataPosition());
        this.writeInt(0);
        this.writeInt(key);
     }

     @Override
     public final void writeBoolean(boolean value) {
        this.parcel.writeInt(value ? 1 : 0);
     }

     @Override
     public final void writeByteArray(byte[] bytes) {
        if(bytes != null) {
           this.parcel.writeInt(bytes.length);
           this.parcel.writeByteArray(bytes);
        } else {
           // Writes the same -1 marker that readByteArray turns back into null.
           this.parcel.writeInt(-1);
        }

     }

     @Override
     public final void writeCharSequence(CharSequence value) {
        TextUtils.writeToParcel(value, this.parcel, 0);
     }

     @Override
     public final void writeInt(int value) {
        this.parcel.writeInt(value);
     }

     @Override
     public final void writeParcelable(Parcelable value) {
        this.parcel.writeParcelable(value, 0);
     }

     @Override
     public final void writeString(String value) {
        this.parcel.writeString(value);
     }

     @Override
     public final void writeByteArray(byte[] bytes, int offset, int length) {
        if (bytes != null) {
           // Writes the slice length, not the array length, so the reader allocates exactly the
           // slice.
           this.parcel.writeInt(length);
           this.parcel.writeByteArray(bytes, offset, length);
        } else {
           this.parcel.writeInt(-1);
        }
     }

     @Override
     public final void writeLong(long value) {
        this.parcel.writeLong(value);
     }

     @Override
     public final void writeFloat(float value) {
        this.parcel.writeFloat(value);
     }

     @Override
     public final void writeDouble(double value) {
        this.parcel.writeDouble(value);
     }

     @Override
     public final void writeStrongBinder(IBinder value) {
        this.parcel.writeStrongBinder(value);
     }

     @Override
     public final void writeStrongInterface(IInterface value) {
        this.parcel.writeStrongInterface(value);
     }

     @Override
     public final void writeBundle(Bundle value) {
        this.parcel.writeBundle(value);
     }

     @Override
     public final long readLong() {
        return this.parcel.readLong();
     }

     @Override
     public final float readFloat() {
        return this.parcel.readFloat();
     }

     @Override
     public final double readDouble() {
        return this.parcel.readDouble();
     }

     @Override
     public final IBinder readStrongBinder() {
        return this.parcel.readStrongBinder();
     }

     @Override
     public final Bundle readBundle() {
        return this.parcel.readBundle(ParcelImpl.class.getClassLoader());
     }

     // Writes the size of the current field into the placeholder of its header.
     @Override
     public final void closeField() {
        int pos = this.currentField;
        // currentField is -1 until the first setOutputField, so closing before any field is opened
        // writes nothing.
        if (pos >= 0) {
           int offset = this.offsets.get(pos);
           int dataPosition = this.parcel.dataPosition();
           this.parcel.setDataPosition(offset);
           // The size counts from the start of the header and so includes its 8 bytes. For a
           // header at 40 with data position 60, it writes 20, and readField adding 20 to 40 lands
           // on 60.
           this.parcel.writeInt(dataPosition - offset);
           // Restores the end position so later writes append after this field.
           this.parcel.setDataPosition(dataPosition);
        }
     }

     public ParcelImpl(Parcel parcel, int startPos, int endPos, String prefix, ArrayMap<String, Method> readMethods, ArrayMap<String, Method> writeMethods, ArrayMap<String, Class> readClasses) {
        super(readMethods, writeMethods, readClasses);
        this.parcel = parcel;
        this.startPos = startPos;
        this.endPos = endPos;
        this.position = startPos;
        this.offsets = new SparseIntArray();
        this.currentField = -1;
        // A nextKey of -1 means no header has been read yet.
        this.nextKey = -1;
        this.prefix = prefix;
     }

     public ParcelImpl(Parcel parcel) {
        // A top-level parcel covers the current data position up to dataSize, with fresh caches
        // and an empty prefix.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
     }



         public final Parcel parcel;
         public final int startPos;
         public final int endPos;
         /**
          * The offset of the next unread field header, and never beyond endPos after a full scan.
          */
         public int position;
         /**
          * Maps each written field key to the offset of its header.
          */
         public final SparseIntArray offsets;
         public int currentField;
         public int nextKey;
         public final String prefix;
}
