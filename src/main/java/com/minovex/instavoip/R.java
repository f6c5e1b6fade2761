package com.minovex.instavoip;

public final class R {
    private R() {}
}
