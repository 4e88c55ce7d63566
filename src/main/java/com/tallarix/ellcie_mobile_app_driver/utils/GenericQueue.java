/*
 * First-in first-out wrapper over a ConcurrentLinkedQueue; getNextState returns null when empty,
 * and reset drops every queued state.
 */
package com.tallarix.ellcie_mobile_app_driver.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

public  class    GenericQueue<T> {

    ConcurrentLinkedQueue<T>    mQueue = new ConcurrentLinkedQueue<>();

    public void addState(T state) {
        mQueue.offer(state);
    }

    public   T    getNextState() {
        return (mQueue.poll());
    }

    public void    reset() {
        mQueue.clear();
    }
}
