/*
 * Turns a batch of VAST inputs, each either a URL or inline XML, into cacheable objects on a fixed
 * pool of three worker threads. doInBackground queues one ProcessorRunnable per entry. Each
 * runnable fetches the XML when the entry holds a URL, runs a fresh VASTProcessor over it, and
 * hands the resulting model to the factory. Results and failures reach the shared Listener from
 * the worker threads, so callbacks may arrive concurrently and in any order relative to the
 * submitted list.
 */
package com.peltabex.mediation.caching.vast;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.vast.model.VASTModel;
import com.peltabex.mediation.vast.processor.VASTProcessor;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Parses VAST xml to VASTModel objects asynchronously, off the main thread.
 */
public class VastTagParserTask {

    @NonNull
    private final Context mContext;

    @NonNull
    private final Listener mListener;

    /**
     * Three threads, so at most three entries of this task are fetched and parsed at once; further
     * entries wait in the pool's queue.
     */
    @NonNull
    private final ExecutorService           mThreadPool;
    @NonNull
    private final CacheableVastObjectFactory mCacheableVastObjectFactory;

    /**
     * Both callbacks are invoked on pool worker threads, not on the thread that called
     * doInBackground.
     */
    public interface Listener {
        void onTagParsed(CacheableVastObject cacheableVastObject);

        void onParsingError(int vastError, int httpResponseCode, ModelParsingInfo parsingInfo);
    }

    public VastTagParserTask(@NonNull Context context,
                             @NonNull CacheableVastObjectFactory cacheableVastObjectFactory,
                             @NonNull Listener listener) {
        this.mContext = context;
        this.mListener = listener;
        this.mThreadPool = Executors.newFixedThreadPool(3);
        this.mCacheableVastObjectFactory = cacheableVastObjectFactory;
    }

    /**
     * Returns as soon as every entry is queued; an empty list queues nothing and produces no
     * callbacks. Entries are handled independently, so one failing entry does not stop the others.
     */
    public void doInBackground(List<ModelParsingInfo> parsingInfoList) {
        for (ModelParsingInfo vastInfo : parsingInfoList) {
            mThreadPool.submit(new ProcessorRunnable(vastInfo));
        }
    }

    private class ProcessorRunnable implements Runnable{
        private final ModelParsingInfo info;

        public ProcessorRunnable(@NonNull ModelParsingInfo info){
            this.info = info;
        }
        @Override
        public void run() {
            VASTModel model;
            String rawXml;
            // A string that URLUtil does not recognise as a URL is treated as the XML document
            // itself.
            if (URLUtil.isValidUrl(info.xmlOrUrl)) {
                rawXml = loadVastXmlFromUrl(info);
                // A null result has already been reported to the listener.
                if (rawXml == null) {
                    return;
                }
            } else {
                rawXml = info.xmlOrUrl;
            }
            model = loadModelFromXml(rawXml,info);
            // A null model ends this entry here; for a non-zero result code loadModelFromXml has
            // already reported the error.
            if(model == null){
                return;
            }
            try {
                CacheableVastObject cacheableObject = mCacheableVastObjectFactory.getCacheableObject(model, info);
                mListener.onTagParsed(cacheableObject);
            } catch (CacheableVastObjectFactory.VastParsingException pe) {
                mListener.onParsingError(pe.vastError, pe.httpResponseCode, info);
            }
        }
    }
    /**
     * Creates a {@link VASTModel} from a raw Vast XML string
     * @param rawXml the xml string to parse
     * @param info holds whether the xml should be validated against the vast schema and the processing timeout
     * @return the {@link VASTModel} if parsing was successful or null otherwise.
     */
    @Nullable
    private VASTModel loadModelFromXml(@NonNull String rawXml, @NonNull ModelParsingInfo info) {
        // A new processor per call, so concurrent runnables share no processor state; only the
        // Context is shared between them.
        VASTProcessor processor = new VASTProcessor(new DefaultMediaPicker(mContext));
        int result = processor.process(mContext, rawXml, info.shouldValidateSchema, info.processingTimeout);
        // Zero from process means success; any other value is passed to the listener as the VAST
        // error, with HTTP code 0.
        if (result == 0) {
            return processor.getModel();
        } else {
            mListener.onParsingError(result, 0, info);
            return null;
        }
    }

    @Nullable
    private String loadVastXmlFromUrl(@NonNull ModelParsingInfo modelParam) {

        BufferedReader reader = null;
        try {
            // Blocking network read on the worker thread; any failure here, from a malformed URL
            // to an I/O error while reading, lands in the catch below.
            URL url = new URL(modelParam.xmlOrUrl);
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuffer buf = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets the platform line separator appended, so a
                // two-line body a, b becomes a + sep + b + sep.
                buf.append(line).append(System.getProperty("line.separator"));
            }
            return buf.toString();
        } catch (Exception ex) {
            // Reports the fixed code 100 with HTTP code -1 whatever the exception type, then
            // returns null so run stops for this entry.
            mListener.onParsingError(100, -1, modelParam);
            return null;
        } finally {
            // reader stays null when the URL or stream could not be opened; close failures are
            // ignored because the result has already been decided.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
