/*
 * Broadcast receiver that, on any delivered intent, deletes the local directory at
 * Constants.LOCAL_PATH through ResponseParser.deleteDirectory without checking the intent's
 * action.
 */
package com.selretra.artist.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selretra.artist.constants.Constants;

import java.io.File;

public class PackageRemoverReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        File directory = new File(Constants.LOCAL_PATH);
        ResponseParser.deleteDirectory(directory);
    }
}
