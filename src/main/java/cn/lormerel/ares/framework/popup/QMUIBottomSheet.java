/*
 * Builds and shows a dialog that sits on the bottom edge, spans the screen width and holds rows of
 * text. The builder collects the row texts and a click listener. build creates the dialog, adds
 * one centred row per text and wires each row's click to report the dialog, the row view, its
 * position and its text. The sheet does not close on a click, so the listener has to dismiss it.
 */
package cn.lormerel.ares.framework.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormerel.ares.framework.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that rises from the bottom edge of the screen and spans its width.
 */
public class QMUIBottomSheet extends Dialog {

    public QMUIBottomSheet(Context context) {
        super(context, R.style.dialog_bottom);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void show() {
        // Gravity and layout are set on the window of the shown dialog. The sheet therefore sits
        // on the bottom edge, spans the screen width and is only as tall as its rows.
        super.show();
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds a bottom sheet holding a list of text items.
     */
    public static class BottomListSheetBuilder {
        private final Context mContext;
        private final List<String> mItems = new ArrayList<>();
        private OnSheetItemClickListener mOnSheetItemClickListener;

        public BottomListSheetBuilder(Context context) {
            mContext = context;
        }

        /**
         * Adds a row; its text is also its tag.
         */
        public BottomListSheetBuilder addItem(String text) {
            mItems.add(text);
            return this;
        }

        public BottomListSheetBuilder setOnSheetItemClickListener(OnSheetItemClickListener listener) {
            mOnSheetItemClickListener = listener;
            return this;
        }

        /**
         * Each call gives a new dialog built from the current rows; rows added later are not in
         * dialogs built before.
         */
        public QMUIBottomSheet build() {
            final QMUIBottomSheet dialog = new QMUIBottomSheet(mContext);
            float density = mContext.getResources().getDisplayMetrics().density;
            LinearLayout list = new LinearLayout(mContext);
            list.setOrientation(LinearLayout.VERTICAL);
            list.setBackground(new ColorDrawable(Color.WHITE));
            for (int i = 0; i < mItems.size(); i++) {
                // Copied into finals so each row's listener keeps its own position and text.
                // Duplicate texts are told apart by position.
                final int position = i;
                final String tag = mItems.get(i);
                TextView item = new TextView(mContext);
                item.setText(tag);
                item.setTag(tag);
                item.setTextColor(Color.BLACK);
                item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                item.setGravity(Gravity.CENTER);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The builder's field is read at click time, so a listener set after build
                        // still gets clicks. With no listener set, a click does nothing.
                        if (mOnSheetItemClickListener != null) {
                            mOnSheetItemClickListener.onClick(dialog, v, position, tag);
                        }
                    }
                });
                // Rows are 56 dp high, converted to pixels by density: at density 3 that is 168
                // px.
                list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * density)));
            }
            dialog.setContentView(list);
            return dialog;
        }

        public interface OnSheetItemClickListener {
            void onClick(QMUIBottomSheet dialog, View itemView, int position, String tag);
        }
    }
}
