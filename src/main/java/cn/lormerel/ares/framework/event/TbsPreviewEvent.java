/*
 * Holds one Bundle in a public field so it can be passed around as an event.
 */
package cn.lormerel.ares.framework.event;

import android.os.Bundle;

public class TbsPreviewEvent {

    public Bundle bundle;

    public TbsPreviewEvent(Bundle bundle){
        this.bundle  = bundle;
    }

}
