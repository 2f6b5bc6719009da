/*
 * A DummyAd named "Stub" that ignores its constructor arguments.
 */
package com.rennetec.network;

public class StubAd extends DummyAd {
    public StubAd(Object... args) {
        super();
    }

    @Override
    public String getAnName() { return "Stub";}
}
