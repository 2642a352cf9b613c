// Stand-in for the jsalibrary's background jobs (the jsalibrary is not served). The library that
// runs jobs is not rebuilt: its caller calls execute, and handleException when execute throws.
package nz.co.jsalibrary.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.jsalibrary.android.service.JSAStoppableProcess;

public final class JSABackgroundJob {
    public abstract static class SimpleBackgroundJob<T> {
        public abstract T execute(Context context, Bundle startParameters, Handler jobHandler,
                                  JSAStoppableProcess stoppableProcess) throws Exception;

        public abstract T handleException(Context context, Bundle startParameters, Exception exception,
                                          Handler jobHandler, JSAStoppableProcess stoppableProcess);
    }
}
