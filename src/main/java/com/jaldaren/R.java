package com.jaldaren;

public final class R {
    private R() {}
}
