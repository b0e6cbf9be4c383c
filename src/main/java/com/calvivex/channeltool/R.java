package com.calvivex.channeltool;

public final class R {
    private R () {}
}
