/*
 * AudioService subclass that only supplies the soundboard's action prefix, which ends with a dot
 * so that action names can follow directly.
 */
package com.mivorio.dev230101.app279713;

/**
 * The AudioService of the soundboard screen, which binds it with ...soundboard.action.START; its
 * requests carry the soundboard's action prefix.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.mivorio.dev230101.app279713.soundboard.action.";
    }
}
