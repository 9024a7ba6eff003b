/*
 * Holds two mutable values of any types plus the last exception stored with setLastException;
 * hasLastException is true exactly when that field is not null.
 */
package net.calrora.client.utils;

import java.io.Serializable;

/**
 * Mutable pair that also remembers the last exception met while filling it. Serializable, because
 * maps of pairs are saved through the connector.
 */
public class MyPair<F, S> implements Serializable {
    /**
     * Fixed, so saved instances stay readable while the fields are unchanged; serializing a pair
     * also needs the values it holds to be serializable.
     */
    private static final long serialVersionUID = 1L;

    private F first;
    private S second;
    private Exception lastException;

    public MyPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public void setFirst(F first) {
        this.first = first;
    }

    public S getSecond() {
        return second;
    }

    public void setSecond(S second) {
        this.second = second;
    }

    public Exception getLastException() {
        return lastException;
    }

    public void setLastException(Exception lastException) {
        this.lastException = lastException;
    }

    public boolean hasLastException() {
        return lastException != null;
    }
}
