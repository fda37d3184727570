/*
 * Creates a controller from a class by reflection, so the class needs an accessible no-argument
 * constructor. A null class yields null. A class that is not a CaptureController, or one that does
 * not implement InitializableController, throws code 2012. The controller is initialized with the
 * context and arguments before it is returned.
 */
package com.qualevik.sdk.authenticator.core;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.errors.MessageException;

public class ControllerFactory {

    public CaptureController createController(Class<?> controllerClass, Context context, Bundle arguments) throws Exception {
        CaptureController controller = null;

        if(controllerClass != null) {
            Object object = controllerClass.newInstance();
            if (object instanceof CaptureController) {
                if(object instanceof InitializableController) {
                    InitializableController initializable = (InitializableController) object;
                    initializable.initialize(context, arguments);
                }
                else {
                    throw new MessageException(2012, "Controller class " + controllerClass.getName() + " must implement InitializableController.");
                }
                controller = (CaptureController) object;
            }
            else {
                throw new MessageException(2012, "Controller class " + controllerClass.getName() + " must implement CaptureControllerProtocol.");
            }
        }

        return controller;
    }
}
