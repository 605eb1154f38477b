package com.elvinia.callnotification;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_call_incoming = 2131231220;

        private drawable() {
        }
    }
}
