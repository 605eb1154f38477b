package com.elvinia.mlkittranslate;

public final class R {
    private R() {
    }
}
