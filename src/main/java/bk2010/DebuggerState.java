/*
 * Holds a single debugger mode. A volatile field allows reading it without locking, and set
 * replaces it atomically and returns the previous mode.
 */
package bk2010;

public class DebuggerState {
    public static final int OFF=0;
    public static final int TRACE=1;
    public static final int LOCK=2;
    public static final int SKIP=3;
    public static final int LAST_STATE=SKIP;
    
    private volatile int state=OFF;
    
    public int get() {
        return state;
    }
    
    public synchronized int set(int newState) {
        // Only 0 through LAST_STATE are accepted.
        if ( newState<0 || newState>LAST_STATE ) {
            throw new Error(String.format("%d is not a valid debugger state!", newState));
        }
        int oldState = state;
        state = newState;
        return oldState;
    }
}
