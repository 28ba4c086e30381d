/*
 * Thread subclass that only passes its Runnable on to Thread's constructor.
 */
package com.sencha.util;

public class BasicThread extends Thread {

    public BasicThread(Runnable r) {
        super(r);
    }
}
