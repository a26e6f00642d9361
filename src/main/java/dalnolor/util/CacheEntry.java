/*
 * Node of the cache's recency list, holding key, value, cost and expiry time.
 */
package dalnolor.util;

final class CacheEntry
{
    Object key, value;
    int cost;
    long expiresAt;
    CacheEntry next, prev;
}
