package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

class AgentUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    Thread.UncaughtExceptionHandler superHandler;
    Context context;
    
    public AgentUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler handler) {
        superHandler = handler;
        this.context = context;
    }
    
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // check if we have a pre-existing "caughtUncaught" file already
            if (!AgentLogIOHelper.hasCaughtUnhandled(context)) {
                // Prefers the cause's cause, then the cause, then e itself. For A caused by B
                // caused by C, C is logged.
                Throwable throwable = e.getCause() != null ? e.getCause().getCause() : null;
                if (throwable == null) {
                    throwable = e.getCause();
                }
                if (throwable == null) {
                    throwable = e;
                }
                StringBuffer sb = new StringBuffer("Uncaught Exception");
                String message = throwable.toString();
                if (message != null) {
                    sb.append(" ").append(message); 
                }
                EmbeddedAgentLogger.wtf(sb.toString(), throwable, null);
                // Set only after logging, so a failure while logging leaves the flag clear.
                AgentLogIOHelper.setHasCaughtUnhandled(context, true);
                
                // So now we have made sure to log the exception, but we have a finite amount of time before the VM is shutdown.
                // We want to make sure to send the session before we die as well
                AgentSessionHelper.onPauseSessionCheck(context);
            }
        }
        catch (Exception exc) {
            Log.w("EA", "Normal behavior: Exception caught trying uncaughtException", exc);
        }
        // hand over to the previous handler so it can shut down if necessary
        superHandler.uncaughtException(t, e);

    }

}
