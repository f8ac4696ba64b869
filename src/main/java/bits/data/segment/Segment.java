package bits.data.segment;

import bits.microtime.TimeRanged;

/**
 * A TimeRanged value that also carries an identifier, so SegmentSet can look up or remove an
 * element by id() as well as by its time range.
 */
public interface Segment extends TimeRanged {
   /**
    * typically, time-series data being represented by <code>Segment</code>
    * objects will contain a unique ID which uniquely identifies each segment.
    * in other cases that may not be true.  this method allows whatever
    * identifier the underlying object represents to be exposed through the
    * <code>TimeRanged</code> abstraction.
    * 
    * @return an object which is a unique Identifier for this segment.
    */
   Object id();

   /**
    * @return the time, in epoch micros, at which this segment first became
    *         valid.
    */
   @Override
   long startMicros();

   /**
    * @return the time, in epoch micros, that this segment ceased to be valid.
    */
   @Override
   long stopMicros();
}
