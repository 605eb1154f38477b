package com.elvinia.callforeground;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_call_ongoing = 2131231221;

        private drawable() {
        }
    }
}
