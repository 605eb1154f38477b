package com.elvinia.applog;

public final class R {
    private R() {
    }
}
