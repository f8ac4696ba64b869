/*
 * Keeps a set of time-ranged elements by storing each one as both key and value in a private
 * TimeRangedMap, and hands every query, removal and view to that map. Adding, membership tests and
 * the range lookups (equivalent, intersecting, superset, subset) all run through that one map, so
 * this class holds no other state. Plain iteration walks the map's key view, while the descending
 * forms come from the map's descending key set. Null elements are refused by add instead of
 * reaching the map.
 */
package bits.data.segment;

import bits.microtime.TimeRanged;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * This class implements a set of {@link TimeRanged} objects, backed by a
 * {@link TimeRangedMap}. Elements are ordered by their start (lower bound)
 * {@link TimeRanged#startMicros()} micros, and can also be queried by their
 * <i>stop</i> (upper bound) {@link TimeRanged#stopMicros()} micros.
 * 
 * @param <E> a type that is a subclass of {@link TimeRanged}.
 */
public class TimeRangedSet<E extends TimeRanged> extends AbstractSet<E> {
   /**
    * Each element is mapped to itself, so a key and its value are the same object, and a removal
    * returns the element that was stored.
    */
   private final TimeRangedMap<E, E> mMap = new TimeRangedMap<>();

   private final Set<E>              mKeyView;

   public TimeRangedSet() {
      this(null);
   }

   public TimeRangedSet(Collection<? extends E> col) {
      // The key view is taken before addAll runs and is then reused by every call to iterator().
      mKeyView = mMap.keySet();

      // A null collection yields an empty set rather than failing, which is what the no-argument
      // constructor relies on.
      if (col != null) {
         addAll(col);
      }
   }

   @Override
   public boolean add(E element) {
      if (element == null) {
         // no support for null elements in this implementation.
         return false;
      }
      // put returns the value previously mapped to this key, and null means there was none, so
      // true is reported only when the element was not already present.
      return mMap.put(element, element) == null;
   }

   @Override
   public boolean retainAll(Collection<?> c) {
      boolean ret = false;
      Iterator<E> iter = iterator();
      while (iter.hasNext()) {
         if (c.contains(iter.next()) == false) {
            // Removal goes through the iterator itself so that the ongoing walk over the key view
            // keeps its place.
            iter.remove();
            ret = true;
         }
      }
      return ret;
   }

   @Override
   public boolean isEmpty() {
      return mMap.isEmpty();
   }

   @Override
   public int size() {
      return mMap.size();
   }

   @Override
   public void clear() {
      mMap.clear();
   }

   @Override
   public Iterator<E> iterator() {
      return mKeyView.iterator();
   }

   public Iterator<E> descendingIterator() {
      return mMap.descendingKeySet().iterator();
   }

   @Override
   public boolean contains(Object element) {
      return mMap.containsKey(element);
   }

   public boolean containsEquiv(long min, long max) {
      return mMap.containsEquivKey(min, max);
   }

   public boolean containsIntersection(long min, long max) {
      return mMap.containsIntersectionKey(min, max);
   }

   public boolean containsSuperset(long min, long max) {
      return mMap.containsSupersetKey(min, max);
   }

   /**
    * returns whether or not any element of this {@code TimeRangedSet} is a subset of the specified range.
    */
   public boolean containsSubset(long min, long max) {
      return mMap.containsSubsetKey(min, max);
   }

   @Override
   public boolean remove(Object element) {
      // Values are the elements themselves and add never stores null, so a null result means no
      // matching element was found.
      return mMap.remove(element) != null;
   }

   @Override
   public boolean removeAll(Collection<?> elements) {
      boolean ret = false;
      for (Object obj : elements) {
         // The non-short-circuit |= still calls remove for every entry: with elements {a, b} where
         // only a is present, ret turns true at a and b is still tried.
         ret |= remove(obj);
      }
      return ret;
   }

   /**
    * @return the removed element which is <i>equivalent</i> to the specified range
    */
   public E removeEquiv(long min, long max) {
      return mMap.removeEquiv(min, max);
   }

   public E removeIntersection(long min, long max) {
      return mMap.removeIntersection(min, max);
   }

   public E removeSuperset(long min, long max) {
      return mMap.removeSuperset(min, max);
   }

   public E removeSubset(long min, long max) {
      return mMap.removeSubset(min, max);
   }

   public E first() {
      return mMap.firstKey();
   }

   public E last() {
      return mMap.lastKey();
   }

   public E lastByMax() {
      return mMap.lastKeyByMax();
   }

   public E lower(long min, long max) {
      return mMap.lowerKey(min, max);
   }

   public E lower(E element) {
      return mMap.lowerKey(element);
   }

   public E higher(long min, long max) {
      return mMap.higherKey(min, max);
   }

   public E higher(E element) {
      return mMap.higherKey(element);
   }

   public E firstEquiv(long min, long max) {
      return mMap.firstEquivKey(min, max);
   }

   public E lastEquiv(long min, long max) {
      return mMap.lastEquivKey(min, max);
   }

   public E firstIntersection(long min, long max) {
      return mMap.firstIntersectionKey(min, max);
   }

   public E lastIntersection(long min, long max) {
      return mMap.lastIntersectionKey(min, max);
   }

   public E firstSubset(long min, long max) {
      return mMap.firstSubsetKey(min, max);
   }

   public E lastSubset(long min, long max) {
      return mMap.lastSubsetKey(min, max);
   }

   public E firstSuperset(long min, long max) {
      return mMap.firstSupersetKey(min, max);
   }

   public E lastSuperset(long min, long max) {
      return mMap.lastSupersetKey(min, max);
   }

   public Set<E> descendingSet() {
      return mMap.descendingKeySet();
   }

   /**
    * Range views are returned as the map gives them, with no copy made here.
    */
   public Set<E> equivSet(long min, long max) {
      return mMap.equivKeySet(min, max);
   }

   public Set<E> descendingEquivSet(long min, long max) {
      return mMap.descendingEquivKeySet(min, max);
   }

   public Set<E> intersectionSet(long min, long max) {
      return mMap.intersectionKeySet(min, max);
   }

   public Set<E> descendingIntersectionSet(long min, long max) {
      return mMap.descendingIntersectionKeySet(min, max);
   }

   public Set<E> supersetSet(long min, long max) {
      return mMap.supersetKeySet(min, max);
   }

   public Set<E> descendingSupersetSet(long min, long max) {
      return mMap.descendingSupersetKeySet(min, max);
   }

   public Set<E> subsetSet(long min, long max) {
      return mMap.subsetKeySet(min, max);
   }

   public Set<E> descendingSubsetSet(long min, long max) {
      return mMap.descendingSubsetKeySet(min, max);
   }

   /**
    * Package-private, and only passes through the map's own check on its stored stop values.
    */
   boolean validateMaxStops() {
      return mMap.validateMaxStops();
   }

}
