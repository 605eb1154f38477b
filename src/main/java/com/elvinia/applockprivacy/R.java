package com.elvinia.applockprivacy;

public final class R {
    private R() {
    }
}
