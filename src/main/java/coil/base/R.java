package coil.base;

    public final class R {
        public static final class id {
            public static int coil_request_manager = 0x7f0800af;
            private id() {}
        }
        private R() {}
    }
