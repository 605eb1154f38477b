package com.elvinia.callaudioroute;

public final class R {
    private R() {
    }
}
