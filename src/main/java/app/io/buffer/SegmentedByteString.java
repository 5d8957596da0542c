/*
 * A ByteString whose content is spread over several byte arrays. For n segments, directory holds n
 * cumulative end offsets followed by n start positions inside each array. With arrays used for 3
 * bytes from index 2 and 4 bytes from index 0 it is [3, 7, 2, 0], total size 7. Hashing,
 * digesting, comparing and writing walk the segments directly, while utf8, base64, toString and
 * lowercasing first copy everything into a flat ByteString.
 */
package app.io.buffer;

import app.io.buffer.internal.SegmentLookup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.collections.ArraysKt;

public final class SegmentedByteString extends ByteString {
   private final transient byte[][] segments;
   // Cumulative end offset of each segment, followed by each segment's start position.
   private final transient int[] directory;

   public SegmentedByteString(byte[][] segments, int[] directory) {
      super(ByteString.EMPTY.getData());
      this.segments = segments;
      this.directory = directory;
   }

   /**
    * Every call builds a fresh copy of all bytes, so each delegating method pays that cost on each
    * use.
    */
   private final ByteString toByteString() {
      return new ByteString(this.toByteArray());
   }

   public String utf8() {
      return this.toByteString().utf8();
   }

   /**
    * Feeds each segment's used range to the digest in order, giving the same digest as the
    * flattened bytes. For [3, 7, 2, 0] it updates with 3 bytes from index 2 of the first array,
    * then 7 - 3 = 4 bytes from index 0 of the second.
    */
   public ByteString digest(String algorithm) throws NoSuchAlgorithmException {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      int segmentCount = this.getSegments().length;
      int pos = 0;
      int s = 0;

      for(; s < segmentCount; ++s) {
         int segmentPos = this.getDirectory()[segmentCount + s];
         int nextSegmentOffset = this.getDirectory()[s];
         digest.update(this.getSegments()[s], segmentPos, nextSegmentOffset - pos);
         pos = nextSegmentOffset;
      }

      byte[] digestBytes = digest.digest();
      return new ByteString(digestBytes);
   }

