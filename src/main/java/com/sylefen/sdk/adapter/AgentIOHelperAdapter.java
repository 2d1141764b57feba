package com.sylefen.sdk.adapter;

import android.content.Context;

import com.sylefen.embeddedagent.AgentIOHelper;

/**
 * Hands the Agent's private file storage to the sdk
 */
public class AgentIOHelperAdapter {

    private final Context context;

    /**
     * The context whose private storage takes the files.
     */
    public AgentIOHelperAdapter(Context context) {
        this.context = context;
    }

    /**
     * The name is used as given; ConfigurationItem builds it.
     */
    public void writeFile(String fileName, byte[] bytes) {
        AgentIOHelper.writeFile(context, fileName, bytes);
    }
}
