package com.velveza.aisecure.event;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holders for the rows of layout event_item.
 */
class EventItemHolder {

    static class ItemHolder {
        TextView CameraName;
        ImageView ImgEventType;
        TextView Time;
        ImageView ImgArrow;
    }
}
