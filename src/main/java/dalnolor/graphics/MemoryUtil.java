/*
 * Asks the virtual machine to run a garbage collection on demand.
 */
package dalnolor.graphics;

public final class MemoryUtil
{
    
    public static final void releaseAll()
    {
        System.gc();
    }
    
}
