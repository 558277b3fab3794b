package com.mivorio.dev230101.app279713;

public final class Singleton {
    private Singleton(){}

    /**
     * The JVM runs this static initializer once under the class-init lock, so creation is
     * thread-safe.
     */
    static final class Holder {
        public static final Singleton INSTANCE; //initialized the first time it is used
        static {INSTANCE = new Singleton();}
    }
}
