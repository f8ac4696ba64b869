/*
 * Tests TimeRangedSet on a hand-worked fixture and against a plain list model. The fixture gives
 * five ranges out of order plus a null, with b and c on the same 5-20 range; each relation test
 * checks contains, both view orders, first and last, and that removal takes the first match. The
 * randomized test fills the set, then empties it by every removal path, calling check after each
 * change to compare order, lastByMax and four relation views with linear scans.
 */
package bits.data.segment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import bits.microtime.TimeRanged;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class TimeRangedSetTest {
   /**
    * Records compare by name too, so b and c are distinct elements on one range, while a new a at
    * 0-10 equals mA.
    */
   private record Range(String name, long startMicros, long stopMicros) implements TimeRanged {}

   /**
    * List.sort with this is stable, so ties keep model order, which the set's order must match
    * exactly in check.
    */
   private static final Comparator<Range> ORDER = Comparator.comparingLong(Range::startMicros)
         .thenComparingLong(Range::stopMicros);

   private final Range mA = new Range("a", 0, 10);
   private final Range mB = new Range("b", 5, 20);
   private final Range mC = new Range("c", 5, 20);
   private final Range mD = new Range("d", 10, 15);
   private final Range mE = new Range("e", 30, 40);

   private TimeRangedSet<Range> fixture() {
      return new TimeRangedSet<>(Arrays.asList(mE, mB, null, mA, mC, mD));
   }

   private static List<Range> list(Collection<Range> c) {
      return new ArrayList<>(c);
   }

   @Test
   public void collectsInStartOrderBothWays() {
      TimeRangedSet<Range> set = fixture();
      assertEquals(Arrays.asList(mA, mB, mC, mD, mE), list(set));
      assertFalse(set.add(new Range("a", 0, 10)));
      assertFalse(set.add(null));
      assertEquals(5, set.size());

      List<Range> down = new ArrayList<>();
      set.descendingIterator().forEachRemaining(down::add);
      assertEquals(Arrays.asList(mE, mD, mC, mB, mA), down);
      assertEquals(down, list(set.descendingSet()));
      assertTrue(new TimeRangedSet<Range>(null).isEmpty());
   }

   @Test
   public void removesElements() {
      TimeRangedSet<Range> set = fixture();
      assertTrue(set.remove(mC));
      assertFalse(set.remove(mC));
      assertFalse(set.remove("a"));
      assertEquals(Arrays.asList(mA, mB, mD, mE), list(set));
      // mC is already gone, yet the call reports a change because mA and mE are removed.
      assertTrue(set.removeAll(Arrays.asList(mA, mC, mE)));
      assertTrue(set.retainAll(Collections.singleton(mD)));
      assertFalse(set.retainAll(Collections.singleton(mD)));
      assertEquals(Collections.singletonList(mD), list(set));
      assertTrue(set.validateMaxStops());
   }

   @Test
   public void equiv() {
      TimeRangedSet<Range> set = fixture();
      assertTrue(set.containsEquiv(5, 20));
      assertFalse(set.containsEquiv(5, 15));
      assertSame(mB, set.firstEquiv(5, 20));
      // b and c share 5-20 and b was put first, so b leads ascending order and c leads descending.
      assertSame(mC, set.lastEquiv(5, 20));
      assertEquals(Arrays.asList(mC, mB), list(set.descendingEquivSet(5, 20)));
      assertSame(mB, set.removeEquiv(5, 20));
      assertEquals(Collections.singletonList(mC), list(set.equivSet(5, 20)));
   }

   @Test
   public void intersectionLeavesOutRangesThatOnlyTouch() {
      TimeRangedSet<Range> set = fixture();
      assertTrue(set.containsIntersection(10, 30));
      // Against 20-30, b and c stop at 20 and e starts at 30; each only touches, so nothing
      // intersects.
      assertFalse(set.containsIntersection(20, 30));
      assertEquals(Arrays.asList(mB, mC, mD), list(set.intersectionSet(10, 30)));
      assertEquals(Arrays.asList(mD, mC, mB), list(set.descendingIntersectionSet(10, 30)));
      assertSame(mD, set.lastIntersection(10, 30));
      assertSame(mB, set.removeIntersection(10, 30));
      assertSame(mC, set.firstIntersection(10, 30));
   }

   @Test
   public void superset() {
      TimeRangedSet<Range> set = fixture();
      assertTrue(set.containsSuperset(10, 12));
      assertFalse(set.containsSuperset(0, 40));
      assertEquals(Arrays.asList(mB, mC, mD), list(set.supersetSet(10, 12)));
      assertEquals(Arrays.asList(mD, mC, mB), list(set.descendingSupersetSet(10, 12)));
      assertSame(mD, set.lastSuperset(10, 12));
      assertSame(mB, set.removeSuperset(10, 12));
      assertSame(mC, set.firstSuperset(10, 12));
   }

   @Test
   public void subset() {
      TimeRangedSet<Range> set = fixture();
      assertTrue(set.containsSubset(0, 15));
      // d starts at 10 and e stops at 40, so no key lies within 11-14.
      assertFalse(set.containsSubset(11, 14));
      assertEquals(Arrays.asList(mA, mD), list(set.subsetSet(0, 15)));
      assertEquals(Arrays.asList(mD, mA), list(set.descendingSubsetSet(0, 15)));
      assertSame(mD, set.lastSubset(0, 15));
      assertSame(mA, set.removeSubset(0, 15));
      assertSame(mD, set.firstSubset(0, 15));
   }

   @Test
   public void navigates() {
      TimeRangedSet<Range> set = fixture();
      assertNull(new TimeRangedSet<Range>().lastByMax());
      Range f = new Range("f", 1, 50);
      Range g = new Range("g", 2, 50);
      set.add(g);
      // g is added before f, yet f sorts first by its start of 1, so the tie at stop 50 goes to g
      // as last in map order.
      set.add(f);
      assertSame(mA, set.first());
      assertSame(mE, set.last());
      assertSame(g, set.lastByMax());
      // Map order is a, f, g, b, c, d, e; keys on the range 5-20 are skipped, so g lies below and
      // d above.
      assertSame(g, set.lower(5, 20));
      assertSame(mD, set.higher(5, 20));
      // mC's own range is passed, so mB, though put ahead of it, is skipped as well.
      assertSame(g, set.lower(mC));
      assertSame(mD, set.higher(mB));
      assertNull(set.lower(mA));
      assertNull(set.higher(mE));
   }

   @Test
   public void staysOrderedAndValidThroughEveryPath() {
      Random rnd = new Random(3);
      // Ascending starts add each range at the right end; random starts from 0 to 99 spread them,
      // and lengths of 0 to 11 include empty ranges.
      for (boolean sorted : new boolean[] { true, false }) {
         TimeRangedSet<Range> set = new TimeRangedSet<>();
         List<Range> model = new ArrayList<>();
         for (int i = 0; i < 300; i++) {
            long start = sorted ? i : rnd.nextInt(100);
            // Names are unique, so each add must succeed even when ranges repeat.
            Range x = new Range("r" + i, start, start + rnd.nextInt(12));
            assertTrue(set.add(x));
            model.add(x);
            check(set, model, rnd);
         }

         for (int step = 0; model.isEmpty() == false; step++) {
            Range pick = model.get(rnd.nextInt(model.size()));
            long min = pick.startMicros();
            long max = pick.stopMicros();
            // Paths cycle through remove, removeAll, the four relation removals, iterator removal
            // and retainAll, so each runs about equally often as the set shrinks.
            int path = step % 8;
            if (path == 0) {
               assertTrue(set.remove(pick));
               model.remove(pick);
            } else if (path == 1) {
               Range other = model.get(rnd.nextInt(model.size()));
               // other may be pick itself; the call still reports a change since pick is present.
               assertTrue(set.removeAll(Arrays.asList(pick, other)));
               model.removeAll(Arrays.asList(pick, other));
            } else if (path < 6) {
               // Paths 2 to 5 map to relations 0 to 3 on pick's own range; an empty pick does not
               // intersect itself, so want may be another key or null, which the removal must then
               // match.
               Range want = first(scan(model, path - 2, min, max));
               assertSame(want, removeRelation(set, path - 2, min, max));
               model.remove(want);
            } else if (path == 6) {
               // Every second key of a view goes through its iterator; the walk must go on
               // unchanged past each removal.
               boolean descending = step % 16 == 14;
               // Widening by 5 on each side reaches keys near pick too; e.g. pick 20-24 queries
               // 15-29.
               List<Range> want = scan(model, 1, min - 5, max + 5);
               if (descending) {
                  Collections.reverse(want);
               }
               Iterator<Range> it = (descending ? set.descendingIntersectionSet(min - 5, max + 5)
                     : set.intersectionSet(min - 5, max + 5)).iterator();
               List<Range> seen = new ArrayList<>();
               while (it.hasNext()) {
                  seen.add(it.next());
                  // Positions 1, 3, 5 and so on are removed, each just after next() returns it.
                  if (seen.size() % 2 == 1) {
                     it.remove();
                     model.remove(seen.get(seen.size() - 1));
                  }
               }
               assertEquals(want, seen);
            } else {
               List<Range> keep = new ArrayList<>(model);
               // Both picks may be the same key, so one or two keys leave; either way the set
               // changes and retainAll must report it.
               keep.removeAll(Arrays.asList(pick, model.get(rnd.nextInt(model.size()))));
               assertTrue(set.retainAll(keep));
               model.retainAll(keep);
            }
            check(set, model, rnd);
         }
      }
   }

   private static void check(TimeRangedSet<Range> set, List<Range> model, Random rnd) {
      assertTrue(set.validateMaxStops());
      List<Range> sorted = new ArrayList<>(model);
      sorted.sort(ORDER);
      assertEquals(sorted, list(set));

      Range byMax = null;
      for (Range x : sorted) {
         // The >= lets a later key with the same stop take over, so the expected key is the last
         // in order among those with the greatest stop.
         if (byMax == null || x.stopMicros() >= byMax.stopMicros()) {
            byMax = x;
         }
      }
      assertSame(byMax, set.lastByMax());

      // min runs from -5 to 104 and max up to 14 past it, so queries fall before, across and after
      // the stored ranges, empty ones included.
      long min = rnd.nextInt(110) - 5;
      long max = min + rnd.nextInt(15);
      assertEquals(scan(model, 0, min, max), list(set.equivSet(min, max)));
      assertEquals(scan(model, 1, min, max), list(set.intersectionSet(min, max)));
      assertEquals(scan(model, 2, min, max), list(set.supersetSet(min, max)));
      assertEquals(scan(model, 3, min, max), list(set.subsetSet(min, max)));
   }

   /**
    * The elements with a relation (0 equiv, 1 intersection, 2 superset, 3 subset) to the range, in
    * set order, found by a plain scan.
    */
   private static List<Range> scan(List<Range> model, int relation, long min, long max) {
      List<Range> ret = new ArrayList<>();
      for (Range x : model) {
         long start = x.startMicros();
         long stop = x.stopMicros();
         boolean match = switch (relation) {
            case 0 -> start == min && stop == max;
            case 1 -> start < max && stop > min;
            case 2 -> start <= min && stop >= max;
            default -> start >= min && stop <= max;
         };
         if (match) {
            ret.add(x);
         }
      }
      ret.sort(ORDER);
      return ret;
   }

   private static Range first(List<Range> list) {
      return list.isEmpty() ? null : list.get(0);
   }

   private static Range removeRelation(TimeRangedSet<Range> set, int relation, long min, long max) {
      return switch (relation) {
         case 0 -> set.removeEquiv(min, max);
         case 1 -> set.removeIntersection(min, max);
         case 2 -> set.removeSuperset(min, max);
         default -> set.removeSubset(min, max);
      };
   }
}
