package bits.microtime;

/**
 * An object that spans a range of time in epoch micros: the range starts at
 * {@link #startMicros()} and has ended at {@link #stopMicros()}, which is not before its start.
 * <p>
 * Relations of a {@code TimeRanged} {@code k} to a range of {@code min} and {@code max}:
 * <dl>
 * <dt><a id="equiv">equiv</a></dt>
 * <dd>{@code k.startMicros() == min && k.stopMicros() == max}</dd>
 * <dt><a id="superset">superset</a></dt>
 * <dd>{@code k.startMicros() <= min && k.stopMicros() >= max}: {@code k} covers the range.</dd>
 * <dt><a id="subset">subset</a></dt>
 * <dd>{@code k.startMicros() >= min && k.stopMicros() <= max}: {@code k} lies within the range.</dd>
 * </dl>
 */
public interface TimeRanged {
   /**
    * @return the time, in epoch micros, at which this range starts.
    */
   long startMicros();

   /**
    * @return the time, in epoch micros, at which this range has ended.
    */
   long stopMicros();
}
