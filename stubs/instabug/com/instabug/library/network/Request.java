// Bug-reporting SDK stand-in: a network request; only its callbacks are used here.
package com.instabug.library.network;

public class Request {
    /** The result of a request; either may be called later, on another thread. */
    public interface Callbacks {
        void onSucceeded(Object response);

        void onFailed(Object error);
    }
}
