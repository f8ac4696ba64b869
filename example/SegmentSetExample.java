/*
 * Builds a SegmentSet of five shots timed in micros, prints it, queries a 30s-65s range and an id,
 * then removes a shot by id and prints it again.
 */
import bits.data.segment.Segment;
import bits.data.segment.SegmentSet;

/**
 * Puts a few segments into a {@link SegmentSet} and queries them. Run after the build:
 * {@code java -cp target/classes example/SegmentSetExample.java}
 */
public class SegmentSetExample {
   record Shot(String id, long startMicros, long stopMicros) implements Segment {
      @Override
      public String toString() {
         // Integer division shows whole seconds, e.g. 12,000,000 micros as 12s.
         return id + " " + startMicros / 1_000_000 + "s-" + stopMicros / 1_000_000 + "s";
      }
   }

   public static void main(String[] args) {
      SegmentSet<Shot> shots = new SegmentSet<>();
      shots.add(new Shot("intro", 0, 5_000_000));
      shots.add(new Shot("talk", 5_000_000, 60_000_000));
      shots.add(new Shot("slides", 12_000_000, 40_000_000));
      shots.add(new Shot("questions", 60_000_000, 75_000_000));
      shots.add(new Shot("credits", 75_000_000, 80_000_000));

      System.out.println("in start order:    " + shots);
      // Ranges that only touch are left out, so intro (stops at 5s) and credits (starts at 75s)
      // drop, leaving talk, slides and questions.
      System.out.println("intersect 30s-65s: " + shots.intersectionSet(30_000_000, 65_000_000));
      System.out.println("id \"slides\":       " + shots.getById("slides"));
      shots.removeById("talk");
      System.out.println("without \"talk\":    " + shots);
   }
}
