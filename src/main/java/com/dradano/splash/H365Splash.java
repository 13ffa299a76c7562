package com.dradano.splash;

public class H365Splash {

    /**
     * Empty body, so calling hide() never changes anything on screen.
     */
    public void hide() {}

}
