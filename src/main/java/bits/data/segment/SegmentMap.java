package bits.data.segment;

import java.util.Objects;

/**
 * A {@link TimeRangedMap} of {@link Segment} keys that also finds a key by its {@code id()}.
 * <p>
 * A key {@code k} <a id="intersection">intersects</a> a range of {@code min} and {@code max} when
 * {@code k.startMicros() < max && k.stopMicros() > min}: ranges that only touch do not intersect.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class SegmentMap<K extends Segment, V> extends TimeRangedMap<K, V> {
   /**
    * @return a key whose {@code id()} equals {@code id}, or null if there is none.
    */
   public K getKeyById(Object id) {
      // A scan of the keys, so the look-up is right whichever way a key has left the map.
      for (K key : keySet()) {
         // Objects.equals lets a null id find a key whose id() is null.
         if (Objects.equals(key.id(), id)) {
            // Of several keys with this id, the first in map order is found.
            return key;
         }
      }
      return null;
   }

   public boolean containsId(Object id) {
      return getKeyById(id) != null;
   }

   /**
    * Removes a key whose {@code id()} equals {@code id}.
    *
    * @return its value, or null if there is none.
    */
   public V removeById(Object id) {
      K key = getKeyById(id);
      // The key leaves by its range and equals(), so the key found is the one removed.
      return key == null ? null : remove(key);
   }
}
