/*
 * Hook for passing a caught exception back to whoever registered the listener.
 */
package com.weltavan.lighting.callback;

public interface ExceptionListener {

    void onException(Exception ex);
}
