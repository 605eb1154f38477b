package com.elvinia.passworddisplay;

public final class R {
    private R() {
    }
}
