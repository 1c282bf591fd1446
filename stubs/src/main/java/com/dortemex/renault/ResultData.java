/*
 * Stand-in for Renault (the maker's cache client), which no registry serves: the result holder of
 * an asynchronous cache call, carrying the span handed over from the call to its completion.
 */
package com.dortemex.renault;

public class ResultData {

    private Object span;

    public Object getSpan() {
        return span;
    }

    public void setSpan(Object span) {
        this.span = span;
    }
}
