package com.elvinia.mediaalbumorder;

public final class R {
    private R() {
    }
}
