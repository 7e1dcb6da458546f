package com.mivorio.dev16141.app15410;

/**
 * Secondary analytics path, created on first use of its holder.
 */
final class SecondaryTracker {
    static final class Holder {
        static final SecondaryTracker INSTANCE = new SecondaryTracker();
    }
}
