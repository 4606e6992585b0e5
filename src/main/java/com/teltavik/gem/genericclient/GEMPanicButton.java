/*
 * React Native view manager that creates GEMPanicButtonView instances under the JS name
 * "GEMPanicButton" and maps four JS props onto the view's setters. Each new view gets a listener
 * that sends whatever event name the view raises to JS. The event goes out as a direct event on
 * that view's id, with an empty map as its payload.
 */
package com.teltavik.gem.genericclient;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.teltavik.gem.libraries.GEMPanicButtonView;

// GEMPanicButton shows GEMPanicButtonView in JS and passes the view's events on to it.
public class GEMPanicButton extends SimpleViewManager<GEMPanicButtonView> {
    /**
     * The application context, kept from construction, sends the events; the ThemedReactContext
     * given to createViewInstance is used only to build the view.
     */
    private final ReactApplicationContext reactContext;

    GEMPanicButton(ReactApplicationContext context) {
        reactContext = context;
    }

    @Override
    public String getName() {
        return "GEMPanicButton";
    }

    @Override
    protected GEMPanicButtonView createViewInstance(ThemedReactContext context) {
        GEMPanicButtonView view = new GEMPanicButtonView(context);
        // getId() is called inside the lambda, so the id used is the one the view has when the
        // event fires, not when the view was created.
        view.setGEMPanicButtonViewEventListenerListener((event) ->
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), event, Arguments.createMap()));
        return view;
    }

    @ReactProp(name = "isOKButton")
    public void setIsOKButton(GEMPanicButtonView view, boolean isOKButton) {
        view.setIsOKButton(isOKButton);
    }

    @ReactProp(name = "initialCountdown")
    public void setInitialCountdown(GEMPanicButtonView view, int initialCountdown) {
        view.setInitialCountdown(initialCountdown);
    }

    @ReactProp(name = "vibrate")
    public void setVibrate(GEMPanicButtonView view, boolean vibrate) {
        view.setVibrate(vibrate);
    }

    @ReactProp(name = "arcColor")
    public void setArcColor(GEMPanicButtonView view, String arcColor) {
        // The colour is passed on as a string; the view does any parsing.
        view.setArcColor(arcColor);
    }
}