   /**
    * Any ByteString with the same size and equal bytes is equal, whatever its layout.
    */
   public boolean equals(Object o) {
      if (o != this) {
         if (o instanceof ByteString) {
            ByteString other = (ByteString)o;
            if (other.byteSize() == this.byteSize() && this.rangeEquals(0, other, 0, this.byteSize())) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   /**
    * The last cumulative end offset is the total length; this requires at least one segment.
    */
   public int size() {
      return this.getDirectory()[this.getSegments().length - 1];
   }

   /**
    * A cached 0 means not yet computed, so content whose hash is 0 is recomputed on every call.
    * Starting from 1, each byte is folded in as result * 31 + byte across segments in order; limit
    * is the segment's start plus its length.
    */
   public int hashCode() {
      int result = this.getHashCode();
      if (result != 0) {
         return result;
      } else {
         result = 1;
         int s = 0;
         int pos = 0;

         for(int segmentCount = this.getSegments().length; s < segmentCount; ++s) {
            int segmentPos = this.getDirectory()[segmentCount + s];
            int offset = this.getDirectory()[s];
            byte[] segment = this.getSegments()[s];
            int limit = segmentPos + offset - pos;

            for(int i = segmentPos; i < limit; ++i) {
               result = result * 31 + segment[i];
            }

            pos = offset;
         }

         this.setHashCode(result);
         return result;
      }
   }

   public String base64() {
      return this.toByteString().base64();
   }

   public ByteString toAsciiLowercase() {
      return this.toByteString().toAsciiLowercase();
   }

   public byte[] internalArray() {
      return this.toByteArray();
   }

   /**
    * Copies each segment's used range into one new array, advancing the write offset by the same
    * byteCount.
    */
   public byte[] toByteArray() {
      byte[] result = new byte[this.byteSize()];
      int segmentCount = this.getSegments().length;
      int offset = 0;
      int pos = 0;

      for(int s = 0; s < segmentCount; ++s) {
         int segmentOffset = this.getDirectory()[segmentCount + s];
         int nextSegmentOffset = this.getDirectory()[s];
         byte[] segment = this.getSegments()[s];
         int byteCount = nextSegmentOffset - pos;
         ArraysKt.copyInto(segment, result, offset, segmentOffset, segmentOffset + byteCount);
         offset += byteCount;
         pos = nextSegmentOffset;
      }

      return result;
   }

   /**
    * Bounds-checks pos against the total size, takes the segment index from
    * SegmentLookup.binarySearch and maps pos into that array. With [3, 7, 2, 0] and pos 5 in
    * segment 1, segmentPos is 3 and the start is 0, so the byte is index 2 of the second array.
    */
   public byte getByte(int pos) {
      Util.checkOffsetAndCount(this.getDirectory()[this.getSegments().length - 1], pos, 1L);
      int s = SegmentLookup.binarySearch(this, pos);
      int segmentPos = s == 0 ? 0 : this.getDirectory()[s - 1];
      int segmentOffset = this.getDirectory()[this.getSegments().length + s];
      return this.getSegments()[s][pos - segmentPos + segmentOffset];
   }

   /**
    * Returns false instead of throwing when offset and byteCount fall outside this string. Each
    * step compares up to the end of the current segment: with [3, 7, 2, 0], offset 2 and byteCount
    * 4, it compares 1 byte at index 4 of the first array, then 3 bytes from index 0 of the second.
    */
   public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
      if (offset >= 0 && offset <= this.byteSize() - byteCount) {
         int limit = offset + byteCount;
         int s = SegmentLookup.binarySearch(this, offset);

         while(offset < limit) {
            int segmentPos = s == 0 ? 0 : this.getDirectory()[s - 1];
            int segmentSize = this.getDirectory()[s] - segmentPos;
            int segmentOffset = this.getDirectory()[this.getSegments().length + s];
            int count = Math.min(limit, segmentPos + segmentSize) - offset;
            boolean equal = other.rangeEquals(otherOffset, this.getSegments()[s], segmentOffset + (offset - segmentPos), count);
            if (!equal) {
               return false;
            }

            otherOffset += count;
            offset += count;
            ++s;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Same walk against a plain array, also checking otherOffset and byteCount against other's
    * length before comparing.
    */
   public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
      if (offset >= 0 && offset <= this.byteSize() - byteCount && otherOffset >= 0 && otherOffset <= other.length - byteCount) {
         int limit = offset + byteCount;
         int s = SegmentLookup.binarySearch(this, offset);

         while(offset < limit) {
            int segmentPos = s == 0 ? 0 : this.getDirectory()[s - 1];
            int segmentSize = this.getDirectory()[s] - segmentPos;
            int segmentOffset = this.getDirectory()[this.getSegments().length + s];
            int count = Math.min(limit, segmentPos + segmentSize) - offset;
            boolean equal = Util.arrayRangeEquals(this.getSegments()[s], segmentOffset + (offset - segmentPos), other, otherOffset, count);
            if (!equal) {
               return false;
            }

            otherOffset += count;
            offset += count;
            ++s;
         }

         return true;
      } else {
         return false;
      }
   }

   public String toString() {
      return this.toByteString().toString();
   }

   /**
    * Wraps each segment's part of the range in a new Segment over this string's array rather than
    * copying it here. An empty buffer gets the first one as a one-node circular list; later ones
    * go after the tail, head.prev. The buffer's size grows by byteCount once at the end.
    */
   public void write(Buffer buffer, int offset, int byteCount) {
      int limit = offset + byteCount;
      int s = SegmentLookup.binarySearch(this, offset);

      while(offset < limit) {
         int segmentPos = s == 0 ? 0 : this.getDirectory()[s - 1];
         int segmentSize = this.getDirectory()[s] - segmentPos;
         int segmentOffset = this.getDirectory()[s + this.getSegments().length];
         int count = Math.min(limit, segmentPos + segmentSize) - offset;
         int start = segmentOffset + (offset - segmentPos);
         Segment segment = new Segment(this.getSegments()[s], start, start + count, true, false);
         Segment head = buffer.head;
         if (head == null) {
            segment.prev = segment;
            segment.next = segment;
            buffer.head = segment;
         } else {
            Segment tail = head.prev;
            tail.push(segment);
         }

         offset += count;
         ++s;
      }

      buffer.setSize(buffer.size() + byteCount);
   }

   public final byte[][] getSegments() {
      return this.segments;
   }

   public final int[] getDirectory() {
      return this.directory;
   }
}
