package com.brabera.common.android.log;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class AndroidLoggerFactory implements org.slf4j.ILoggerFactory {

    private final ConcurrentHashMap<String,AndroidLogger> loggers = new ConcurrentHashMap<String,AndroidLogger>();

    @Override
    public Logger getLogger(String name) {
        // This is a get followed by putIfAbsent. Two threads may each build a logger, but both
        // receive whichever one was stored first.
        AndroidLogger slogger = loggers.get(name);
        if (slogger == null) {
            String tag = buildLoggerName(name);
            // Every logger handed out is the release variant.
            AndroidLogger newInstance = new ReleaseAndroidLogger(tag);
            slogger = loggers.putIfAbsent(name, newInstance);
            if (slogger == null)
                slogger = newInstance;
        }
        return slogger;
    }

    // Android log tags are limited to 23 characters
    private String buildLoggerName(final String name) {
        String tag;
        if (name == null)
            tag = null;
        else {
            int m = name.lastIndexOf('.');
            // Keeps only the part after the last dot when it has at least two characters. For
            // example, "com.brabera.campaign.model.Operation" becomes "bng_Operation". Otherwise
            // the full name is used and is not cut to 23 characters. A null name never arrives
            // from getLogger, because ConcurrentHashMap.get rejects a null key.
            if (m > 0 && m < name.length() - 2) {
                tag = "bng_" + name.substring(m+1);
                if (tag.length() > 23)
                    tag = tag.substring(0, 23);
            }
            else
                tag = name;
        }
        return tag;
    }

}
