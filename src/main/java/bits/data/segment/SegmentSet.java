package bits.data.segment;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * This class implements a set of {@link Segment} objects, backed by a
 * {@link SegmentMap}.
 * 
 * Iteration of elements are in ascending order by
 * {@link Segment#startMicros()}.
 * 
 * @param <S> a type that is a subclass of {@link Segment}.
 */
public class SegmentSet<S extends Segment> extends AbstractSet<S> {
   /**
    * Each element is stored as both key and value, so the map's keys are exactly this set's
    * elements and every map lookup answers a set query.
    */
   private final SegmentMap<S, S> mMap = new SegmentMap<>();

   /**
    * Fetched once and reused by iterator(); retainAll removes through that iterator, so removals
    * act on the map itself.
    */
   private final Set<S>           mKeyView;

   /**
    * Builds an empty set; passing null selects the no-collection path below.
    */
   public SegmentSet() {
      this(null);
   }

   /**
    * A null collection yields an empty set. Otherwise each element goes through add(), so null
    * entries are skipped and an element equal to one already added counts once.
    */
   public SegmentSet(Collection<? extends S> col) {
      mKeyView = mMap.keySet();

      // Only null is treated as "nothing to add"; an empty collection also leaves the set empty.
      if (col != null) {
         addAll(col);
      }
   }

   /**
    * 
    * Adds the specified element to this seqment set. Returns {@code true} if
    * the underlying map held no previous value for the specified element.
    * 
    * @param element object to add.
    * @return {@code true} if the object was added, false if not.
    */
   @Override
   public boolean add(S element) {
      // Null is rejected by returning false rather than throwing, so addAll over a collection
      // holding nulls quietly skips them.
      if (element == null) {
         // no support for null elements in this implementation.
         return false;
      }
      // The stored value is the element itself and never null, so a null result from put means no
      // equal key was present. A non-null result means one already was, and add reports false.
      return mMap.put(element, element) == null;
   }

   /**
    * Removes every element that is not contained in {@code c}.
    * 
    * @return whether or not this {@code Set} is modified by this operation.
    */
   @Override
   public boolean retainAll(Collection<?> c) {
      // Filtering happens through this set's own iterator so each removal goes through
      // iter.remove() during the walk. Each element costs one c.contains() call.
      boolean ret = false;
      Iterator<S> iter = iterator();
      while (iter.hasNext()) {
         // Elements are tested against c, not c against this set, so c's own contains() decides
         // what is kept.
         if (c.contains(iter.next()) == false) {
            iter.remove();
            ret = true;
         }
      }
      return ret;
   }

   /**
    * @return whether or not this {@code Set} maintains no elements.
    */
   @Override
   public boolean isEmpty() {
      return mMap.isEmpty();
   }

   /**
    * @return the number of elements currently in this {@code Set}.
    */
   @Override
   public int size() {
      // Delegated to the map, so the count is whatever the map holds.
      return mMap.size();
   }

   /**
    * remove all elements from this {@code Set}.
    */
   @Override
   public void clear() {
      mMap.clear();
   }

   /**
    * @return an {@code Iterator} providing element access in ascending order by
    *         {@link Segment#startMicros()}.
    */
   @Override
   public Iterator<S> iterator() {
      // Ascending by startMicros(); remove() on this iterator removes the element from the backing
      // map.
      return mKeyView.iterator();
   }

   /**
    * @return an {@code Iterator} providing element acess in descending order by
    *         {@link Segment#startMicros()}.
    */
   public Iterator<S> descendingIterator() {
      // A fresh descending view is taken from the map on every call.
      return mMap.descendingKeySet().iterator();
   }

   /**
    * @return an element whose {@code id()} returns an {@code Object} equal to
    * {@code id}.
    */
   public S getById(Object id) {
      // Looks up by id() rather than by equals(), so two segments with equal ids but different
      // ranges cannot both be told apart here.
      return mMap.getKeyById(id);
   }

   /**
    * removes the element whose {@code id()} returns an {@code Object} equal to
    * {@code id}.
    */
   public S removeById(Object id) {
      // The element was stored as both key and value, so the value removed is the element itself.
      return mMap.removeById(id);
   }

   /**
    * @return whether or not the specified object is equivalent (see
    *         {@link Object#equals(Object)} to any element currently contained in
    *         this {@code Set}.
    */
   @Override
   public boolean contains(Object element) {
      // Membership uses the map's key test, so this matches by element equality, not by id or by
      // time range.
      return mMap.containsKey(element);
   }

   /**
    * @return whether or not an element whose {@code id()} is equal to
    *         {@code id} is in this {@code Set}.
    */
   public boolean containsId(Object id) {
      return mMap.containsId(id);
   }

   /**
    * @return whether or not a ranged {@link Segment}
    *         <a href="TimeRanged.html#equiv">equivalent</a> to the range of
    *         {@code min} and {@code max} is currently in this {@code Set}.
    */
   public boolean containsEquiv(long min, long max) {
      return mMap.containsEquivKey(min, max);
   }

   /**
    * @return whether or not a ranged {@link Segment} that
    *         <a href="SegmentMap.html#intersection">intersects</a> with the
    *         specified {@code min}, {@code max} range is in this {@code Set}.
    */
   public boolean containsIntersection(long min, long max) {
      return mMap.containsIntersectionKey(min, max);
   }

   /**
    * @return whether or not a {@link Segment}s that <a
    *         href="TimeRanged.html#superset">superset</a> the specified
    *         {@code min} and {@code max} range is in this {@code Set}.
    */
   public boolean containsSuperset(long min, long max) {
      return mMap.containsSupersetKey(min, max);
   }

   /**
    * @return whether or not a {@link TimeRanged} objects which this
    *         {@code Set} contains is a <a
    *         href="TimeRanged.html#subset">subset</a> of the specified {@code min}
    *         and {@code max} range.
    */
   public boolean containsSubset(long min, long max) {
      return mMap.containsSubsetKey(min, max);
   }

   /**
    * @return whether or not this {@code Set} is modified by this operation.
    */
   @Override
   public boolean remove(Object element) {
      // add() never stores null, so a stored element's value is never null and a non-null return
      // means an element was removed.
      return mMap.remove(element) != null;
   }

   /**
    * @return whether or not this {@code Set} is modified by this operation.
    */
   @Override
   public boolean removeAll(Collection<?> elements) {
      boolean ret = false;
      for (Object obj : elements) {
         // Uses |= rather than || so every element of the argument is removed even after the first
         // success. Result: true if at least one removal happened.
         ret |= remove(obj);
      }
      return ret;
   }

   /**
    * removes and returns one element in this {@code Set} which is
    * <a href="TimeRanged.html#equiv">equivalent</a> to the specified {@code min}
    * and {@code max} range.
    */
   public S removeEquiv(long min, long max) {
      // Removes a single match only; call repeatedly to drain all elements with this exact range.
      return mMap.removeEquiv(min, max);
   }

   /**
    * removes and returns one element from this {@code Set} which
    * <a href="SegmentMap.html#intersection">intersects</a> the specified
    * {@code min}, {@code max} range.
    */
   public S removeIntersection(long min, long max) {
      // Removes at most one element per call even when several intersect the range.
      return mMap.removeIntersection(min, max);
   }

   /**
    * removes and returns one element in this {@code Set} which a
    * <a href="TimeRanged.html#superset">superset</a> the specified {@code min}
    * and {@code max} range.
    */
   public S removeSuperset(long min, long max) {
      return mMap.removeSuperset(min, max);
   }

   /**
    * removes and returns one element in this {@code Set} which is a
    * <a href="TimeRanged.html#subset">subset</a> the specified {@code min} and
    * {@code max} range.
    */
   public S removeSubset(long min, long max) {
      return mMap.removeSubset(min, max);
   }

   /**
    * @return the first element in ascending order by {@link Segment#startMicros()}
    */
   public S first() {
      return mMap.firstKey();
   }

   /**
    * @return the last element in ascending order by {@link Segment#startMicros()}.
    */
   public S last() {
      return mMap.lastKey();
   }

   /**
    * @return the last element in ascending order by {@link Segment#stopMicros()}.
    */
   public S lastByMax() {
      // Ordered by stopMicros() rather than startMicros(), so this can differ from last() when an
      // earlier-starting segment stops later.
      return mMap.lastKeyByMax();
   }

   /**
    * @return the lower element in ascending order by {@link Segment#startMicros()}
    *         from a given start/stop, ignoring segments which
    *         <a href="TimeRanged.html#equiv">equivalent</a> to
    *         the specified {@code min} and {@code max} range.
    */
   public S lower(long min, long max) {
      // Takes a bare min/max range, so no Segment instance is needed to probe the ordering.
      return mMap.lowerKey(min, max);
   }

   /**
    * @return the lower element in ascending order by
    *         {@link Segment#startMicros()} than the specified {@code element}
    */
   public S lower(S element) {
      return mMap.lowerKey(element);
   }

   /**
    * @return the higher element in ascending order by
    *         {@link Segment#startMicros()} from the specified {@code min},
    *         {@code max} range.
    */
   public S higher(long min, long max) {
      return mMap.higherKey(min, max);
   }

   /**
    * @return the first key in this Set higher (in ascending order by startMicros)
    *         than the input Segment, ignoring segments which
    *         <a href="TimeRanged.html#equiv">equivalent</a> to the specified input
    *         Segment.
    */
   public S higher(S element) {
      return mMap.higherKey(element);
   }

   /**
    * @return the lowest element in ascending order by {@link Segment#startMicros()},
    *         which has its start/stop {@code min}, {@code max} range
    *         <a href="TimeRanged.html#equiv">equivalent</a> to the speficied
    *         {@code min}, {@code max} range.
    */
   public S firstEquiv(long min, long max) {
      return mMap.firstEquivKey(min, max);
   }

   /**
    * @return the highest element in ascending order by
    *         {@link Segment#startMicros()}, which has its start/stop
    *         {@code min}, {@code max} range <a
    *         href="TimeRanged.html#equiv">equivalent</a> to the specified
    *         {@code min}, {@code max} range.
    */
   public S lastEquiv(long min, long max) {
      return mMap.lastEquivKey(min, max);
   }

   /**
    * @return the lowest element in ascending order by
    *         {@link Segment#startMicros()}, which <a
    *         href="SegmentMap.html#intersection">intersects</a> the specified
    *         {@code min}, {@code max} range.
    */
   public S firstIntersection(long min, long max) {
      return mMap.firstIntersectionKey(min, max);
   }

   /**
    * @return the highest element in ascending order by
    *         {@link Segment#startMicros()}, which <a
    *         href="SegmentMap.html#intersection">intersects</a> the specified
    *         {@code min}, {@code max} range.
    */
   public S lastIntersection(long min, long max) {
      return mMap.lastIntersectionKey(min, max);
   }

   /**
    * @return the lowest element in ascending order by
    *         {@link Segment#startMicros()}, which is a
    *         <a href="TimeRanged.html#subset">subset</a> of the specified
    *         {@code min}, {@code max} range.
    */
   public S firstSubset(long min, long max) {
      return mMap.firstSubsetKey(min, max);
   }

   /**
    * @return the highest element in ascending order by
    *         {@link Segment#startMicros()}, which is a <a
    *         href="TimeRanged.html#subset">subset</a> of the specified {@code min},
    *         {@code max} range.
    */
   public S lastSubset(long min, long max) {
      return mMap.lastSubsetKey(min, max);
   }

   /**
    * @return the lowest element in ascending order by
    *         {@link Segment#startMicros()}, which a
    *         <a href="TimeRanged.html#superset">superset</a> of the specified
    *         {@code min}, {@code max} range.
    */
   public S firstSuperset(long min, long max) {
      return mMap.firstSupersetKey(min, max);
   }

   /**
    * @return the highest element in ascending order by
    *         {@link Segment#startMicros()}, which a <a
    *         href="TimeRanged.html#superset">superset</a> of the specified
    *         {@code min}, {@code max} range.
    */
   public S lastSuperset(long min, long max) {
      return mMap.lastSupersetKey(min, max);
   }

   /**
    * @return a {@code Set} providing element access in descending order by {@link Segment#startMicros()}.
    */
   public Set<S> descendingSet() {
      return mMap.descendingKeySet();
   }

   /**
    * @return a {@code Set} providing element access in ascending order by {@link Segment#startMicros()}
    *         which are <a href="TimeRanged.html#equiv">equivalent</a> to specified start/stop
    *         range.
    */
   public Set<S> equivSet(long min, long max) {
      // The returned set comes straight from the map; this class makes no copy of it.
      return mMap.equivKeySet(min, max);
   }

   /**
    * @return a {@code Set} providing element access in descending order by
    *         {@link Segment#startMicros()} whose elements are
    *         <a href="TimeRanged.html#equiv">equivalent</a> to the speficied {@code
    *         min}, {@code max} range.
    */
   public Set<S> descendingEquivSet(long min, long max) {
      return mMap.descendingEquivKeySet(min, max);
   }

   /**
    * @return an {@code Set} (in ascending order by {@link Segment#startMicros()})
    *         offering access to elements whose {@code min}, {@code max} range
    *         intersects the specified {@code min}, {@code max} range.
    */
   public Set<S> intersectionSet(long min, long max) {
      return mMap.intersectionKeySet(min, max);
   }

   /**
    * @return a {@code Set}, in descending order by
    *         {@link Segment#startMicros()}, offering access to elements whose
    *         {@code min}, {@code max} range <a
    *         href="SegmentMap.html#intersection">intersects</a> with the specified
    *         {@code min}, {@code max} range.
    */
   public Set<S> descendingIntersectionSet(long min, long max) {
      return mMap.descendingIntersectionKeySet(min, max);
   }

   /**
    * @return a {@code Set}, in ascending order by {@link Segment#startMicros},
    *         providing access to elements which are
    *         <a href="TimeRanged.html#superset">supersets</a> of the specified
    *         {@code min}, {@code max} range.
    */
   public Set<S> supersetSet(long min, long max) {
      return mMap.supersetKeySet(min, max);
   }

   /**
    * @return a {@code Set}, in descending order by {@link Segment#startMicros},
    *         providing access to elements which are
    *         <a href="TimeRanged.html#superset">supersets</a> of the specified
    *         {@code min}, {@code max} range.
    */
   public Set<S> descendingSupersetSet(long min, long max) {
      return mMap.descendingSupersetKeySet(min, max);
   }

   /**
    * @return a {@code Set}, in ascending order by {@link Segment#startMicros},
    *         providing access to elements which are
    *         <a href="TimeRanged.html#subset">subsets</a> of the specified {@code
    *         min}, {@code max} range.
    */
   public Set<S> subsetSet(long min, long max) {
      return mMap.subsetKeySet(min, max);
   }

   /**
    * @return a {@code Set}, in descending order by {@link Segment#startMicros},
    *         providing access to elements which are
    *         <a href="TimeRanged.html#subset">subsets</a> of the specified {@code
    *         min}, {@code max} range.
    */
   public Set<S> descendingSubsetSet(long min, long max) {
      return mMap.descendingSubsetKeySet(min, max);
   }

   /**
    * Package-private consistency check delegated to the map; it is not part of the Set contract.
    */
   boolean validateMaxStops() {
      return mMap.validateMaxStops();
   }

}
