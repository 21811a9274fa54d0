package com.meldefen.implosion.data;

public final class R {
    public static final class raw {
        public static final int data000=0x7f040000;
    }
}
