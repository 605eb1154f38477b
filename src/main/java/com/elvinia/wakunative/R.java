package com.elvinia.wakunative;

public final class R {
    private R() {
    }
}
