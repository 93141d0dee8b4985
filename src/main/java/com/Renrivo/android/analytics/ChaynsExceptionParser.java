/*
 * Gives Google Analytics an exception description made of a fixed prefix followed by the
 * throwable's full stack trace; the thread name it is given is ignored.
 */
package com.Renrivo.android.analytics;

import com.Renrivo.android.helpers.Logger;
import com.google.analytics.tracking.android.ExceptionParser;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ChaynsExceptionParser implements ExceptionParser{

    public ChaynsExceptionParser(){
        Logger.enter();
    }

    @Override
    public String getDescription(String _strThreadName, Throwable _throwable) {
        Logger.enter();
        return "Exception: " + ExceptionUtils.getStackTrace(_throwable);
    }

}
