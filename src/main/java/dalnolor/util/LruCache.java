/*
 * Keeps entries whose summed cost stays within maxSize, evicting the least recently used first. A
 * Hashtable maps each key to its node, and the nodes form a doubly linked list from tail (oldest)
 * through next links to head (newest). Every put and every successful lookup moves the entry to
 * the head. An entry expires after its lifetime in milliseconds, checked only when it is read; a
 * lifetime of 0 or less never expires.
 */
package dalnolor.util;

import java.util.Hashtable;

public final class LruCache
{
    private CacheEntry head,
                       tail;

    public Hashtable map;

    /**
     * size is the summed cost of the entries in the list.
     */
    private int size,
                maxSize,
                defaultLifetime;

    public LruCache(int maxSize, int defaultLifetime)
    {
        this.maxSize = maxSize;
        this.defaultLifetime = defaultLifetime;
        this.map = new Hashtable();
    }
    
    public final void clear()
    {
        head = null;
        tail = null;
        map.clear();
        size = 0;
    }

    /**
     * Entries added here cost 1, so maxSize then counts entries.
     */
    public final void put(Object key, Object value)
    {
        putWithCost(key, value, 1, defaultLifetime);
    }
    
    /**
     * An existing key keeps its node, which moves to the head, and its old cost is subtracted
     * before the new one is added. Eviction runs from the tail, so one entry costing more than
     * maxSize evicts everything, itself included.
     */
    public final void putWithCost(Object key, Object value, int cost, int lifetime)
    {
        CacheEntry e;
        if ((e = unlinkNode(key, false)) == null)
        {
            e = new CacheEntry();
            map.put(key, e);
            if (head == null)
            {
                tail = e;
                head = e;
            }
            else
            {
                e.prev = head;
                head.next = e;
                head = e;
            }
        }
        else { size -= e.cost; }
        e.key = key;
        e.value = value;
        e.cost = cost;
        e.expiresAt = lifetime > 0 ? System.currentTimeMillis() + lifetime : Long.MAX_VALUE;
        size += cost;
        while (size > maxSize && tail != null)
        {
            size -= tail.cost;
            unlinkNode(tail.key, true);
        }
    }

    /**
     * A found entry moves to the head before its expiry is checked; an expired one is removed and
     * returns null, just like a missing key.
     */
    public final Object get(Object key)
    {
        CacheEntry e;
        if ((e = unlinkNode(key, false)) != null)
        {
            if (e.expiresAt < System.currentTimeMillis())
            {
                size -= e.cost;
                e = null;
                unlinkNode(key, true);
            }
        }
        if (e == null) { return null; }
        return e.value;
    }

    /**
     * Detaches the key's node, then either drops it from the map or reattaches it as the head,
     * setting tail too when the list was empty. Returns the node, or null for an unknown key.
     */
    private CacheEntry unlinkNode(Object key, boolean removeOnly)
    {
        
        CacheEntry entry;
        if ((entry = (CacheEntry) map.get(key)) != null)
        {
            if (entry == tail) { tail = entry.next; }
            else { entry.prev.next = entry.next; }
            if (entry == head) { head = entry.prev; }
            else { entry.next.prev = entry.prev; }
            if (removeOnly)
            {
                map.remove(key);
            }
            else
            {
                if (head != null) { head.next = entry; }
                entry.next = null;
                entry.prev = head;
                head = entry;
                if (tail == null) { tail = entry; }
            }
        }
        return entry;
    }

}
