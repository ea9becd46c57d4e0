/*
 * Keeps key/value entries in a doubly linked list in insertion order, finds keys by linear scan,
 * and lets entries be removed while iterators are in use. Every iterator it hands out is recorded
 * in a WeakHashMap, so an iterator nobody references drops out. remove notifies each recorded
 * iterator before unlinking the node, so it can move off that node while the node's links are
 * intact. Ascending and descending iterators stop at an end node fixed at creation, while
 * SafeIterator follows links live and also reaches entries appended later.
 */
package linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap implements Iterable{

    Node head;
    private Node tail;
    /**
     * Keys are the iterators and the values are unused. Weak keys mean iterators never need to be
     * unregistered.
     */
    private final WeakHashMap activeIterators;
    private int size;

    public SafeIterableMap(){
        this.activeIterators = new WeakHashMap();
        this.size = 0;
    }

    @Override
    public Iterator iterator() {
        Iterator iterator = new AscendingIterator(this.head, this.tail);
        this.activeIterators.put(iterator, Boolean.valueOf(false));
        return iterator;
    }

    /**
     * Scans from head comparing with key.equals and returns null when the key is absent.
     */
    protected Node findNode(Object k) {
        Node currentNode = this.head;
        while (currentNode != null && !currentNode.key.equals(k)) {
            currentNode = currentNode.next;
        }
        return currentNode;
    }

    /**
     * An existing key keeps its old value, which is returned. Otherwise the pair is appended at
     * the tail and null is returned.
     */
    public Object putIfAbsent(Object k, Object v) {
        Node node = this.findNode(k);
        if (node != null) {
            return node.value;
        }
        this.append(k, v);
        return null;
    }

    public Object remove(Object k) {
        Node toRemove = this.findNode(k);
        if (toRemove == null) {
            return null;
        }
        --this.size;
        // let live iterators step over the removed node
        if (!this.activeIterators.isEmpty()) {
            Iterator listeners = this.activeIterators.keySet().iterator();
            while (listeners.hasNext()) {
                ((RemovalListener)listeners.next()).onNodeRemoved(toRemove);
            }
        }
        Node left = toRemove.prev;
        if (left != null) {
            left.next = toRemove.next;
        } else {
            this.head = toRemove.next;
        }
        Node right = toRemove.next;
        if (right != null) {
            right.prev = toRemove.prev;
        } else {
            this.tail = toRemove.prev;
        }
        toRemove.next = null;
        toRemove.prev = null;
        return toRemove.value;
    }

    public int size() {
        return this.size;
    }

    public Iterator descendingIterator() {
        Iterator iterator = new DescendingIterator(this.tail, this.head);
        this.activeIterators.put(iterator, Boolean.valueOf(false));
        return iterator;
    }

    public SafeIterator safeIterator() {
        SafeIterator iter = new SafeIterator();
        this.activeIterators.put(iter,Boolean.valueOf(false));
        return iter;
    }

    public Map.Entry newest() {
        return this.tail;
    }

    public Map.Entry eldest() {
        return this.head;
    }

    /**
     * An entry whose equality and hash use both key and value, so both must be non-null. setValue
     * always throws, so entries never change.
     */
    static class Node implements Map.Entry{

        final Object key;
        final Object value;

        Node next;

        Node prev;

        Node(Object key,Object value){
            this.key = key;
            this.value = value;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node entry = (Node)obj;
            if (!this.key.equals(entry.key)) return false;
            if (!this.value.equals(entry.value)) return false;
            return true;
        }

        public Object getKey() {
            return this.key;
        }

        public Object getValue() {
            return this.value;
        }

        public Object setValue(Object value){
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return "" + this.key + "=" + this.value;
        }

        public int hashCode() {
            return this.key.hashCode()^this.value.hashCode();
        }
    }

    /**
     * Walks from start toward end using getForward, with each subclass supplying the direction.
     * end is the last node returned, so entries appended after creation are not visited.
     */
    private abstract static class BaseIterator extends RemovalListener implements Iterator{

        Node end;
        Node next;


        BaseIterator(Node start, Node expectedEnd){
            this.end = expectedEnd;
            this.next = start;
        }

        abstract Node getForward(Node e);

        abstract Node getBackward(Node e);

        @Override
        public boolean hasNext() {
            return this.next != null;
        }

        @Override
        public Map.Entry next() {
            Node result = this.next;
            this.next = this.advance();
            return result;
        }

        /**
         * Returns null once the node just returned is end, which ends iteration. A null end means
         * the range is empty or was removed entirely.
         */
        private Node advance(){
            if(this.next == this.end || this.end == null){
                return null;
            }
            return this.getForward(this.next);
        }

        /**
         * Example, ascending over A,B,C with next=B and end=C: removing B moves next to C.
         * Removing C instead moves end back to B, so B is returned last. When the removed node is
         * both next and end, both become null and iteration ends.
         */
        public void onNodeRemoved(Node entry){
            if(this.end == entry && entry == this.next){
                this.end = null;
                this.next = null;
            }
            if(this.end == entry){
                this.end = this.getBackward(this.end);
            }
            if(this.next == entry){
                this.next = this.advance();
            }
        }
    }

    static class AscendingIterator extends BaseIterator {
        AscendingIterator(Node start, Node expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node getBackward(Node e) {
            return e.prev;
        }

        @Override
        Node getForward(Node e) {
            return e.next;
        }
    }

    private static  class DescendingIterator extends BaseIterator {
        DescendingIterator(Node start, Node expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node getBackward(Node e) {
            return e.next;
        }

        @Override
        Node getForward(Node e) {
            return e.prev;
        }
    }

    Node append(Object key, Object v) {
        Node currentNode = new Node(key, v);
        ++this.size;
        if (this.tail == null) {
            this.head = currentNode;
            this.tail = currentNode;
            return currentNode;
        }
        this.tail.next = currentNode;
        currentNode.prev = this.tail;
        this.tail = currentNode;
        return currentNode;
    }

    /**
     * Holds the node last returned and reads its next link on each call, so nodes appended later
     * are visited. It is non-static so it can read the map's head.
     */
    public class SafeIterator extends RemovalListener implements Iterator {

        private Node current;
        private boolean beforeStart = true;


        SafeIterator(){
        }

        @Override
        void onNodeRemoved(Node entry) {
            // Removing the current node steps back to its predecessor, so the next call lands on
            // the removed node's successor. After returning B from A,B,C, removing B makes current
            // A, and next() returns C. With no predecessor it returns to the before-start state
            // and restarts from the new head.
            if(entry == this.current){
                this.current = this.current.prev;
                this.beforeStart = this.current == null;
            }
        }

        @Override
        public boolean hasNext() {
            // Before the first next(), head is read live, so entries added to an empty map after
            // this iterator was created are still returned.
            if(this.beforeStart){
                return SafeIterableMap.this.head != null;
            }
            return this.current != null && this.current.next != null;
        }

        public Map.Entry next(){
            if(this.beforeStart){
                this.beforeStart = false;
                this.current = SafeIterableMap.this.head;
            }else{
                this.current = this.current != null?this.current.next:null;
            }
            return this.current;
        }
    }

    /**
     * The callback type that every iterator extends; remove casts each registered iterator to it.
     */
    public static abstract class RemovalListener{
        abstract void onNodeRemoved(Node entry);
    }

    /**
     * Maps are equal when they have the same size and their entries match pairwise in iteration
     * order, so the same pairs inserted in a different order are unequal. Each call registers two
     * iterators in activeIterators.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap other = (SafeIterableMap) obj;
        if (this.size() != other.size()) {
            return false;
        }
        Iterator ownIterator = this.iterator();
        Iterator otherIterator = other.iterator();
        while (ownIterator.hasNext() && otherIterator.hasNext()) {
            Map.Entry ownEntry = (Map.Entry) ownIterator.next();
            Object otherEntry = otherIterator.next();
            if (ownEntry == null && otherEntry != null) return false;
            if (ownEntry != null && !ownEntry.equals(otherEntry)) return false;
        }
        return !ownIterator.hasNext() && !otherIterator.hasNext();
    }

    @Override
    public int hashCode() {
        // Sums the entry hashes. The sum ignores order, so maps that equals tells apart only by
        // order share a hash, which the contract allows.
        int result = 0;
        for (Object entry : this) {
            result += ((Map.Entry) entry).hashCode();
        }
        return result;
    }

    /**
     * Produces output such as "[a=1, b=2]". The separator is skipped after the last entry.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator iterator = this.iterator();
        while (iterator.hasNext()) {
            sb.append(((Map.Entry)iterator.next()).toString());
            if (!iterator.hasNext()) continue;
            sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }

}
