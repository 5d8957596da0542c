/*
 * Keeps recycled Segments for reuse in a power-of-two number of buckets chosen by thread id. Each
 * bucket points to a linked stack; recycle and take claim it by swapping in SHARED_EMPTY with
 * getAndSet and release it by storing the new head, so a thread that finds the marker skips the
 * pool.
 */
package app.io.buffer;

import java.util.concurrent.atomic.AtomicReference;

public final class SegmentPool {

   private static final int MAX_POOL_SIZE =
   65536;
   public static final SegmentPool INSTANCE = new SegmentPool();

   // Placeholder swapped into a bucket while that bucket is being modified.
   private static final Segment SHARED_EMPTY = new Segment(new byte[0], 0, 0, false, false);
   /**
    * highestOneBit(2n-1) gives a power of two: 4 processors give 7, so 4 buckets; 6 give 11, so 8;
    * 1 gives 1.
    */
   private static final int bucketCount;
   private static final AtomicReference[] hashBuckets;

   private SegmentPool() {
   }

   /**
    * Masking with bucketCount - 1 acts as modulo: thread id 13 with 4 buckets lands in bucket 1.
    */
   private final AtomicReference getBucket() {
      Thread currentThread = Thread.currentThread();
      long threadId = currentThread.getId();
      return hashBuckets[(int)(threadId & (long)(bucketCount - 1))];
   }

   /**
    * Each pooled segment adds 8192, so heads carry 8192 up to 65536 and the ninth recycle is
    * refused. If another thread holds the bucket, the segment is dropped.
    */
   public static final void recycle(Segment segment) {
      boolean unlinked = segment.next == null && segment.prev == null;
      if (!unlinked) {
         throw new IllegalArgumentException("Failed requirement.");
      } else if (!segment.shared) {
         AtomicReference bucket = INSTANCE.getBucket();
         Segment first = (Segment)bucket.getAndSet(SHARED_EMPTY);
         if (first != SHARED_EMPTY) {
            // The head's limit holds the total byte count pooled in this bucket.
            int firstLimit = first != null ? first.limit : 0;
            if (firstLimit >= MAX_POOL_SIZE) {
               bucket.set(first);
            } else {
               segment.next = first;
               segment.pos = 0;
               segment.limit = firstLimit + 8192;
               bucket.set(segment);
            }
         }
      }
   }

   /**
    * The next node's limit already holds the remaining total; the taken segment's limit is zeroed.
    */
   public static final Segment take() {
      AtomicReference bucket = INSTANCE.getBucket();
      Segment first = (Segment)bucket.getAndSet(SHARED_EMPTY);
      if (first == SHARED_EMPTY) {
         return new Segment();
      } else if (first == null) {
         bucket.set(null);
         return new Segment();
      } else {
         bucket.set(first.next);
         first.next = null;
         first.limit = 0;
         return first;
      }
   }

   static {
      int i = 0;
      bucketCount = Integer.highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1);
      AtomicReference[] references = new AtomicReference[bucketCount];

      for(int count = references.length; i < count; ++i) {
         references[i] = new AtomicReference();
      }

      hashBuckets = references;
   }
}
