// Stand-in for XPopup (library not served by any registry here): asCenterList is a titled list
// dialog that reports the chosen index and text.
package com.lxj.xpopup;

import android.app.AlertDialog;
import android.content.Context;

import com.lxj.xpopup.interfaces.OnSelectListener;

public class XPopup {
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Returns a platform AlertDialog, whereas XPopup's own asCenterList returns a
         * CenterListPopupView.
         */
        public AlertDialog asCenterList(String title, String[] data, OnSelectListener listener) {
            return new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(data, (dialog, which) -> listener.onSelect(which, data[which]))
                    .create();
        }
    }
}
