/*
 * Tests SegmentSet on four fixed segments given out of start order: the first test finds and
 * removes by id, the second runs range queries, navigation and the max-stop check, each expected
 * result traced by hand from the segments' starts and stops.
 */
package bits.data.segment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SegmentSetTest {
   private record Seg(Object id, long startMicros, long stopMicros) implements Segment {}

   private final Seg mA1 = new Seg("a", 0, 10);
   private final Seg mB  = new Seg("b", 5, 15);
   private final Seg mA2 = new Seg("a", 20, 30);
   private final Seg mC  = new Seg("c", 40, 50);

   @Test
   public void findsAndRemovesById() {
      SegmentSet<Seg> set = new SegmentSet<>(Arrays.asList(mC, mA2, mB, mA1));
      assertSame(mB, set.getById("b"));
      assertTrue(set.containsId("c"));
      assertFalse(set.containsId("z"));
      assertNull(set.getById("z"));
      assertNull(set.removeById("z"));
      assertSame(mB, set.removeById("b"));
      assertFalse(set.containsId("b"));

      // Two segments share id "a": with either gone, by any path, the other is still found.
      assertTrue(set.retainAll(Arrays.asList(mA2, mC)));
      assertSame(mA2, set.getById("a"));
      set.add(mA1);
      // Only mA2, at 20-30, lies within 20-30, so it is removed and the id look-up must fall back
      // to mA1.
      assertSame(mA2, set.removeSubset(20, 30));
      assertSame(mA1, set.getById("a"));
      set.clear();
      assertFalse(set.containsId("a"));
   }

   @Test
   public void rangeCallsReachTheMap() {
      SegmentSet<Seg> set = new SegmentSet<>(Arrays.asList(mC, mA2, mB, mA1));
      List<Seg> down = new ArrayList<>();
      set.descendingIterator().forEachRemaining(down::add);
      assertEquals(Arrays.asList(mC, mA2, mB, mA1), down);
      // The range 9-21 intersects mA1 (0-10), mB (5-15) and mA2 (20-30) but not mC (40-50), so the
      // first and last in start order are mA1 and mA2.
      assertTrue(set.containsIntersection(9, 21));
      assertSame(mA1, set.firstIntersection(9, 21));
      assertSame(mA2, set.lastIntersection(9, 21));
      assertEquals(Arrays.asList(mB, mA1), new ArrayList<>(set.descendingSupersetSet(5, 10)));
      assertEquals(Collections.singletonList(mA2), new ArrayList<>(set.equivSet(20, 30)));
      // Only mB (5-15) starts by 6 and stops at or after 14; mA1 stops at 10.
      assertSame(mB, set.removeSuperset(6, 14));
      assertSame(mA1, set.first());
      assertSame(mC, set.lastByMax());
      assertSame(mA2, set.lower(40, 50));
      assertSame(mC, set.higher(mA2));
      assertTrue(set.validateMaxStops());
   }
}
