/*
 * An integer progression whose equality, hash and text use only its first and last values; any
 * range with first above last counts as empty, and every empty IntRange equals every other.
 */
package app.range;

import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {
   public static final IntRange EMPTY = new IntRange(1, 0, 1);

   @Override
   public final boolean equals(Object other) {
      if(other instanceof IntRange) {
         if(!this.isEmpty() || !((IntRange)other).isEmpty()) {
            IntProgression progression = (IntRange)other;
            if(getFirst() != progression.getFirst()) {
               return false;
            }
            if(getLast() != progression.getLast()) {
               return false;
            }
         }

         return true;
      }

      return false;
   }

   @Override
   public final int hashCode() {
      // Empty ranges all hash to -1 so they agree with equals; otherwise 2..5 gives 2*31+5 = 67.
      return this.isEmpty()?-1:getFirst() * 31 + getLast();
   }

   @Override
   public final boolean isEmpty() {
      return getFirst() > getLast();
   }

   @Override
   public final String toString() {
      return getFirst() + ".." + getLast();
   }

   public IntRange(int start, int endInclusive, int step) {
      super(start, endInclusive, step);
   }
}
