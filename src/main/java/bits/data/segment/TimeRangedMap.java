package bits.data.segment;

import bits.microtime.TimeRanged;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map whose keys are {@link TimeRanged}, ordered by {@link TimeRanged#startMicros()}, then by
 * {@link TimeRanged#stopMicros()}; keys with the same start and stop keep the order in which they
 * were put. A key is found by its range, then by {@code equals()}.
 * <p>
 * The keys are held in a red-black tree whose every node also keeps the greatest
 * {@code stopMicros()} in its subtree, so that range queries pass over subtrees that cannot hold
 * a match. The relations of a key to a range of {@code min} and {@code max} are
 * <a href="../../microtime/TimeRanged.html#equiv">equiv</a>,
 * <a href="SegmentMap.html#intersection">intersection</a>,
 * <a href="../../microtime/TimeRanged.html#superset">superset</a> and
 * <a href="../../microtime/TimeRanged.html#subset">subset</a>.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class TimeRangedMap<K extends TimeRanged, V> {
   /**
    * Null children count as BLACK through colorOf.
    */
   private static final boolean RED   = false;
   private static final boolean BLACK = true;

   private Node<K, V>           mRoot = null;
   private int                  mSize = 0;

   /**
    * Puts {@code value} under {@code key}.
    *
    * @return the value an equal key held before, whose value is replaced, or null if the key is
    *         new.
    */
   public V put(K key, V value) {
      Node<K, V> node = getNode(key);
      // An equal key has the same range, so the key already held stays and only its value is
      // replaced.
      if (node != null) {
         V old = node.mValue;
         node.mValue = value;
         return old;
      }

      long stop = key.stopMicros();
      Node<K, V> parent = null;
      Node<K, V> n = mRoot;
      boolean left = false;
      while (n != null) {
         // The new node will sit in every subtree passed on the way down, so each max stop is
         // raised now.
         if (n.mMaxStop < stop) {
            n.mMaxStop = stop;
         }
         parent = n;
         // Ties go right, so keys of the same range keep the order in which they were put.
         left = compare(n.mKey, key.startMicros(), stop) > 0;
         n = left ? n.mLeft : n.mRight;
      }

      node = new Node<>(key, value, parent);
      if (parent == null) {
         mRoot = node;
      } else if (left) {
         parent.mLeft = node;
      } else {
         parent.mRight = node;
      }
      mSize++;
      fixAfterInsertion(node);
      return null;
   }

   /**
    * @return the value of the removed key equal to {@code key}, or null if there is none.
    */
   public V remove(Object key) {
      return removeNode(getNode(key));
   }

   public boolean containsKey(Object key) {
      return getNode(key) != null;
   }

   public int size() {
      return mSize;
   }

   public boolean isEmpty() {
      return mSize == 0;
   }

   public void clear() {
      mRoot = null;
      mSize = 0;
   }

   /**
    * @return a live view of the keys in ascending order; its iterator's {@code remove()} removes
    *         from this map.
    */
   public Set<K> keySet() {
      return new KeyView(Relation.ALL, 0, 0, false);
   }

   /**
    * @return a live view of the keys in descending order; its iterator's {@code remove()} removes
    *         from this map.
    */
   public Set<K> descendingKeySet() {
      return new KeyView(Relation.ALL, 0, 0, true);
   }

   public boolean containsEquivKey(long min, long max) {
      return new KeyView(Relation.EQUIV, min, max, false).first() != null;
   }

   public boolean containsIntersectionKey(long min, long max) {
      return new KeyView(Relation.INTERSECTION, min, max, false).first() != null;
   }

   public boolean containsSupersetKey(long min, long max) {
      return new KeyView(Relation.SUPERSET, min, max, false).first() != null;
   }

   public boolean containsSubsetKey(long min, long max) {
      return new KeyView(Relation.SUBSET, min, max, false).first() != null;
   }

   public K firstEquivKey(long min, long max) {
      return keyOf(new KeyView(Relation.EQUIV, min, max, false).first());
   }

   public K lastEquivKey(long min, long max) {
      return keyOf(new KeyView(Relation.EQUIV, min, max, true).first());
   }

   public K firstIntersectionKey(long min, long max) {
      return keyOf(new KeyView(Relation.INTERSECTION, min, max, false).first());
   }

   public K lastIntersectionKey(long min, long max) {
      return keyOf(new KeyView(Relation.INTERSECTION, min, max, true).first());
   }

   public K firstSupersetKey(long min, long max) {
      return keyOf(new KeyView(Relation.SUPERSET, min, max, false).first());
   }

   public K lastSupersetKey(long min, long max) {
      return keyOf(new KeyView(Relation.SUPERSET, min, max, true).first());
   }

   public K firstSubsetKey(long min, long max) {
      return keyOf(new KeyView(Relation.SUBSET, min, max, false).first());
   }

   public K lastSubsetKey(long min, long max) {
      return keyOf(new KeyView(Relation.SUBSET, min, max, true).first());
   }

   /**
    * Removes the first key, in map order, equivalent to the range.
    *
    * @return its value, or null if there is none.
    */
   public V removeEquiv(long min, long max) {
      return removeNode(new KeyView(Relation.EQUIV, min, max, false).first());
   }

   public V removeIntersection(long min, long max) {
      return removeNode(new KeyView(Relation.INTERSECTION, min, max, false).first());
   }

   public V removeSuperset(long min, long max) {
      return removeNode(new KeyView(Relation.SUPERSET, min, max, false).first());
   }

   public V removeSubset(long min, long max) {
      return removeNode(new KeyView(Relation.SUBSET, min, max, false).first());
   }

   /**
    * @return a live view, in ascending order, of the keys equivalent to the range.
    */
   public Set<K> equivKeySet(long min, long max) {
      return new KeyView(Relation.EQUIV, min, max, false);
   }

   public Set<K> descendingEquivKeySet(long min, long max) {
      return new KeyView(Relation.EQUIV, min, max, true);
   }

   public Set<K> intersectionKeySet(long min, long max) {
      return new KeyView(Relation.INTERSECTION, min, max, false);
   }

   public Set<K> descendingIntersectionKeySet(long min, long max) {
      return new KeyView(Relation.INTERSECTION, min, max, true);
   }

   public Set<K> supersetKeySet(long min, long max) {
      return new KeyView(Relation.SUPERSET, min, max, false);
   }

   public Set<K> descendingSupersetKeySet(long min, long max) {
      return new KeyView(Relation.SUPERSET, min, max, true);
   }

   public Set<K> subsetKeySet(long min, long max) {
      return new KeyView(Relation.SUBSET, min, max, false);
   }

   public Set<K> descendingSubsetKeySet(long min, long max) {
      return new KeyView(Relation.SUBSET, min, max, true);
   }

   /**
    * @return the first key, or null if this map is empty.
    */
   public K firstKey() {
      return keyOf(new KeyView(Relation.ALL, 0, 0, false).first());
   }

   /**
    * @return the last key, or null if this map is empty.
    */
   public K lastKey() {
      return keyOf(new KeyView(Relation.ALL, 0, 0, true).first());
   }

   /**
    * @return the key with the greatest {@code stopMicros()}, of several the last in map order, or
    *         null if this map is empty.
    */
   public K lastKeyByMax() {
      Node<K, V> n = mRoot;
      while (n != null) {
         // Trying the right subtree first returns, of keys sharing the greatest stop, the last in
         // map order.
         if (n.mRight != null && n.mRight.mMaxStop == n.mMaxStop) {
            n = n.mRight;
         } else if (n.mKey.stopMicros() == n.mMaxStop) {
            return n.mKey;
         } else {
            n = n.mLeft;
         }
      }
      return null;
   }

   /**
    * @return the greatest key below the range of {@code min} and {@code max} in map order, keys
    *         equivalent to the range left out, or null if there is none.
    */
   public K lowerKey(long min, long max) {
      // Walked descending, so the first key found is the greatest below the range.
      return keyOf(new KeyView(Relation.LOWER, min, max, true).first());
   }

   public K lowerKey(K key) {
      // Goes by the key's range, so every key equivalent to it, itself included, is left out.
      return lowerKey(key.startMicros(), key.stopMicros());
   }

   /**
    * @return the least key above the range of {@code min} and {@code max} in map order, keys
    *         equivalent to the range left out, or null if there is none.
    */
   public K higherKey(long min, long max) {
      return keyOf(new KeyView(Relation.HIGHER, min, max, false).first());
   }

   public K higherKey(K key) {
      return higherKey(key.startMicros(), key.stopMicros());
   }

   /**
    * @return whether every node's max stop equals the greatest {@code stopMicros()} in its subtree.
    */
   public boolean validateMaxStops() {
      return validateMaxStops(mRoot);
   }

   private static boolean validateMaxStops(Node<?, ?> n) {
      return n == null
            || n.mMaxStop == maxStopOf(n) && validateMaxStops(n.mLeft) && validateMaxStops(n.mRight);
   }

   private static int compare(TimeRanged key, long start, long stop) {
      int c = Long.compare(key.startMicros(), start);
      // A range of min and max compares as a key with that start and stop would.
      return c != 0 ? c : Long.compare(key.stopMicros(), stop);
   }

   private static <K extends TimeRanged> K keyOf(Node<K, ?> n) {
      return n == null ? null : n.mKey;
   }

   private Node<K, V> getNode(Object key) {
      // A key of another type is never found, so remove() and containsKey() give null and false.
      if (key instanceof TimeRanged == false) {
         return null;
      }
      TimeRanged range = (TimeRanged) key;
      // Only keys of the same range are tried, so equals() is never asked of a key with another
      // range.
      KeyView equiv = new KeyView(Relation.EQUIV, range.startMicros(), range.stopMicros(), false);
      for (Node<K, V> n = equiv.first(); n != null; n = equiv.next(n)) {
         if (key.equals(n.mKey)) {
            return n;
         }
      }
      return null;
   }

   private V removeNode(Node<K, V> n) {
      if (n == null) {
         return null;
      }
      V value = n.mValue;
      deleteNode(n);
      return value;
   }

   /**
    * Unlinks {@code p}. A node with two children takes its successor's key and value instead, and
    * the successor's node is unlinked.
    *
    * @return the node unlinked.
    */
   private Node<K, V> deleteNode(Node<K, V> p) {
      mSize--;
      if (p.mLeft != null && p.mRight != null) {
         // The successor is the leftmost node of the right subtree, so it has no left child.
         Node<K, V> s = p.mRight;
         while (s.mLeft != null) {
            s = s.mLeft;
         }
         // p's max stop is redone by the climb below, which passes through p.
         p.mKey = s.mKey;
         p.mValue = s.mValue;
         p = s;
      }

      Node<K, V> child = p.mLeft != null ? p.mLeft : p.mRight;
      if (child != null) {
         replace(p, child);
         updateMaxStops(child.mParent);
         // With a red child, fixAfterDeletion only paints it black.
         if (p.mColor == BLACK) {
            fixAfterDeletion(child);
         }
      } else {
         // A leaf stays linked through the rebalancing, standing in for the place it leaves.
         updateMaxStops(p);
         // Max stops along the path were made right first, since rotateUp builds a rotated node's
         // value from its neighbours'.
         if (p.mColor == BLACK) {
            fixAfterDeletion(p);
         }
         Node<K, V> parent = p.mParent;
         replace(p, null);
         // The leaf's stop counted until now; this climb takes it out.
         updateMaxStops(parent);
      }
      // This can be the successor's node rather than the one passed in; KeyIterator.remove depends
      // on which.
      return p;
   }

   private void fixAfterInsertion(Node<K, V> x) {
      // A red parent is never the root, so g is never null here.
      while (x != mRoot && x.mParent.mColor == RED) {
         Node<K, V> p = x.mParent;
         Node<K, V> g = p.mParent;
         boolean left = p == g.mLeft;
         Node<K, V> uncle = left ? g.mRight : g.mLeft;
         if (colorOf(uncle) == RED) {
            p.mColor = BLACK;
            uncle.mColor = BLACK;
            g.mColor = RED;
            x = g;
         } else {
            // An inner child is first rotated outward, so one rotation at g then ends the repair.
            if (x == (left ? p.mRight : p.mLeft)) {
               rotateUp(x);
               p = x;
            }
            p.mColor = BLACK;
            g.mColor = RED;
            rotateUp(p);
            break;
         }
      }
      mRoot.mColor = BLACK;
   }

   private void fixAfterDeletion(Node<K, V> x) {
      // x marks a place one black short; a red x, or the root, takes that black at the end.
      while (x != mRoot && x.mColor == BLACK) {
         Node<K, V> p = x.mParent;
         boolean left = x == p.mLeft;
         Node<K, V> sib = left ? p.mRight : p.mLeft;
         // A red sibling is rotated up so that x gets a black one, which the cases below need.
         if (sib.mColor == RED) {
            sib.mColor = BLACK;
            p.mColor = RED;
            rotateUp(sib);
            sib = left ? p.mRight : p.mLeft;
         }
         // sib is never null: its side has one black more than x's.
         Node<K, V> near = left ? sib.mLeft : sib.mRight;
         Node<K, V> far = left ? sib.mRight : sib.mLeft;
         // With both nephews black, sib turns red and the shortage moves up to p.
         if (colorOf(near) == BLACK && colorOf(far) == BLACK) {
            sib.mColor = RED;
            x = p;
         } else {
            // A black far nephew is made red by rotating the near one up.
            if (colorOf(far) == BLACK) {
               near.mColor = BLACK;
               sib.mColor = RED;
               rotateUp(near);
               far = sib;
               sib = near;
            }
            sib.mColor = p.mColor;
            p.mColor = BLACK;
            far.mColor = BLACK;
            rotateUp(sib);
            x = mRoot;
         }
      }
      x.mColor = BLACK;
   }

   private static boolean colorOf(Node<?, ?> n) {
      return n == null ? BLACK : n.mColor;
   }

   /**
    * Rotates {@code c} above its parent, keeping the map order and the max stops.
    */
   private void rotateUp(Node<K, V> c) {
      Node<K, V> p = c.mParent;
      if (c == p.mLeft) {
         p.mLeft = c.mRight;
         if (c.mRight != null) {
            c.mRight.mParent = p;
         }
         c.mRight = p;
      } else {
         p.mRight = c.mLeft;
         if (c.mLeft != null) {
            c.mLeft.mParent = p;
         }
         c.mLeft = p;
      }
      replace(p, c);
      p.mParent = c;
      // c's subtree now holds exactly p's old one, so c takes p's max stop before p's is
      // recomputed from its new children.
      c.mMaxStop = p.mMaxStop;
      p.mMaxStop = maxStopOf(p);
   }

   /**
    * Links {@code c} into the place of {@code p} under p's parent.
    */
   private void replace(Node<K, V> p, Node<K, V> c) {
      Node<K, V> parent = p.mParent;
      // c may be null, which unlinks p; p's own parent link is left as it was.
      if (c != null) {
         c.mParent = parent;
      }
      if (parent == null) {
         mRoot = c;
      } else if (parent.mLeft == p) {
         parent.mLeft = c;
      } else {
         parent.mRight = c;
      }
   }

   private static void updateMaxStops(Node<?, ?> n) {
      for (; n != null; n = n.mParent) {
         n.mMaxStop = maxStopOf(n);
      }
   }

   private static long maxStopOf(Node<?, ?> n) {
      long max = n.mKey.stopMicros();
      if (n.mLeft != null) {
         max = Math.max(max, n.mLeft.mMaxStop);
      }
      if (n.mRight != null) {
         max = Math.max(max, n.mRight.mMaxStop);
      }
      return max;
   }

   /**
    * What a view asks of a key and the range of {@code min} and {@code max}. {@code side} places
    * the key against the stretch of map order in which matches can lie: before it (-1), within it
    * (0) or after it (1). {@code matches} tests a key within that stretch, and {@code mayHold}
    * whether a subtree with the given max stop can hold a match.
    */
   private enum Relation {
      ALL,
      EQUIV {
         @Override
         int side(TimeRanged k, long min, long max) {
            // Keys before the range in map order give -1, those of the same range 0; matches need
            // not be overridden.
            return Integer.signum(compare(k, min, max));
         }

         @Override
         boolean mayHold(long maxStop, long min, long max) {
            // An equivalent key stops at max, so subtrees whose max stop is below max are passed
            // over.
            return maxStop >= max;
         }
      },
      INTERSECTION {
         @Override
         int side(TimeRanged k, long min, long max) {
            // Once a key starts at or after max every later key does; earlier keys can still stop
            // late, so none is -1.
            return k.startMicros() < max ? 0 : 1;
         }

         @Override
         boolean matches(TimeRanged k, long min, long max) {
            return k.stopMicros() > min;
         }

         @Override
         boolean mayHold(long maxStop, long min, long max) {
            // Keys stopping at or before min only touch the range.
            return maxStop > min;
         }
      },
      SUPERSET {
         @Override
         int side(TimeRanged k, long min, long max) {
            return k.startMicros() <= min ? 0 : 1;
         }

         @Override
         boolean matches(TimeRanged k, long min, long max) {
            return k.stopMicros() >= max;
         }

         @Override
         boolean mayHold(long maxStop, long min, long max) {
            return maxStop >= max;
         }
      },
      /**
       * SUBSET keeps the default mayHold: a max stop bounds stops only from above, which rules out
       * no key.
       */
      SUBSET {
         @Override
         int side(TimeRanged k, long min, long max) {
            // A key that starts after max cannot stop by max.
            return k.startMicros() < min ? -1 : k.startMicros() > max ? 1 : 0;
         }

         @Override
         boolean matches(TimeRanged k, long min, long max) {
            return k.stopMicros() <= max;
         }
      },
      LOWER {
         @Override
         int side(TimeRanged k, long min, long max) {
            // Used descending, where the negated side puts keys at or above the range before the
            // stretch.
            return compare(k, min, max) < 0 ? 0 : 1;
         }
      },
      HIGHER {
         @Override
         int side(TimeRanged k, long min, long max) {
            return compare(k, min, max) > 0 ? 0 : -1;
         }
      };

      int side(TimeRanged k, long min, long max) {
         return 0;
      }

      boolean matches(TimeRanged k, long min, long max) {
         return true;
      }

      boolean mayHold(long maxStop, long min, long max) {
         return true;
      }
   }

   /**
    * The keys that have a relation to a range, in ascending or descending order.
    */
   private final class KeyView extends AbstractSet<K> {
      private final Relation mRelation;
      private final long     mMin;
      private final long     mMax;
      private final boolean  mDescending;

      KeyView(Relation relation, long min, long max, boolean descending) {
         mRelation = relation;
         mMin = min;
         mMax = max;
         mDescending = descending;
      }

      @Override
      public Iterator<K> iterator() {
         return new KeyIterator();
      }

      @Override
      public int size() {
         // Other relations keep no count, so size() walks the whole view.
         if (mRelation == Relation.ALL) {
            return mSize;
         }
         int size = 0;
         for (Node<K, V> n = first(); n != null; n = next(n)) {
            size++;
         }
         return size;
      }

      @Override
      public boolean isEmpty() {
         return first() == null;
      }

      Node<K, V> first() {
         return first(mRoot);
      }

      /**
       * @return the first match in this view's order within the subtree of {@code n}.
       */
      private Node<K, V> first(Node<K, V> n) {
         if (n == null || mRelation.mayHold(n.mMaxStop, mMin, mMax) == false) {
            return null;
         }
         int side = side(n);
         if (side >= 0) {
            Node<K, V> ret = first(near(n));
            // side > 0: this node and its far subtree lie past the stretch, so only the near
            // subtree can answer.
            if (ret != null || side > 0) {
               return ret;
            }
            if (mRelation.matches(n.mKey, mMin, mMax)) {
               return n;
            }
         }
         return first(far(n));
      }

      /**
       * @return the match that follows {@code n} in this view's order.
       */
      Node<K, V> next(Node<K, V> n) {
         // Later nodes lie first in n's far subtree, then at ancestors reached from their near
         // side.
         Node<K, V> ret = first(far(n));
         while (ret == null && n.mParent != null) {
            Node<K, V> from = n;
            n = n.mParent;
            // Arriving from the far child means the parent was already passed.
            if (from == near(n)) {
               int side = side(n);
               if (side > 0) {
                  return null;
               }
               if (side == 0 && mRelation.matches(n.mKey, mMin, mMax)) {
                  return n;
               }
               ret = first(far(n));
            }
         }
         return ret;
      }

      private int side(Node<K, V> n) {
         int side = mRelation.side(n.mKey, mMin, mMax);
         // Negated when descending, so -1 always means before in view order, matching near() and
         // far().
         return mDescending ? -side : side;
      }

      private Node<K, V> near(Node<K, V> n) {
         return mDescending ? n.mRight : n.mLeft;
      }

      private Node<K, V> far(Node<K, V> n) {
         return mDescending ? n.mLeft : n.mRight;
      }

      private final class KeyIterator implements Iterator<K> {
         private Node<K, V> mNext = first();
         private Node<K, V> mLast = null;

         @Override
         public boolean hasNext() {
            return mNext != null;
         }

         @Override
         public K next() {
            if (mNext == null) {
               throw new NoSuchElementException();
            }
            mLast = mNext;
            mNext = KeyView.this.next(mNext);
            return mLast.mKey;
         }

         @Override
         public void remove() {
            if (mLast == null) {
               throw new IllegalStateException();
            }
            // Where the successor's key moved into mLast's node, that node is now the next one.
            if (deleteNode(mLast) == mNext) {
               mNext = mLast;
            }
            // Cleared so that a second remove() without next() throws.
            mLast = null;
         }
      }
   }

   private static final class Node<K extends TimeRanged, V> {
      K          mKey;
      V          mValue;
      long       mMaxStop;
      /**
       * New nodes start red, so insertion can only break the rule against two reds in a row.
       */
      boolean    mColor = RED;
      Node<K, V> mLeft;
      Node<K, V> mRight;
      Node<K, V> mParent;

      Node(K key, V value, Node<K, V> parent) {
         mKey = key;
         mValue = value;
         // A new node is a leaf, so its own stop is its subtree's max.
         mMaxStop = key.stopMicros();
         mParent = parent;
      }
   }
}
