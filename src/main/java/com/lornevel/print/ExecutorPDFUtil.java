package com.lornevel.print;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The base of the PDF makers. Their page-building tasks run one after another on sExecutor, since
 * they share the maker's fields.
 */
public class ExecutorPDFUtil {

    protected static final Executor sExecutor = AsyncTask.SERIAL_EXECUTOR;

    protected ExecutorPDFUtil() {
    }
}
