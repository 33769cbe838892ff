/*
 * Contract for items that expose a thumbnail bitmap along with a title, timestamp and path.
 */
package com.lansator.unitylock.settings;

import android.graphics.Bitmap;

public interface Thumbnailable
{

    public abstract Bitmap getThumbnail(boolean flag, int i, int j);

    public abstract String getTitle();

    public abstract long getTimestamp();

    public abstract String getPath();

}
