/*
 * Walks an integer progression from first towards last by step, stopping after it returns a value
 * equal to last; hasMore is fixed by the step's sign, and nextInt needs last reachable from first
 * in whole steps.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
   public int nextValue;
   public final int step;
   public boolean hasMore;
   public final int last;

   @Override
   public final Object next() {
      return nextInt();
   }

   @Override
   public final boolean hasNext() {
      return hasMore;
   }

   @Override
   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }

   public IntRangeIterator(int first, int last, int step) {
      this.step = step;
      this.last = last;
      // With first 3, last 1 and step 1 nothing is left, nextValue is set to last, and the first
      // nextInt throws NoSuchElementException.
      this.hasMore = this.step > 0?first <= last:first >= last;
      this.nextValue = this.hasMore?first:this.last;
   }


   public final int nextInt() {
      int value = this.nextValue;
      if(this.nextValue == this.last) {
         if(!this.hasMore) {
            throw new NoSuchElementException();
         }

         this.hasMore = false;
      } else {
         this.nextValue = this.step + value;
      }

      return value;
   }
}
