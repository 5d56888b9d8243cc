package io.agora.openvcall;

import android.app.Application;

import java.util.Locale;

import io.agora.openvcall.model.EngineHolder;
import io.agora.propeller.UIController;

/**
 * The call module's view of the application: the app language and the backend bridge.
 */
public class AGApplication extends Application {

    /** The app language; BaseApplication restores it at start. */
    public static Locale LOCALE = Locale.SIMPLIFIED_CHINESE;

    private UIController uiController;
    private EngineHolder engineHolder;

    public UIController getUIController() {
        return uiController;
    }

    protected void setUIController(UIController uiController) {
        this.uiController = uiController;
    }

    /** The video engine, kept for the life of the application. */
    public synchronized EngineHolder getEngineHolder() {
        if (engineHolder == null) {
            engineHolder = new EngineHolder(this);
        }
        return engineHolder;
    }
}
